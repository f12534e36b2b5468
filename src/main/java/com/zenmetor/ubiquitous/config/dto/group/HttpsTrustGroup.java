/*
 * Empty marker interface that exists only to be named.
 */
package com.zenmetor.ubiquitous.config.dto.group;

public interface HttpsTrustGroup {}
