/*
 * Checks and imports the configuration of a remote appliance over an SSH session that the caller
 * supplies and this object closes. importProfile runs a fixed chain of checks (host key, login,
 * remote version, profile directory, application entries in each profile, a lookup of each
 * application through a client, private-key settings) and records how far it got in a
 * ChannelLevels. importAll logs in, then reads a key, properties, a CA certificate and key,
 * version properties, NTP entries and every profile file. It passes one UbiquitousConfig through
 * an IniConfigReader so each step builds on the last. The remote paths, INI keys and messages come
 * from the STRINGS table built once at class load.
 */
package com.zenmetor.ubiquitous.appliance;

import com.zenmetor.client.LoginTCClientException;
import com.zenmetor.ubiquitous.config.LogintcConfiguration;
import com.zenmetor.ubiquitous.config.HttpProxy;
import com.zenmetor.ubiquitous.config.HttpTrust;
import com.zenmetor.ubiquitous.config.UbiquitousConfig;
import com.zenmetor.ubiquitous.certificate.IniConfigReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.maven.artifact.versioning.DefaultArtifactVersion;
import org.ini4j.Ini;

public class ProfileImporter implements AutoCloseable {

	private final String keyName;
	private final DefaultArtifactVersion minVersion;
	private final String certFileName;
	private final String keyFileName;
	private final String profileFileName;
	private final String versionFileName;
	private final String iniFileName;
	private final String groupName;
	private final String userFileName;
	private final String profileListPath;
	private final String profileFilePattern;

	private SshSession sshConnection;
	private ByteSink random;
	private String hostName;

	/**
	 * Table of the remote paths, INI keys and messages used below, looked up by fixed index, so
	 * changing the table's order changes which file or key each call uses.
	 */
	private static final String[] STRINGS;

	static {
		// The string table is stored encoded; each block is a run of
		// segments, every segment followed by the length of the next one.
		final String[] blocks = { "", "" };
		// Length of the first segment in each block; the lengths of later segments are read from
		// the block itself.
		final int[] firstLengths = { '\u0018', '\u0019' };
		final int[] blockKeys = { 52, 42 };
		final int[] mask = { 93, 53, 74, 9, 112, 81, 120 };
		// Sized 67 to hold every index used below, the highest being 66.
		final String[] decoded = new String[67];
		int count = 0;
		for (int block = 0; block < blocks.length; block++) {
			final String encoded = blocks[block];
			int segmentLength = firstLengths[block];
			int pos = 0;
			// Each segment is decoded on its own and appended in order, so a string's index is its
			// position across both blocks.
			while (true) {
				final char[] chars = encoded.substring(pos, pos + segmentLength).toCharArray();
				int index = 0;
				do {
					// The mask index is taken modulo 7 from the start of each segment, so every
					// segment begins at mask[0]; both keys are XORed into each char.
					chars[index] ^= blockKeys[block] ^ mask[index % 7];
					index++;
				} while (index < chars.length);
				decoded[count++] = new String(chars).intern();
				pos += segmentLength;
				if (pos >= encoded.length()) {
					break;
				}
				// The char right after a segment gives the next segment's length and is skipped,
				// not decoded.
				segmentLength = encoded.charAt(pos);
				pos++;
			}
		}
		STRINGS = decoded;
	}

	public ProfileImporter(SshSession sshConnection, ByteSink random, String hostName) {
		keyName = STRINGS[65];
		minVersion = new DefaultArtifactVersion(STRINGS[48]);
		certFileName = STRINGS[31];
		keyFileName = STRINGS[51];
		profileFileName = STRINGS[46];
		versionFileName = STRINGS[66];
		iniFileName = STRINGS[0];
		groupName = STRINGS[39];
		userFileName = STRINGS[1];
		// Both paths are formatted with the same STRINGS[34] argument; profileFilePattern is
		// itself a format that later receives a profile name from the listed directory.
		profileListPath = String.format(STRINGS[28], STRINGS[34]);
		profileFilePattern = String.format(STRINGS[17], STRINGS[34]);
		this.sshConnection = sshConnection;
		this.random = random;
		this.hostName = hostName;
	}

