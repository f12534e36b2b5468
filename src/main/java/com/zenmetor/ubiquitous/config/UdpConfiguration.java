/*
 * Carries no settings; only whether an instance is present matters.
 */
package com.zenmetor.ubiquitous.config;

public final class UdpConfiguration {}
