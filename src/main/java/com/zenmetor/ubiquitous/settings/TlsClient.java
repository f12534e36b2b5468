/*
 * One TLS client entry: a PEM certificate string, its CertificateInfo description and a PEM
 * private key, serialized with nulls included.
 */
package com.zenmetor.ubiquitous.settings;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenmetor.ubiquitous.config.dto.group.UpdateOnlyValidation;
import com.zenmetor.ubiquitous.config.dto.group.CreateOnlyValidation;
import com.zenmetor.ubiquitous.config.dto.validation.PemCertificate;
import com.zenmetor.ubiquitous.config.dto.validation.ValidPemPrivateKey;

import jakarta.validation.constraints.NotNull;

@JsonInclude(JsonInclude.Include.ALWAYS)
public class TlsClient implements Configurable {
    @PemCertificate(message = "Certificate must be a valid X.509 PEM certificate", groups = { CreateOnlyValidation.class, UpdateOnlyValidation.class })
    @JsonProperty
    public String certificate;
	/**
	 * No constraints apply here, so input validation covers only the certificate and key strings.
	 */
	@JsonProperty
	public CertificateInfo certificateObject;
    /**
     * The key is required under both create and update, unlike TlsTransport, where a null key
     * keeps the stored one.
     */
    @NotNull(message = "Key is required", groups = { CreateOnlyValidation.class, UpdateOnlyValidation.class })
    @ValidPemPrivateKey(groups = { CreateOnlyValidation.class, UpdateOnlyValidation.class })
    @JsonProperty
    public String key;
}
