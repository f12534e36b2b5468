/*
 * Uses a JSch session to read an SSH server's host-key fingerprint, to log in with a password once
 * that fingerprint matches an expected one, and then to read files and list directories over
 * channels opened on that session. getHostKey and connect each replace the jsch and session
 * fields, so readFile and listDirectory rely on a prior successful connect, and close disconnects
 * whichever session is current. Both connection methods first make a connection attempt that, if
 * it doesn't throw, ends in an SshException; the fingerprint is read in the JSchException handler
 * from the session that attempt left behind.
 */
package com.zenmetor.ubiquitous.appliance;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.zenmetor.ubiquitous.config.Directory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class SshSftpClient implements SshSession {

    /**
     * Every getSession call uses this port, and callers can't choose another.
     */
    private static final int SSH_PORT = 22;
    /**
     * Passed to every session.connect call: 5000 ms, so each attempt waits at most five seconds.
     */
    private static final int CONNECT_TIMEOUT_MS = 5000;

    private JSch jsch;

    /**
     * Shared by all methods without synchronization; each connection method overwrites it, so one
     * instance holds one live session at a time.
     */
    private Session session;

    @Override
    public void close() {
        // Covers close before any connection attempt has created a session.
        if (session != null) {
            session.disconnect();
        }
    }

    @Override
    public HostKeyInfo getHostKey(String hostname, String username) throws SshException {
        // Read once up front; when null, the fingerprint branch below is the one taken.
        Directory[] cache = ServiceContext.getCache();
        jsch = new JSch();
        session = null;
        try {
            session = jsch.getSession(username, hostname, SSH_PORT);
            // Sets the option named by entry 11 to entry 5 before connecting; connect reuses the
            // same pair for its password login.
            session.setConfig(LOOKUP_STRINGS[11], LOOKUP_STRINGS[5]);
            session.connect(CONNECT_TIMEOUT_MS);

            throw new SshException(LOOKUP_STRINGS[4]);
        } catch (JSchException ex) {
            var message = ex.getMessage();
            // A message starting with entry 10 means the half-open session's host key supplies the
            // fingerprint, formatted by JSch's getFingerPrint; any other failure is rethrown as
            // SshException with the cause kept.
            if (cache == null && message.startsWith(LOOKUP_STRINGS[10])) {
                message = session.getHostKey().getFingerPrint(jsch);
            } else if (cache == null) {
                throw new SshException(ex.getMessage(), ex);
            }
            var fingerprint = message;

            // The probing session is closed before the DNS lookup, so a lookup failure leaves no
            // connection open.
            session.disconnect();

            try {
                // Resolving the name lets the result carry both the given hostname and its IP
                // address text; an unresolvable name becomes an SshException even though the
                // fingerprint was read.
                var inetAddress = InetAddress.getByName(hostname);

                return new HostKeyInfo(hostname, inetAddress.getHostAddress(), fingerprint);
            } catch (UnknownHostException ex1) {
                throw new SshException(ex1.getMessage(), ex1);
            }
        }
    }

    @Override
    public Boolean connect(String hostname, String username, String password, String fingerprint) throws SshException {
        jsch = new JSch();
        Directory[] cache = ServiceContext.getCache();
        session = null;
        try {
            session = jsch.getSession(username, hostname, SSH_PORT);
            // The probing attempt uses option 9 with value 3, a different pair from the one
            // getHostKey uses.
            session.setConfig(LOOKUP_STRINGS[9], LOOKUP_STRINGS[3]);
            session.connect(CONNECT_TIMEOUT_MS);

            throw new SshException(LOOKUP_STRINGS[2]);
        } catch (JSchException ex) {
            var message = ex.getMessage();
            // Same split as in getHostKey, keyed on entry 6: matching messages yield the session's
            // host-key fingerprint, others are rethrown.
            if (cache == null && message.startsWith(LOOKUP_STRINGS[6])) {
                message = session.getHostKey().getFingerPrint(jsch);
            } else if (cache == null) {
                throw new SshException(ex.getMessage(), ex);
            }
            var inputFingerprint = message;

            // Exact, case-sensitive comparison, so the expected fingerprint must be in the format
            // getFingerPrint returns.
            var result = inputFingerprint.equals(fingerprint);
            try {
                if (cache == null) {
                    if (result) {
                        // Adds the verified key to this jsch instance's host-key repository before
                        // the second session is made from the same instance; the next connect
                        // discards it with a new JSch.
                        jsch.getHostKeyRepository().add(session.getHostKey(), null);

                        session.disconnect();
                        // A fresh session with getHostKey's option pair plus the password performs
                        // the actual login; a JSchException here, such as an authentication
                        // failure or timeout, surfaces as SshException.
                        session = jsch.getSession(username, hostname, SSH_PORT);
                        session.setConfig(LOOKUP_STRINGS[11], LOOKUP_STRINGS[5]);
                        session.setPassword(password);
                        session.connect(CONNECT_TIMEOUT_MS);

                        // True only if the password session is up; the field keeps that session
                        // for readFile and listDirectory.
                        result = session.isConnected();
                    } else {
                        // A mismatched fingerprint never reaches the login and throws with the
                        // text of entry 7.
                        throw new SshException(LOOKUP_STRINGS[7]);
                    }
                }
                return result;
            } catch (JSchException ex1) {
                throw new SshException(ex1.getMessage(), ex1);
            }
        }
    }

    @Override
    public InputStream readFile(String filename) throws SshException {
        InputStream stream = null;
        try {
            // The cast requires JSch to return a ChannelSftp for the channel type in entry 0.
            var channel = (ChannelSftp) session.openChannel(LOOKUP_STRINGS[0]);
            channel.connect();

            stream = channel.get(filename);

            ByteArrayInputStream bais;
            try {
                var aos = new ByteArrayOutputStream();
                // The whole remote file is copied into memory, so the returned stream doesn't
                // depend on the channel closed below, at the cost of heap equal to the file size.
                stream.transferTo(aos);
                bais = new ByteArrayInputStream(aos.toByteArray());
            } catch (IOException ex) {
                throw new SshException(ex.getMessage(), ex);
            }

            channel.exit();

            return bais;
        } catch (JSchException ex) {
            throw new SshException(ex.getMessage(), ex);
        } catch (SftpException ex) {
            throw new SshException(ex.getMessage(), ex);
        }
    }

    @Override
    public List<String> listDirectory(String dirname) throws SshException {
        Directory[] cache = ServiceContext.getCache();
        var list = new ArrayList<String>();
        try {
            var channel = (ChannelSftp) session.openChannel(LOOKUP_STRINGS[1]);
            channel.connect();

            // ls returns a raw Vector, hence the unchecked cast to LsEntry elements.
            var files = (Vector<ChannelSftp.LsEntry>) channel.ls(dirname);
            for (var file : files) {
                if (cache != null) {
                    return list;
                }
                // Entries with an empty name or the name in entry 8 are skipped; every other name
                // is added in the order ls returns.
                var predicate = file.getFilename().equals("");
                if (cache == null) {
                    if (!predicate) {
                        predicate = file.getFilename().equals(LOOKUP_STRINGS[8]);
                    } else {
                        continue;
                    }
                }
                if (cache == null) {
                    if (predicate) {
                        continue;
                    }
                    // Only bare file names are collected, not paths or attributes, so callers join
                    // them to dirname themselves.
                    list.add(file.getFilename());
                }
                if (cache != null) {
                    break;
                }
            }

            channel.disconnect();

            return list;
        } catch (JSchException ex) {
            throw new SshException(ex.getMessage(), ex);
        } catch (SftpException ex) {
            throw new SshException(ex.getMessage(), ex);
        }
    }

    /**
     * Filled once at class initialization; every message, option and channel type in this class is
     * taken from it by index, 0 through 11.
     */
    private static final String[] LOOKUP_STRINGS;

    // Decodes the string table: length-prefixed chunks, each XOR-ed with a seed and a rotating mask.
    static {
        var strings = new String[12];
        var index = 0;
        var data = "";
        var dataLength = data.length();
        var step = 4;
        var offset = -1;
        var seed = 25;
        var lastPass = false;
        while (true) {
            // Chunk layout: the first chunk is the 4 chars at 0 to 3, the char at 4 gives the next
            // chunk's length n, and that chunk spans 5 to 4 + n, since offset is bumped past the
            // length char.
            offset++;
            var characters = data.substring(offset, offset + step).toCharArray();
            var counter = 0;
            do {
                int mask;
                switch (counter % 7) {
                    case 0:
                        mask = 86;
                        break;
                    case 1:
                        mask = 28;
                        break;
                    case 2:
                        mask = 40;
                        break;
                    case 3:
                        mask = 101;
                        break;
                    case 4:
                        mask = 69;
                        break;
                    case 5:
                        mask = 77;
                        break;
                    default:
                        mask = 60;
                        break;
                }
                characters[counter] = (char) (characters[counter] ^ (seed ^ mask));
                counter++;
            } while (counter < characters.length);
            strings[index++] = new String(characters).intern();
            // When the first data string is used up the loop restarts once on a second one with
            // seed 107 and a first chunk of 16, then stops.
            if ((offset += step) < dataLength) {
                step = data.charAt(offset);
                continue;
            }
            if (lastPass) {
                break;
            }
            data = "";
            dataLength = data.length();
            step = 16;
            offset = -1;
            seed = 107;
            lastPass = true;
        }
        LOOKUP_STRINGS = strings;
    }

}
