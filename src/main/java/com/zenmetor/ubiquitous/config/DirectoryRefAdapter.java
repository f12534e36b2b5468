package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Connects the two together for the purpose of getting JAXB to understand.
 */
final class DirectoryRefAdapter extends XmlAdapter<IdRefHolder, DirectoryConfig> {
    @Override
    public DirectoryConfig unmarshal(IdRefHolder ref) {
        return ref.reference;
    }


    @Override
    public IdRefHolder marshal(DirectoryConfig directory) {
        return directory == null ? null : new IdRefHolder(directory);
    }
}
