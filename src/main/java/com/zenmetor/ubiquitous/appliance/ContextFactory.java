package com.zenmetor.ubiquitous.appliance;

public interface ContextFactory {
    ProfileImporter createContext(ByteSink sink, String username);
}
