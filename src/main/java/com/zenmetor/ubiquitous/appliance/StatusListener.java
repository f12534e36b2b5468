package com.zenmetor.ubiquitous.appliance;

public interface StatusListener {

    void onCertificateChange(CertificateChain chain);

}
