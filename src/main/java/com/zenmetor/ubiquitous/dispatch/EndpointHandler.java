/*
 * Overloads on endpoint type, so one handler returns a Verifier for either a RadiusEndpoint or an
 * LdapEndpoint.
 */
package com.zenmetor.ubiquitous.dispatch;

import com.zenmetor.ubiquitous.auth.Verifier;
import com.zenmetor.ubiquitous.config.LdapEndpoint;
import com.zenmetor.ubiquitous.config.RadiusEndpoint;
import com.zenmetor.ubiquitous.config.UbiquitousConfig;

public interface EndpointHandler {
  Verifier handle(UbiquitousConfig config, RadiusEndpoint radiusEndpoint);
  Verifier handle(UbiquitousConfig config, LdapEndpoint ldapEndpoint);
}
