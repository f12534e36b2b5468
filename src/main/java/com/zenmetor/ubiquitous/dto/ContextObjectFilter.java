/*
 * Before each request moves down the chain, copies every class-to-object pair it was given into
 * the RESTEasy dispatcher's default context objects. Resources served by that dispatcher can then
 * receive those objects by type. JettyWebServer installs it in front of the dispatcher servlet.
 */
package com.zenmetor.ubiquitous.dto;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;

import java.io.IOException;
import java.util.Map;

import org.jboss.resteasy.plugins.server.servlet.HttpServletDispatcher;

class ContextObjectFilter implements Filter {
    private final HttpServletDispatcher dispatcher;
    private final Map<Class<?>, Object> contextObjects;

    ContextObjectFilter(HttpServletDispatcher dispatcher, Map<Class<?>, Object> contextObjects) {
        this.dispatcher = dispatcher;
        this.contextObjects = contextObjects;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // put replaces any entry already held for the same class, so repeated requests overwrite
        // entries rather than pile them up.
        contextObjects.forEach((key, value) -> {
            dispatcher.getDispatcher().getDefaultContextObjects().put(key, value);
        });

        // The copy has to come before this call, because the dispatcher reads the context objects
        // while it handles the request.
        chain.doFilter(request, response);
    }
}
