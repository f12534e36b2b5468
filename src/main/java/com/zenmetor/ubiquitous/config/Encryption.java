/*
 * Contract for an encryption choice: whether it is enabled and which certificates it carries.
 */
package com.zenmetor.ubiquitous.config;

import java.security.cert.Certificate;
import java.util.List;

public interface Encryption
{
	public boolean isEnabled();
	public List<Certificate> getCertificates();
}
