/*
 * JAXB holder that maps a list of certificate strings to repeated certificate elements.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElements;

import java.util.ArrayList;
import java.util.List;

final class CertificateList {

    @XmlElements(@XmlElement(name = "certificate", type = String.class))
    protected List<String> certificates;

    /**
     * Constructor for JAXB; it starts with an empty mutable list so that unmarshalling can append
     * the certificate strings.
     */
    @SuppressWarnings("unused")
    private CertificateList() {
        this(new ArrayList<String>());
    }

    CertificateList(List<String> certificates) {
        this.certificates = certificates;
    }

}
