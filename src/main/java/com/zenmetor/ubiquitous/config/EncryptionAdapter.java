package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Connects the two together for the purpose of getting JAXB to understand.
 */
final class EncryptionAdapter extends XmlAdapter<EncryptionHolder, Encryption> {
    @Override
    public Encryption unmarshal(EncryptionHolder holder) {
        return holder.getEncryption();
    }


    @Override
    public EncryptionHolder marshal(Encryption encryption) {
        return new EncryptionHolder(encryption);
    }
}
