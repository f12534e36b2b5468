/*
 * Stops requests to ConnectorSetupComplete resources with 409 and a JSON error while the stored
 * settings have no LoginTC part.
 */
package com.zenmetor.ubiquitous.a.c;

import com.zenmetor.ubiquitous.appliance.SettingsStore;
import com.zenmetor.ubiquitous.settings.ErrorMessageResult;

import jakarta.annotation.Priority;
import jakarta.ws.rs.Priorities;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.Provider;

/**
 * Turns away requests to {@link ConnectorSetupComplete} resources while the two-factor service is not configured.
 */
@ConnectorSetupComplete
@Provider
@Priority(Priorities.AUTHORIZATION)
public class ConnectorSetupCompleteFilter implements ContainerRequestFilter {
    @Context
    private SettingsStore configStore;

    @Override
    public void filter(ContainerRequestContext requestContext) {
        // Reads the store's current settings on every request, so the check follows a settings
        // change without a restart.
        if (configStore.getSettings().getLoginTc().isEmpty()) {
            // At AUTHORIZATION priority this runs after AuthorizedFilter, so a request that is not
            // logged in has already been answered with 401.
            requestContext.abortWith(Response.status(Response.Status.CONFLICT)
                    .entity(new ErrorMessageResult("The connector setup is not complete."))
                    .type(MediaType.APPLICATION_JSON)
                    .build());
        }
    }
}
