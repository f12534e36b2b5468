/*
 * Sealed marker type that only NoConfig and TlsDirectoryTransport may implement.
 */
package com.zenmetor.ubiquitous.config;

public sealed interface ServiceEndpoint permits NoConfig, TlsDirectoryTransport {}
