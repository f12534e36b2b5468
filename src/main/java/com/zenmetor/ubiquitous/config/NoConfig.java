package com.zenmetor.ubiquitous.config;

/**
 * Endpoint configuration that carries no settings.
 */
public final class NoConfig implements ServiceEndpoint {
}
