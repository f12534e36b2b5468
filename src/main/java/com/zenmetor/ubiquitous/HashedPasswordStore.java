/*
 * Checks a login against one fixed user name and a crypt-style hash stored in a file; otherwise it
 * only inherits the base class's log, certificate and port features. The system-information,
 * hostname, NTP, last-error, serial-number and upgrade operations throw
 * UnsupportedOperationException, and isReady reports false. getBackup returns an empty array, and
 * restoreBackup ignores its input. The user name and the error message come from a three-entry
 * table decoded in the static block.
 */
package com.zenmetor.ubiquitous;

import com.zenmetor.ubiquitous.appliance.ApplianceService.ApplianceServiceRuntimeException;
import com.zenmetor.ubiquitous.appliance.ApplianceService.InvalidUpgradePackageException;
import com.zenmetor.ubiquitous.appliance.HostGroup;
import com.zenmetor.ubiquitous.appliance.CertificateChain;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.codec.digest.Crypt;

final class HashedPasswordStore extends AbstractApplianceStore {
	private static final String userName;
	private static final String[] stringTable2;

	static {
		String[] strings = new String[3];
		decode("", 12, 87, strings, 0);
		stringTable2 = strings;
		userName = stringTable2[2];
	}

	private final Path passwordFile;

	HashedPasswordStore(Path directory, CertificateChain certificateChain, Path passwordFile) {
		super(directory, certificateChain);
		this.passwordFile = passwordFile;
	}

	@Override
	public boolean isReady() {
		return false;
	}

	@Override
	public boolean verifyCredentials(String username, String password) {
		// Rejects any user name other than entry 0, and rejects a null or empty password. A
		// password made only of spaces is not empty, so it still goes on to the hash check.
		if (!stringTable2[0].equals(username)
				|| password == null
				|| (password.isEmpty() && password.isBlank())) {
			return false;
		}
		try {
			// The file is read on every call, so a changed hash takes effect without a restart;
			// surrounding whitespace and trailing newlines are removed.
			final String passwordHash = Files.readString(passwordFile).trim().strip();
			// The stored hash doubles as the salt, so its prefix chooses the algorithm and salt,
			// and a matching password reproduces the identical string. A stored value that is not
			// a valid salt makes crypt throw IllegalArgumentException, which is wrapped below.
			return passwordHash.equals(Crypt.crypt(password, passwordHash));
		} catch (IOException | IllegalArgumentException e) {
			throw new ApplianceServiceRuntimeException(stringTable2[1], e);
		}
	}

	@Override
	public double getCpuLoad() {
		throw new UnsupportedOperationException();
	}

	@Override
	public long getUptime() {
		throw new UnsupportedOperationException();
	}

	@Override
	public long getTotalMemory() {
		throw new UnsupportedOperationException();
	}

	@Override
	public long getFreeMemory() {
		throw new UnsupportedOperationException();
	}

	@Override
	public long getFreeDisk() {
		throw new UnsupportedOperationException();
	}

	@Override
	public long getTotalDisk() {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getHostname() {
		throw new UnsupportedOperationException();
	}

	@Override
	public HostGroup getNtpSettings() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setNtpSettings(HostGroup hostGroup) {
		// The null check comes first, so a null argument raises NullPointerException instead of
		// UnsupportedOperationException.
		Objects.requireNonNull(hostGroup);
		throw new UnsupportedOperationException();
	}

	@Override
	public Optional<String> getLastError() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void installUpgrade(InputStream inputStream) throws InvalidUpgradePackageException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void removeStagedUpgrade() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void applyStagedUpgrade() {
		throw new UnsupportedOperationException();
	}

	@Override
	public byte[] getBackup() {
		return new byte[] {};
	}

	@Override
	public void restoreBackup(byte[] backup) {
		// no-op
	}

	@Override
	public String getSerialNumber() {
		throw new UnsupportedOperationException();
	}

	// Decodes length-prefixed, XOR-masked chunks of the blob into out from index on.
	private static void decode(String blob, int length, int key, String[] out, int index) {
		int position = 0;
		while (true) {
			char[] chars = blob.substring(position, position + length).toCharArray();
			for (int k = 0; k < chars.length; k++) {
				int mask;
				switch (k % 7) {
					case 0:
						mask = 99;
						break;
					case 1:
						mask = 68;
						break;
					case 2:
						mask = 68;
						break;
					case 3:
						mask = 45;
						break;
					case 4:
						mask = 123;
						break;
					case 5:
						mask = 32;
						break;
					default:
						mask = 30;
						break;
				}
				// Same chunk layout and XOR rule as the base class's decoder, but with this
				// class's own seven masks and no returned index. The base decoder is private, so
				// this class cannot call it.
				chars[k] = (char) (chars[k] ^ (key ^ mask));
			}
			out[index++] = new String(chars).intern();
			position += length;
			if (position >= blob.length()) {
				return;
			}
			length = blob.charAt(position++);
		}
	}

}
