package com.zenmetor.ubiquitous.appliance;

public interface ContextFactory {
    ProfileImporter createContext(ByteSink random, String host);
}
