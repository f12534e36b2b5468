/*
 * Upgrade state: whether an upgrade is ready, its version and the last error, all written even
 * when null.
 */
package com.zenmetor.ubiquitous.settings;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.ALWAYS)
public class UpgradeStatus implements Configurable {

    public boolean ready;

    public String version;

    public String lastError;

    public UpgradeStatus(boolean ready, String version, String lastError) {
        this.ready = ready;
        this.version = version;
        this.lastError = lastError;
    }
}
