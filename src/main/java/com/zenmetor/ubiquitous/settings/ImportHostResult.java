/*
 * Successful result wrapping a HostFingerprint that is read and written under the JSON key
 * "object" rather than the field's name.
 */
package com.zenmetor.ubiquitous.settings;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ImportHostResult extends ApiResult {

    @JsonProperty(value="object")
    public HostFingerprint importHostInfo;

    public ImportHostResult(@JsonProperty(value="object") HostFingerprint importHostInfo) {

        super(true);
        this.importHostInfo = importHostInfo;
    }

}
