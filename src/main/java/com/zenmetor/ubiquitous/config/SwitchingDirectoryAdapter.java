package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Connects the two together for the purpose of getting JAXB to understand.
 */
final class SwitchingDirectoryAdapter extends XmlAdapter<SwitchingDirectoryRef, CustomFactor> {
    @Override
    public CustomFactor unmarshal(SwitchingDirectoryRef ref) {
        return ref.switchingDirectory;
    }


    @Override
    public SwitchingDirectoryRef marshal(CustomFactor switchingDirectory) {
        return switchingDirectory == null ? null : new SwitchingDirectoryRef(switchingDirectory);
    }
}
