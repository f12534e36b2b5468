/*
 * JAX-RS resource at connector/session: POST reads a JSON username and password, checks them with
 * the appliance and answers with a cookie built by SessionsHelper from the clock and the secrets
 * service; DELETE answers with a clearing cookie. Both successful replies carry an EnabledDefaults
 * body, and both pass along whether the request arrived over a secure channel.
 */
package com.zenmetor.ubiquitous.connectorimport;

import com.zenmetor.ubiquitous.settings.EnabledDefaults;
import com.zenmetor.ubiquitous.settings.ErrorMessageResult;
import com.zenmetor.ubiquitous.settings.PlainCredentials;
import com.zenmetor.ubiquitous.a.c.SecretsService;
import com.zenmetor.ubiquitous.a.c.SessionsHelper;
import com.zenmetor.ubiquitous.appliance.Appliance;
import com.zenmetor.ubiquitous.appliance.ZoneClock;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.SecurityContext;

/**
 * Logs the administrator in (checks the credentials and issues the session cookie) and out (clears it).
 */
@Path("connector/session")
public class SessionResource {
    @Context
    private Appliance appInfo;

    @Context
    private ZoneClock clock;

    @Context
    private SecretsService secrets;

    @Context
    private SecurityContext securityContext;

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response logIn(PlainCredentials credentials) {
        // A missing body (null) and wrong credentials get the same 401 and message, so the reply
        // does not reveal which one failed.
        if (credentials == null || !appInfo.verifyCredentials(credentials.username, credentials.password)) {
            return Response.status(Response.Status.UNAUTHORIZED)
                    .entity(new ErrorMessageResult("Wrong username or password."))
                    .build();
        }
        // createCookie is given the username and securityContext.isSecure(), i.e. whether this
        // very request came over a secure channel.
        return Response.status(Response.Status.OK)
                .cookie(new SessionsHelper(clock, secrets).createCookie(credentials.username, securityContext.isSecure()))
                .entity(new EnabledDefaults())
                .build();
    }

    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    public Response logOut() {
        // No session check is made: the reply is 200 with a clearing cookie whether or not a
        // session existed.
        return Response.status(Response.Status.OK)
                .cookie(SessionsHelper.clearCookie(securityContext.isSecure()))
                .entity(new EnabledDefaults())
                .build();
    }
}
