package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

/**
 * JAXB codec for a {@link Secret} form field ({@code <key>}), including its
 * {@code protectedFlag}. Concrete subclasses pick the encoding:
 * {@link EncryptingKeyAdapter} encrypts and decrypts the value on the way through;
 * {@link PlainKeyAdapter} passes it through as plaintext. The {@code Secret} that
 * comes out is the same Java type regardless of which adapter is selected.
 */
public abstract class KeyAdapter extends XmlAdapter<ProtectedValue, Secret> {
}