	/**
	 * Returns null to mean that no credentials are available.
	 */
	public Credentials noCredentials() {
		return null;
	}

	/**
	 * Reads the host key for this host and user and keeps only its IP address and fingerprint; an
	 * SSH failure is rethrown with the same message and cause.
	 */
	public Credentials getCredentials(String username) throws ImportException {
		try {
			final HostKeyInfo hostKey = sshConnection.getHostKey(hostName, username);
			return new Credentials(hostKey.getIpAddress(), hostKey.getFingerprint());
		} catch (SshException e) {
			throw new ImportException(e.getMessage(), e);
		}
	}

	public ChannelLevels importProfile(String username, String password, String fingerprint, ClientFactory clientFactory, LogintcConfiguration loginTcConfig, HttpProxy proxy, HttpTrust trust) {
		// Each stage marks its own level FAILURE before trying and SUCCESS once it passes, so on
		// an early return the first FAILURE field shows where the chain stopped and later fields
		// are left as constructed.
		final ChannelLevels levels = new ChannelLevels();
		levels.network = Level.FAILURE;
		final HostKeyInfo hostKey;
		try {
			hostKey = sshConnection.getHostKey(hostName, username);
		} catch (SshException e) {
			return levels;
		}
		// No password is sent until the host key matches the fingerprint the caller expects.
		final boolean hostVerified = hostKey.getFingerprint().equals(fingerprint);
		if (!hostVerified) {
			return levels;
		}
		levels.network = Level.SUCCESS;
		levels.credentials = Level.FAILURE;
		final boolean result;
		try {
			result = sshConnection.connect(hostName, username,
					password, fingerprint);
		} catch (SshException e) {
			return levels;
		}
		if (!result) {
			return levels;
		}
		levels.credentials = Level.SUCCESS;
		levels.version = Level.FAILURE;
		try (final InputStream s = sshConnection.readFile(STRINGS[56])) {
			final BufferedReader r = new BufferedReader(new InputStreamReader(s));
			// Lines are joined with no separator, so a version file spread over several lines is
			// read as one string.
			final String content = r.lines().collect(Collectors.joining());
			r.close();
			// the remote version must carry the expected prefix and be at least the minimum
			if (content == null || !content.startsWith(STRINGS[40])) {
				return levels;
			}
			// Only the text after the prefix is compared. For example, with the prefix followed by
			// a lower version than minVersion, compareTo returns a negative value and the stage
			// fails.
			final String version = content.substring(STRINGS[40].length());
			if (new DefaultArtifactVersion(version).compareTo(minVersion) < 0) {
				return levels;
			}
		} catch(SshException | IOException e) {
			return levels;
		}
		levels.version = Level.SUCCESS;
		levels.configuration = Level.FAILURE;
		final List<String> profileList;
		try {
			// An empty profile directory counts as a configuration failure, just as a listing
			// error does.
			profileList = sshConnection.listDirectory(profileListPath);
			if (profileList.isEmpty()) {
				return levels;
			}
		} catch (SshException e) {
			return levels;
		}
		levels.configuration = Level.SUCCESS;
		levels.application = Level.FAILURE;
		List<String> applications = new ArrayList<>();
		for (String profile : profileList) {
			try (final InputStream ps = sshConnection.readFile(
					String.format(profileFilePattern, profile))) {
				final Ini profileConfig = new Ini(ps);
				// If even one profile has this entry set, the whole application stage fails.
				if (profileConfig.get(STRINGS[49], STRINGS[60]) != null) {
					return levels;
				}
				final String application = profileConfig.get(STRINGS[61], STRINGS[6]);
				// Which key supplies the setting depends on whether STRINGS[63] is present in the
				// same section; either way a missing value fails the stage below.
				final String setting = profileConfig.get(STRINGS[61], STRINGS[63]) != null
						? profileConfig.get(STRINGS[61], STRINGS[45])
						: profileConfig.get(STRINGS[61], STRINGS[29]);
				if (application == null || setting == null) {
					return levels;
				}
				applications.add(application);
			} catch (SshException | IOException | NullPointerException e) {
				return levels;
			}
		}
		levels.application = Level.SUCCESS;
		levels.organization = Level.FAILURE;
		// A new client is created for each application, and a client error or interruption on any
		// one of them fails the organization stage.
		for (String application : applications) {
			try {
				clientFactory.create(loginTcConfig.getApiHost(),
						loginTcConfig.getApiKey().asText(), proxy, trust
				).getApplication(application);
			} catch (LoginTCClientException | InterruptedException e) {
				return levels;
			}
		}
		levels.organization = Level.SUCCESS;
		levels.caCertificates = Level.FAILURE;
		// The profile files are read again from the remote host instead of reusing what the first
		// pass parsed.
		for (String profile : profileList) {
			try(final InputStream s = sshConnection.readFile(String.format(profileFilePattern, profile))){
				final Ini ini = new Ini(s);
				if (ini.containsKey(STRINGS[21])) {
					final String privMethod = ini.get(STRINGS[50], STRINGS[4]);
					final String keyFile = ini.get(STRINGS[50], STRINGS[18]);
					final boolean privKeyInst = STRINGS[26].equals(privMethod)
							|| STRINGS[23].equals(privMethod);
					final boolean privKeyFile = keyFile != null
							&& !keyFile.trim().isEmpty();
					// A private-key method that needs a file must come with a key file name that
					// is not blank. For example, a method equal to STRINGS[26] with a key file of
					// only spaces trims to empty and fails.
					if (privKeyInst && !privKeyFile) {
						return levels;
					}
				}
				// Same check as above for a second section, with its own keys and method values.
				if (ini.containsKey(STRINGS[5])) {
					final String privMethod = ini.get(STRINGS[58], STRINGS[47]);
					final String keyFile = ini.get(STRINGS[58], STRINGS[33]);
					final boolean privKeyInst = STRINGS[43].equals(privMethod)
							|| STRINGS[8].equals(privMethod);
					final boolean privKeyFile = keyFile != null
							&& !keyFile.trim().isEmpty();
					if (privKeyInst && !privKeyFile) {
						return levels;
					}
				}
			} catch (SshException | IOException | NullPointerException e) {
				return levels;
			}
		}
		levels.caCertificates = Level.SUCCESS;
		return levels;
	}

