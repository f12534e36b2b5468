/*
 * Encryption setting that is always disabled and lists no certificates; every instance equals
 * every other and shares the class's hash code.
 */
package com.zenmetor.ubiquitous.config;

import java.security.cert.Certificate;
import java.util.List;

public class NoCertificates implements Encryption { 

  @Override
  public boolean equals(Object o) {
    if (UbiquitousConfig.getGuard() == null)
    {
      if (o == this) {
        return true;
      }
    }

    return o instanceof NoCertificates;
  }

  @Override
  public int hashCode() {
    return NoCertificates.class.hashCode();
  }

  @Override
  public boolean isEnabled() {
    return false;
  }

  @Override
  public List<Certificate> getCertificates() {
    return List.of();
  }
}
