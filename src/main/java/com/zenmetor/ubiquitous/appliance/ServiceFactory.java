/*
 * Declares two ways to build an LdapClient from a DirectoryConfig, one also taking a Logger.
 */
package com.zenmetor.ubiquitous.appliance;

import com.zenmetor.ubiquitous.config.DirectoryConfig;

import org.slf4j.Logger;

public interface ServiceFactory {
    LdapClient create(DirectoryConfig directory);
    LdapClient create(DirectoryConfig directory, Logger directoryLog);
}
