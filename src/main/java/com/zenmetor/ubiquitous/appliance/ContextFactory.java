/*
 * Declares one method that builds a ProfileImporter for a host from a ByteSink.
 */
package com.zenmetor.ubiquitous.appliance;

public interface ContextFactory {
    ProfileImporter createImporter(ByteSink random, String host);
}
