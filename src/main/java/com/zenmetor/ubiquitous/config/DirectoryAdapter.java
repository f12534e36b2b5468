package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Connects the two together for the purpose of getting JAXB to understand.
 */
final class DirectoryAdapter extends XmlAdapter<DirectoryReference, ActiveDirectoryConfiguration> {
    @Override
    public ActiveDirectoryConfiguration unmarshal(DirectoryReference ref) {
        return ref.directory;
    }


    @Override
    public DirectoryReference marshal(ActiveDirectoryConfiguration directory) {
        return directory == null ? null : new DirectoryReference(directory);
    }
}
