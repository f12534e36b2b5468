/*
 * Supplies a RADIUS client for a given configured endpoint target.
 */
package com.zenmetor.ubiquitous.appliance;

import com.zenmetor.ubiquitous.config.EndpointTarget;

import org.aaa4j.radius.client.RadiusClient;

public interface RadiusClientProvider {

    RadiusClient createClient(EndpointTarget target);

}
