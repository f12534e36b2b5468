/*
 * Pairs an XML text value with a protected attribute flag. The private constructor starts them as
 * null and false for JAXB to set.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlValue;

class ProtectedValue {
  @XmlValue
  protected final String value;
  
  @XmlAttribute(name = "protected")
  protected final boolean protectedFlag;
  
  private ProtectedValue() {
    this.value = null;
    this.protectedFlag = false;
  }

  ProtectedValue(String value, boolean protectedFlag) {
    this.value = value;
    this.protectedFlag = protectedFlag;
  }

  public String getValue() {
    return value;
  }

  public boolean getProtectedFlag() {
    return protectedFlag;
  }
}
