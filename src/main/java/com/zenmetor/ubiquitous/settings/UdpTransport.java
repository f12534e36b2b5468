/*
 * UDP variant of the RADIUS transport, which carries no settings: both conversions return a fresh
 * NoConfig and ignore the stored endpoint and configuration.
 */
package com.zenmetor.ubiquitous.settings;

import com.zenmetor.ubiquitous.config.NoConfig;
import com.zenmetor.ubiquitous.config.ServiceEndpoint;
import com.zenmetor.ubiquitous.config.UbiquitousConfig;

public class UdpTransport extends RadiusTransport {

    @Override
    public NoConfig toNewConfiguration() {
        return new NoConfig();
    }

	@Override
	public NoConfig toExistingConfiguration(ServiceEndpoint old, UbiquitousConfig config) {
		return new NoConfig();
	}
	
}
