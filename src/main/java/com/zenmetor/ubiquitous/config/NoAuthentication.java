/*
 * Authentication source, bound to the none element, that contributes no factors, so an endpoint's
 * factors then come only from its challenge strategy.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Collections;
import java.util.Set;

@XmlRootElement(name = "none")
@XmlAccessorType(XmlAccessType.NONE)
public final class NoAuthentication implements AuthenticationSource {

  @Override
  public Set<Directory> getFactors() {
    return Collections.emptySet();
  }
}
