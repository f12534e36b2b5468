/*
 * Holds a package's plain contents: a version string and two byte arrays, each required non-null.
 * The getters return the stored arrays themselves, so callers share them and any change they make
 * is visible here.
 */
package com.zenmetor.ubiquitous.certificate;

import java.util.Objects;

public final class PackageData {

    final String version;
    final byte[] applianceSettings;
    final byte[] configuration;

    public PackageData(final String version, final byte[] applianceSettings, final byte[] configuration) {
        this.version = Objects.requireNonNull(version);
        this.applianceSettings = Objects.requireNonNull(applianceSettings);
        this.configuration = Objects.requireNonNull(configuration);
    }

    public String getVersion() {
        return version;
    }

    public byte[] getApplianceSettings() {
        return applianceSettings;
    }

    public byte[] getConfiguration() {
        return configuration;
    }

}
