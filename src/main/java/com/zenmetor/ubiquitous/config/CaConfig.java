/*
 * Holds CA trust settings bound to the ca XML element: whether to use the system certificates,
 * plus a list of extra X509 certificates converted through CertificateListAdapter. Callers cannot
 * change the list through this class, because the constructor copies it and the getter returns a
 * read-only view.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

@XmlRootElement(name = "ca")
@XmlAccessorType(XmlAccessType.NONE)
public class CaConfig {
    @XmlElement(name = "useSystemCertificates")
    private final boolean useSystemCertificates;

    @XmlElement(name = "certificates")
    @XmlJavaTypeAdapter(CertificateListAdapter.class)
    private final List<X509Certificate> certificates;


    /**
     * Defaults for the no-argument path: system certificates off and an empty list.
     */
    private CaConfig() {
        this.useSystemCertificates = false;
        this.certificates = List.of();
    }


    public CaConfig(boolean useSystemCertificates, List<X509Certificate> certificates) {
        this.useSystemCertificates = useSystemCertificates;
        // Copies the list, so later changes by the caller do not reach this config; a null list
        // throws NullPointerException.
        this.certificates = new ArrayList<>(Objects.requireNonNull(certificates));
    }


    public boolean getUseSystemCertificates() {
        return useSystemCertificates;
    }


    public List<X509Certificate> getCertificates() {
        // Returns a read-only view; add or remove calls on it throw UnsupportedOperationException.
        return Collections.unmodifiableList(certificates);
    }
}
