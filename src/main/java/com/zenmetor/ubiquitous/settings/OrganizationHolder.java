/*
 * Wraps a single named organization item under the JSON key "organization", bound through the
 * annotated constructor.
 */
package com.zenmetor.ubiquitous.settings;

import com.fasterxml.jackson.annotation.JsonProperty;

public class OrganizationHolder implements Configurable {

	@JsonProperty("organization")
	public NamedItem organization;

	public OrganizationHolder(@JsonProperty("organization") NamedItem organization) {
        this.organization = organization;
    }
}
