package com.zenmetor.ubiquitous.appliance;

import java.io.InputStream;
import java.util.List;

/**
 * An SSH session.
 */
public interface SshSession extends AutoCloseable {

    /**
     * Read the host key of the given host.
     *
     * @param hostname the host
     * @param username the user
     * @return information about the host key
     */
    public HostKeyInfo getHostKey(String hostname, String username) throws SshException;


    /**
     * Log in to the host, if its host key has the given fingerprint.
     */
    public Boolean connect(String hostname, String username, String password, String fingerprint) throws SshException;

    public InputStream readFile(String path) throws SshException;

    public List<String> listDirectory(String path) throws SshException;

    @Override
    public void close();

}
