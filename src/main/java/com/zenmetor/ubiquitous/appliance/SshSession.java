package com.zenmetor.ubiquitous.appliance;

import java.io.InputStream;
import java.util.List;

/**
 * An SSH session.
 */
public interface SshSession extends AutoCloseable {

    /**
     * Open a channel for the given paths.
     *
     * @param localPath  the local path
     * @param remotePath the remote path
     * @return information about the host key
     */
    public HostKeyInfo openChannel(String localPath, String remotePath) throws SshException;


    /**
     * Execute a command.
     */
    public Boolean execute(String host, String username, String command, String path) throws SshException;

    public InputStream readFile(String path) throws SshException;

    public List<String> listDirectory(String path) throws SshException;

    @Override
    public void close();

}
