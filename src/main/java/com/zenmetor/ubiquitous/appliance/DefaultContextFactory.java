package com.zenmetor.ubiquitous.appliance;

public class DefaultContextFactory implements ContextFactory {
    @Override
    public ProfileImporter createContext(ByteSink terminal, String command) {
        final SshSftpClient transport = new SshSftpClient();
        return new ProfileImporter(transport, terminal, command);
    }
}
