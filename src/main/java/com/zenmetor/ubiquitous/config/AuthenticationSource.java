/*
 * Supplies the set of Directory factors an endpoint's authentication step uses.
 */
package com.zenmetor.ubiquitous.config;

import java.util.Set;

public interface AuthenticationSource {
  Set<Directory> getFactors();
}
