/*
 * Checks each request to an Authorized resource by decoding its session cookie with a fresh
 * SessionsHelper, built from the injected clock and session secret. Anything but a correctly
 * signed, unexpired cookie ends the request with 401 and a JSON error.
 */
package com.zenmetor.ubiquitous.a.c;

import com.zenmetor.ubiquitous.appliance.ZoneClock;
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
 * Turns away requests to {@link Authorized} resources that carry no valid session cookie.
 */
@Authorized
@Provider
@Priority(Priorities.AUTHENTICATION)
public class AuthorizedFilter implements ContainerRequestFilter {
    /**
     * Supplies the current time against which the cookie's expiry is checked.
     */
    @Context
    private ZoneClock clock;

    @Context
    private SecretsService secrets;

    @Override
    public void filter(ContainerRequestContext requestContext) {
        // A missing cookie passes null to getUser, which gives empty, just as a bad signature or
        // an expired session does.
        var session = new SessionsHelper(clock, secrets).getUser(requestContext.getCookies().get(SessionsHelper.COOKIE_NAME));
        if (session.isEmpty()) {
            // abortWith ends the chain, so the resource method is not called and this response is
            // sent instead.
            requestContext.abortWith(Response.status(Response.Status.UNAUTHORIZED)
                    .entity(new ErrorMessageResult("Not logged in, or the session has expired."))
                    .type(MediaType.APPLICATION_JSON)
                    .build());
        }
    }
}
