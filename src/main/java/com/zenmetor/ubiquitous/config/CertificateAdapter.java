/*
 * Converts between an XML StringValue and an X509Certificate. Reading parses the wrapped text with
 * CertificateParser, and writing encodes the certificate with KeyFingerprinter; each call builds a
 * new helper.
 */
package com.zenmetor.ubiquitous.config;

import com.zenmetor.ubiquitous.certificate.KeyFingerprinter;
import com.zenmetor.ubiquitous.certificate.CertificateParser;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

import java.security.cert.X509Certificate;

final class CertificateAdapter extends XmlAdapter<StringValue, X509Certificate> {
  @Override
  public X509Certificate unmarshal(StringValue v) throws Exception { return new CertificateParser().parseCertificate(v.value); }

  @Override
  public StringValue marshal(X509Certificate v) throws Exception { return new StringValue(new KeyFingerprinter().encode(v)); }
}
