package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Connects the two together for the purpose of getting JAXB to understand.
 */
final class FallbackDirectoryAdapter extends XmlAdapter<FallbackDirectoryRef, FileEntry> {
    @Override
    public FileEntry unmarshal(FallbackDirectoryRef ref) {
        return ref.fallbackDirectory;
    }


    @Override
    public FallbackDirectoryRef marshal(FileEntry fallbackDirectory) {
        return fallbackDirectory == null ? null : new FallbackDirectoryRef(fallbackDirectory);
    }
}
