/*
 * Serves the appliance API from the host itself. CPU, memory and uptime come from the JVM's
 * management beans, disk figures from the file store holding the conf directory, log-in checks
 * from /etc/shadow, and the serial number from the machine ID. Time settings and backups share one
 * JSON form, a TimeSyncConfig stamped with VERSION, so a backup holds exactly what the time-sync
 * file holds and a restore rewrites that file. The upgrade methods only create, delete and rename
 * files in the conf directory. I/O failures surface as ApplianceServiceRuntimeException.
 */
package com.zenmetor.ubiquitous;

import com.fasterxml.jackson.databind.ObjectMapper;

import com.zenmetor.ubiquitous.appliance.ApplianceService.ApplianceServiceRuntimeException;
import com.zenmetor.ubiquitous.appliance.ApplianceService.InvalidUpgradePackageException;
import com.zenmetor.ubiquitous.appliance.CertificateChain;
import com.zenmetor.ubiquitous.appliance.HostGroup;

import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.codec.digest.Crypt;

/**
 * The appliance store of a real appliance host. Its stats come from the JVM and the file system; the host
 * accounts log in to the admin panel; the NTP settings are kept as a {@link TimeSyncConfig} in the conf
 * directory. Upgrades are handed to the host through files in the conf directory: a package is staged in
 * {@link #STAGED_FILE}, applying moves it to {@link #APPLY_FILE}, and the host reports a failure in
 * {@link #ERROR_FILE}.
 */
final class ExistingKeyLauncher extends AbstractApplianceStore {
	static final String TIME_SYNC_FILE = "timesync.json";
	static final String STAGED_FILE = "upgrade.staged";
	static final String APPLY_FILE = "upgrade.apply";
	static final String ERROR_FILE = "upgrade.error";
	/**
	 * Read line by line in the colon-separated shadow format: the user name first, the password
	 * hash second.
	 */
	private static final Path ACCOUNTS = Path.of("/etc/shadow");
	private static final Path MACHINE_ID = Path.of("/etc/machine-id");
	/**
	 * Written into every TimeSyncConfig and required unchanged by restoreBackup, so a backup
	 * carrying any other version is refused.
	 */
	private static final int VERSION = 1;

	/**
	 * The conf directory; its file store is also the volume measured by the disk figures.
	 */
	private final Path directory;
	/**
	 * Used both for the time-sync file and for the backup bytes, so both have the same JSON
	 * layout.
	 */
	private final ObjectMapper mapper = new ObjectMapper();

	ExistingKeyLauncher(Path directory, CertificateChain certificateChain) {
		super(directory, certificateChain);
		this.directory = directory;
	}

	@Override
	public boolean isReady() {
		return true;
	}

	@Override
	public boolean verifyCredentials(String username, String password) {
		// Null input and an empty password are refused before the accounts file is read.
		if (username == null || password == null || password.isEmpty()) {
			return false;
		}
		try {
			for (String line : Files.readAllLines(ACCOUNTS)) {
				// A limit of -1 keeps trailing empty fields, so the field count reflects the whole
				// line.
				String[] fields = line.split(":", -1);
				// Only the first line with this name whose hash starts with $ is checked. An entry
				// whose hash field lacks the $ never matches, so the loop goes on and ends in
				// false.
				if (fields.length > 1 && fields[0].equals(username) && fields[1].startsWith("$")) {
					// Crypt.crypt takes the stored hash as its salt, picks the algorithm from its
					// $ prefix and returns a full hash. An equal string therefore means the
					// password is correct.
					return fields[1].equals(Crypt.crypt(password, fields[1]));
				}
			}
			return false;
		} catch (IOException | IllegalArgumentException e) {
			throw new ApplianceServiceRuntimeException("cannot check the host accounts", e);
		}
	}

	@Override
	public double getCpuLoad() {
		// System-wide CPU load as a fraction from 0.0 to 1.0, or negative when the platform cannot
		// report it.
		return operatingSystem().getCpuLoad();
	}

	@Override
	public long getUptime() {
		// Milliseconds since this JVM started, not since the host booted.
		return ManagementFactory.getRuntimeMXBean().getUptime();
	}

	@Override
	public long getTotalMemory() {
		return operatingSystem().getTotalMemorySize();
	}

	@Override
	public long getFreeMemory() {
		return operatingSystem().getFreeMemorySize();
	}

	@Override
	public long getFreeDisk() {
		try {
			// Usable space is what this JVM may write on the volume holding the conf directory,
			// and it can be less than the free space.
			return Files.getFileStore(directory).getUsableSpace();
		} catch (IOException e) {
			throw new ApplianceServiceRuntimeException("cannot read the disk space", e);
		}
	}

	@Override
	public long getTotalDisk() {
		try {
			return Files.getFileStore(directory).getTotalSpace();
		} catch (IOException e) {
			throw new ApplianceServiceRuntimeException("cannot read the disk space", e);
		}
	}