	public ConfigHolder importAll(String username, String password, String fingerprint, UbiquitousConfig dst, ClientFactory clientFactory, LogintcConfiguration loginTcConfig, HttpProxy proxy, HttpTrust trust) throws ImportException {
		final ConfigHolder holder = new ConfigHolder();
		// Each with* call returns the config that is used from then on, so dst is only the
		// starting value and the steps build on it in this order.
		UbiquitousConfig config = dst;
		final IniConfigReader iniReader = new IniConfigReader(
				random, sshConnection);
		try {
			// A refused login and an SSH error raise different messages.
			final boolean result = sshConnection.connect(hostName,
					username, password, fingerprint);
			if (!result) {
				throw new ImportException(STRINGS[44]);
			}
		} catch (SshException e) {
			throw new ImportException(STRINGS[16], e);
		}
		try (final InputStream s = sshConnection.readFile(STRINGS[55])) {
			final byte[] key;
			if (s != null) {
				// The key length comes from available(), and only exactly 32 bytes is accepted
				// before the bytes are read.
				key = new byte[s.available()];
				if (key.length == 32) {
					s.read(key);
				} else { // bad length
					throw new ImportException(STRINGS[7]);
				}
			} else {
				throw new ImportException(STRINGS[42]);
			}
			// The key goes to the reader before any properties, certificates or profiles are
			// passed to it.
			iniReader.setKey(key);
		} catch (SshException e) {
			throw new ImportException(STRINGS[9], e);
		} catch (IOException e) {
			throw new ImportException(STRINGS[22], e);
		}
		try (final InputStream s = sshConnection.readFile(STRINGS[53])) {
			if (s != null) {
				final Properties p = new Properties();
				p.load(s);
				// A properties file that loads no entries is rejected, just like a missing one.
				if (p.isEmpty()) {
					throw new ImportException(STRINGS[30]);
				}
				config = iniReader.withProperties(p, config);
			} else {
				throw new ImportException(STRINGS[57]);
			}
		} catch (SshException e) {
			throw new ImportException(STRINGS[52], e);
		} catch (IOException e) {
			throw new ImportException(STRINGS[24], e);
		}
		final String caCert;
		try (final InputStream s = sshConnection.readFile(STRINGS[35])) {
			if (s != null) {
				// Lines are joined with "\n", so a file holding only line breaks or nothing at all
				// yields an empty string and is rejected below.
				caCert = new BufferedReader(new InputStreamReader(s,
						StandardCharsets.UTF_8)).lines().collect(
						Collectors.joining("\n"));
			} else {
				throw new ImportException(STRINGS[12]);
			}
			if (caCert.isEmpty()) {
				throw new ImportException(STRINGS[36]);
			}
		} catch(SshException e) {
			throw new ImportException(STRINGS[38], e);
		} catch (IOException e) {
			throw new ImportException(STRINGS[13], e);
		}
		final String caKey;
		try (final InputStream s = sshConnection.readFile(STRINGS[64])) {
			if (s != null) {
				caKey = new BufferedReader(new InputStreamReader(
						s, StandardCharsets.UTF_8)).lines().collect(
						Collectors.joining("\n"));
			} else {
				throw new ImportException(STRINGS[54]);
			}
			if (caKey.isEmpty()) {
				throw new ImportException(STRINGS[14]);
			}
		} catch(SshException e) {
			throw new ImportException(STRINGS[62], e);
		} catch (IOException e) {
			throw new ImportException(STRINGS[41], e);
		}
		// The certificate and the key are applied together, only after both have been read and
		// found non-empty.
		config = iniReader.withCertificates(caCert, caKey, config);
		final Properties v;
		// This version properties file is not applied to config; it is passed with the NTP file to
		// parseEntries below.
		try (final InputStream s = sshConnection.readFile(STRINGS[46])) {
			if (s != null) {
				v = new Properties();
				v.load(s);
				if (v.isEmpty()) {
					throw new ImportException(STRINGS[2]);
				}
			} else {
				throw new ImportException(STRINGS[15]);
			}
		} catch (SshException e) {
			throw new ImportException(STRINGS[27], e);
		} catch (IOException e) {
			throw new ImportException(STRINGS[37], e);
		}
		try (final InputStream s = sshConnection.readFile(STRINGS[25])) {
			if (s != null) {
				// The NTP settings go into the holder on their own, separate from the
				// UbiquitousConfig.
				holder.setNtpSettings(iniReader.parseEntries(v, s));
			} else {
				throw new ImportException(STRINGS[10]);
			}
		} catch (SshException e) {
			throw new ImportException(STRINGS[11], e);
		} catch (IOException e) {
			throw new ImportException(STRINGS[3], e);
		}
		final List<Ini> profiles = new ArrayList<>();
		try {
			final List<String> profileList = sshConnection.listDirectory(
					profileListPath);
			if (profileList.isEmpty()) {
				// Throwing here escapes the outer catch, which handles only SshException, so this
				// message reaches the caller unchanged.
				throw new ImportException(STRINGS[59]);
			}
			for (String profile : profileList) {
				try (final InputStream s = sshConnection.readFile(
						String.format(profileFilePattern, profile))) {
					// Read errors on a single profile raise their own messages, apart from the
					// directory listing error caught below.
					profiles.add(new Ini(s));
				} catch (SshException e) {
					throw new ImportException(STRINGS[20], e);
				} catch (IOException e) {
					throw new ImportException(STRINGS[32], e);
				}
			}
		} catch (SshException e) {
			throw new ImportException(STRINGS[19], e);
		}
		// All profiles are parsed before any is applied, so a read failure aborts the import
		// before withIniConfig changes config.
		for (Ini profileIni : profiles) {
			config = iniReader.withIniConfig(profileIni, config,
					clientFactory, loginTcConfig, proxy, trust);
		}
		holder.setConfig(config);
		return holder;
	}

	@Override
	public void close() {
		// Closing this importer closes the SSH session passed to the constructor, so the session
		// cannot be used after a try-with-resources block ends.
		sshConnection.close();
	}
}
