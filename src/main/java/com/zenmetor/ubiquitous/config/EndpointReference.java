/*
 * Refers to an EndpointTarget by its XML ID, written as the idref attribute, which JAXB resolves
 * on reading.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlIDREF;

class EndpointReference {
  @XmlIDREF
  @XmlAttribute(name = "idref")
  EndpointTarget target;
  
  private EndpointReference() {
    this(null);
  }

  EndpointReference(EndpointTarget target) {
    this.target = target;
  }
}
