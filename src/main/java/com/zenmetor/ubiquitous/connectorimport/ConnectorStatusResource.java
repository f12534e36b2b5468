/*
 * Exposes GET connector/status behind the authorization and setup-complete annotations and returns
 * the health snapshot that HealthCollector builds from the injected settings store, client factory
 * and appliance.
 */
package com.zenmetor.ubiquitous.connectorimport;

import com.zenmetor.ubiquitous.settings.HealthStatus;
import com.zenmetor.ubiquitous.web.health.HealthCollector;
import com.zenmetor.ubiquitous.a.c.Authorized;
import com.zenmetor.ubiquitous.a.c.ConnectorSetupComplete;
import com.zenmetor.ubiquitous.appliance.Appliance;
import com.zenmetor.ubiquitous.appliance.ClientFactory;
import com.zenmetor.ubiquitous.appliance.SettingsStore;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;

@Authorized
@ConnectorSetupComplete
@Path("connector/status")
public class ConnectorStatusResource {
    @Context
    private Appliance appInfo;
    
    @Context
    private SettingsStore configStore;
    
    @Context
    private ClientFactory clientFactory;
    
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public HealthStatus getStatus() {
        // Collected anew on every request; this class keeps no cached state.
        return HealthCollector.collect(configStore, clientFactory, appInfo);
    }
}
