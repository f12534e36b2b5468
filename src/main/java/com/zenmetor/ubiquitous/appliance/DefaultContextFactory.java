/*
 * Builds each ProfileImporter over its own new SshSftpClient, so importers never share a
 * transport.
 */
package com.zenmetor.ubiquitous.appliance;

public class DefaultContextFactory implements ContextFactory {
    @Override
    public ProfileImporter createImporter(ByteSink random, String host) {
        final SshSftpClient transport = new SshSftpClient();
        return new ProfileImporter(transport, random, host);
    }
}
