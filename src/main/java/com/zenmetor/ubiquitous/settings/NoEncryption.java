/*
 * Encryption choice meaning no transport encryption. It carries no state and maps to and from
 * NoCertificates.
 */
package com.zenmetor.ubiquitous.settings;

import com.zenmetor.ubiquitous.config.Encryption;
import com.zenmetor.ubiquitous.config.NoCertificates;

public class NoEncryption extends EncryptionSettings {

    /**
     * The argument is not read.
     */
    public static NoEncryption fromConfiguration(NoCertificates configuration) {
        return new NoEncryption();
    }

    @Override
    public Encryption toConfiguration() {
        return new NoCertificates();
    }
}
