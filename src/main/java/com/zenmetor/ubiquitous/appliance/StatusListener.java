package com.zenmetor.ubiquitous.appliance;

public interface StatusListener {

    void onStatus(CertificateChain chain);

}
