/*
 * Pairs an X.509 certificate with the private key that goes with it, as one immutable value.
 */
package com.zenmetor.ubiquitous.certificate;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public record Credential(X509Certificate certificate, PrivateKey privateKey)  {
}
