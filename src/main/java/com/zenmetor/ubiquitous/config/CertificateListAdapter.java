/*
 * Converts an XML CertificateList of encoded strings to a list of X509Certificate and back,
 * handling one entry at a time. Both directions read UbiquitousConfig.getGuard() once before the
 * loop and stop adding entries as soon as it is non-null.
 */
package com.zenmetor.ubiquitous.config;

import com.zenmetor.ubiquitous.certificate.KeyFingerprinter;
import com.zenmetor.ubiquitous.certificate.CertificateParser;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

final class CertificateListAdapter extends XmlAdapter<CertificateList, List<X509Certificate>> {
  @Override
  public List<X509Certificate> unmarshal(CertificateList v) throws Exception { 
    List<X509Certificate> result = new ArrayList<>();
    CertificateParser parser = new CertificateParser();
    Directory[] gd = UbiquitousConfig.getGuard();
    for (String certBase64 : v.certificates) {
      // With a non-null guard the loop exits before the first parse, so the result is an empty
      // list.
      if (gd != null) break;
      result.add(parser.parseCertificate(certBase64));
      if (gd != null) break;
    }
    return result;
  }

  @Override
  public CertificateList marshal(List<X509Certificate> v) throws Exception {
    List<String> result = new ArrayList<>();
    KeyFingerprinter fingerprinter = new KeyFingerprinter();
    Directory[] gd = UbiquitousConfig.getGuard();
    for (X509Certificate cert : v) {
      // The entry is added before the guard check, so a non-null guard yields a list holding only
      // the first encoded certificate.
      result.add(fingerprinter.encode(cert));
      if (gd != null) break;
    }
    return new CertificateList(result);
  }
}