	@Override
	public String getHostname() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (IOException e) {
			throw new ApplianceServiceRuntimeException("cannot read the host name", e);
		}
	}

	@Override
	public HostGroup getNtpSettings() {
		Path file = directory.resolve(TIME_SYNC_FILE);
		// No file yet means NTP is off with no servers; nothing is written here.
		if (!Files.exists(file)) {
			return new HostGroup(false, List.of());
		}
		try {
			// Parses the stored JSON and turns it back into a HostGroup; malformed JSON arrives as
			// an IOException from Jackson.
			return hostGroup(mapper.readValue(file.toFile(), TimeSyncConfig.class));
		} catch (IOException e) {
			throw new ApplianceServiceRuntimeException("cannot read the time settings", e);
		}
	}

	@Override
	public void setNtpSettings(HostGroup hostGroup) {
		// Fails on null before the file is touched; writeValue then replaces the file's whole
		// content.
		Objects.requireNonNull(hostGroup);
		try {
			mapper.writeValue(directory.resolve(TIME_SYNC_FILE).toFile(), timeSync(hostGroup));
		} catch (IOException e) {
			throw new ApplianceServiceRuntimeException("cannot write the time settings", e);
		}
	}

	@Override
	public Optional<String> getLastError() {
		Path file = directory.resolve(ERROR_FILE);
		try {
			// The host's report is returned trimmed, so a trailing newline is dropped; no file
			// means no error.
			return Files.exists(file) ? Optional.of(Files.readString(file).trim()) : Optional.empty();
		} catch (IOException e) {
			throw new ApplianceServiceRuntimeException("cannot read the upgrade result", e);
		}
	}

	@Override
	public void installUpgrade(InputStream inputStream) throws InvalidUpgradePackageException {
		Path staged = directory.resolve(STAGED_FILE);
		try {
			// Files.copy returns the byte count, and REPLACE_EXISTING overwrites any package
			// staged earlier. A count of 0 means an empty stream, so the new file is deleted and
			// no empty stage remains. The checked exception then escapes the catch below, because
			// it is not an IOException.
			if (Files.copy(inputStream, staged, StandardCopyOption.REPLACE_EXISTING) == 0) {
				Files.delete(staged);
				throw new InvalidUpgradePackageException("the upgrade package is empty");
			}
		} catch (IOException e) {
			throw new ApplianceServiceRuntimeException("cannot stage the upgrade package", e);
		}
	}

	// UpgradeResource calls this to drop the staged package (DELETE staged).
	@Override
	public void removeStagedUpgrade() {
		try {
			Files.deleteIfExists(directory.resolve(STAGED_FILE));
		} catch (IOException e) {
			throw new ApplianceServiceRuntimeException("cannot remove the staged upgrade package", e);
		}
	}

	// UpgradeResource calls this to apply the staged package (POST staged/upgrade): the host takes it from here.
	@Override
	public void applyStagedUpgrade() {
		try {
			// The old error file is removed first, so getLastError reports only the outcome of
			// this apply.
			Files.deleteIfExists(directory.resolve(ERROR_FILE));
			// With nothing staged, the move throws NoSuchFileException, which becomes the runtime
			// exception. REPLACE_EXISTING overwrites a package still waiting in the apply file.
			Files.move(directory.resolve(STAGED_FILE), directory.resolve(APPLY_FILE), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new ApplianceServiceRuntimeException("cannot apply the staged upgrade package", e);
		}
	}

	// The appliance's own state: its time settings.
	@Override
	public byte[] getBackup() {
		try {
			// Reads the current settings, or the disabled default when there is no file, and wraps
			// them with VERSION. The bytes are therefore the same as what setNtpSettings writes.
			return mapper.writeValueAsBytes(timeSync(getNtpSettings()));
		} catch (IOException e) {
			throw new ApplianceServiceRuntimeException("cannot write the backup", e);
		}
	}

	@Override
	public void restoreBackup(byte[] backup) {
		try {
			TimeSyncConfig config = mapper.readValue(backup, TimeSyncConfig.class);
			// The version is checked before anything is written. This exception is not an
			// IOException, so it passes the catch unchanged.
			if (config.version != VERSION) {
				throw new ApplianceServiceRuntimeException("unsupported backup version " + config.version);
			}
			// Goes through setNtpSettings, so a restore replaces the time-sync file.
			setNtpSettings(hostGroup(config));
		} catch (IOException e) {
			throw new ApplianceServiceRuntimeException("cannot read the backup", e);
		}
	}

	@Override
	public String getSerialNumber() {
		try {
			// trim drops surrounding whitespace, such as a trailing newline.
			return Files.readString(MACHINE_ID).trim();
		} catch (IOException e) {
			throw new ApplianceServiceRuntimeException("cannot read the serial number", e);
		}
	}

	private static TimeSyncConfig timeSync(HostGroup hostGroup) {
		// enabled and hosts carry over as the stored enabled flag and server list; hostGroup below
		// does the reverse.
		return new TimeSyncConfig(VERSION, new NtpSettings(hostGroup.isEnabled(), hostGroup.getHosts()));
	}

	private static HostGroup hostGroup(TimeSyncConfig config) {
		return new HostGroup(config.ntpSettings.enabled, config.ntpSettings.servers);
	}

	private static com.sun.management.OperatingSystemMXBean operatingSystem() {
		// The cast to the com.sun.management interface exposes the CPU-load and memory-size
		// methods that the standard bean lacks.
		return (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
	}
}
