/*
 * Reports whether a newer version exists and which one; Include.ALWAYS keeps a null version in the
 * JSON as null.
 */
package com.zenmetor.ubiquitous.settings;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.ALWAYS)
public class LatestVersionResponse implements Configurable {

    public boolean newer;

    public String version;

    public LatestVersionResponse(boolean newer, String version) {
        this.newer = newer;
        this.version = version;
    }
}
