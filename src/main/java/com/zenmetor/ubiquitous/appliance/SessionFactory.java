/*
 * Creates LdapClient instances from a directory config, optionally with a logger supplied by the
 * caller.
 */
package com.zenmetor.ubiquitous.appliance;

import com.zenmetor.ubiquitous.config.DirectoryConfig;

import org.slf4j.Logger;

public class SessionFactory implements ServiceFactory {
	@Override
	public LdapClient create(DirectoryConfig config) {
		return new LdapClient(config);
	}
	@Override
	public LdapClient create(DirectoryConfig config, Logger log) {
		return new LdapClient(config, log);
	}
}
