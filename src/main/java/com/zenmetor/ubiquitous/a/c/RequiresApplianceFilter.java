/*
 * Stops requests to RequiresAppliance resources with 409 and a JSON error when the injected
 * appliance reports it is not ready.
 */
package com.zenmetor.ubiquitous.a.c;

import com.zenmetor.ubiquitous.appliance.Appliance;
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
 * Turns away requests to {@link RequiresAppliance} resources unless the server runs on a ready appliance.
 */
@RequiresAppliance
@Provider
@Priority(Priorities.AUTHORIZATION)
public class RequiresApplianceFilter implements ContainerRequestFilter {
    @Context
    private Appliance appliance;

    @Override
    public void filter(ContainerRequestContext requestContext) {
        // isReady is asked on every request, so readiness is never cached here.
        if (!appliance.isReady()) {
            // abortWith skips the resource method; this filter shares AUTHORIZATION priority with
            // ConnectorSetupCompleteFilter and runs after AuthorizedFilter.
            requestContext.abortWith(Response.status(Response.Status.CONFLICT)
                    .entity(new ErrorMessageResult("Only available on the appliance."))
                    .type(MediaType.APPLICATION_JSON)
                    .build());
        }
    }
}
