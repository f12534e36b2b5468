/*
 * Provides the shared base for an appliance backend. It keeps a certificate chain and a list of
 * status listeners behind one lock, lists, opens and tails log files inside a fixed directory,
 * reports the platform's default trusted X.509 certificates, and reads four port numbers from
 * system properties that have built-in defaults. Each instance schedules a recurring sweep on a
 * shared daemon scheduler; the sweep stops and drops every tailer whose callback reports
 * cancellation. tailLogFile adds to the queue that sweep reads and hands each Tailer to a shared
 * bounded executor. Literal strings come from a table that the static block fills.
 */
package com.zenmetor.ubiquitous;

import com.zenmetor.ubiquitous.config.Directory;
import com.zenmetor.ubiquitous.appliance.ApplianceService.ApplianceServiceRuntimeException;
import com.zenmetor.ubiquitous.appliance.CertificateChain;
import com.zenmetor.ubiquitous.appliance.Appliance;
import com.zenmetor.ubiquitous.appliance.UpgradeCallback;
import com.zenmetor.ubiquitous.appliance.StatusListener;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.io.input.ReversedLinesFileReader;
import org.apache.commons.io.input.Tailer;
import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractApplianceStore implements Appliance {
	// Shared marker array, assigned once during class initialisation.
	private static Directory[] contextToken;
	/**
	 * Filled by the static block before the scheduler and executor below read entries 5 and 11.
	 * Java runs static initialisers in text order, so moving those fields above the block would
	 * make them read a null table.
	 */
	private static final String[] stringTable;

	static {
		setContextToken(new Directory[5]);
		String[] strings = new String[20];
		// decode returns the next free slot, so the second call appends after the first call's
		// entries instead of overwriting them.
		int count = decode("", 27, 122, strings, 0);
		decode("", 3, 104, strings, count);
		stringTable = strings;
	}

	private static final String implementationVersion = AbstractApplianceStore.class.getPackage().getImplementationVersion();

	private static final Logger log = LoggerFactory.getLogger(AbstractApplianceStore.class);
	/**
	 * The lock is static, so every instance of every subclass shares it. It is reentrant, which
	 * restartServices relies on when it calls getCertificateChain while already holding it.
	 */
	private static final Lock lock = new ReentrantLock();
	private static final Duration pollInterval = Duration.ofSeconds(30);
	private static final Duration tailDelay = Duration.ofMillis(10);
	/**
	 * Core size 0 and daemon threads, so this scheduler does not keep the JVM alive.
	 */
	private static final ScheduledExecutorService scheduler = new ScheduledThreadPoolExecutor(0, new BasicThreadFactory.Builder().namingPattern(stringTable[5]).daemon(true).build());
	/**
	 * With a SynchronousQueue and at most 10 threads, each tailer needs a free thread at once. An
	 * eleventh concurrent tailer makes execute throw RejectedExecutionException under the default
	 * abort policy.
	 */
	private static final ExecutorService tailExecutor = new ThreadPoolExecutor(0, 10, 0L, TimeUnit.MILLISECONDS, new SynchronousQueue<Runnable>(), new BasicThreadFactory.Builder().namingPattern(stringTable[11]).daemon(true).build());

	/**
	 * Guarded by lock; duplicates are kept, so a listener added twice is notified twice.
	 */
	private final List<StatusListener> listeners = new ArrayList<>();
	private final Path directory;
	/**
	 * A concurrent queue, because callers of tailLogFile add to it while the scheduler thread
	 * removes from it.
	 */
	private final Queue<FileTailListener> tailers;
	private CertificateChain certificateChain;

	AbstractApplianceStore(Path directory, CertificateChain certificateChain) {
		this.directory = directory;
		this.tailers = new ConcurrentLinkedQueue<>();
		this.certificateChain = certificateChain;

		// Each constructed store adds its own sweep to the shared scheduler: the first run comes
		// 30 s after construction, then one every 30 s. The catch keeps the task scheduled, since
		// an exception escaping a fixed-rate task would suppress all later runs.
		scheduler.scheduleAtFixedRate(() -> {
			log.debug(stringTable[0]);
			try {
				for (FileTailListener fileListener : this.tailers) {
					if (!fileListener.listener.isCancelled()) {
						continue;
					}
					log.debug(stringTable[8], fileListener.listener);
					fileListener.tailer.stop();
					// Removing during iteration is allowed because ConcurrentLinkedQueue iterators
					// are weakly consistent and do not throw ConcurrentModificationException.
					tailers.remove(fileListener);
				}
			} catch (Exception e) {
				log.error(stringTable[4], e);
			}
		}, pollInterval.toMillis(), pollInterval.toMillis(), TimeUnit.MILLISECONDS);
	}

	@Override
	public String getVersion() {
		return implementationVersion;
	}

	@Override
	public Optional<CertificateChain> getCertificateChain() {
		lock.lock();
		try {
			return Optional.ofNullable(certificateChain);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void setCertificateChain(CertificateChain status) {
		lock.lock();
		try {
			this.certificateChain = status;
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void restartServices() {
		lock.lock();
		try {
			// With no chain set, orElseThrow throws NoSuchElementException before any listener
			// runs. Listeners run on the caller's thread while the lock is held; because the loop
			// walks the list directly, a listener that adds or removes listeners here would cause
			// a ConcurrentModificationException.
			CertificateChain status = getCertificateChain().orElseThrow();
			for (StatusListener listener : listeners) {
				listener.onCertificateChange(status);
			}
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void addListener(StatusListener listener) {
		lock.lock();
		try {
			listeners.add(listener);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void removeListener(StatusListener listener) {
		lock.lock();
		try {
			listeners.remove(listener);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public List<Path> listLogFiles() {
		// Lists only the directory's own entries, not subdirectories. It returns bare file names
		// rather than full paths, so callers pass them back to openLogFile, which resolves them
		// against directory again.
		try (Stream<Path> stream = Files.list(directory)) {
			return stream.filter(f -> !Files.isDirectory(f))
				.map(Path::getFileName)
				.filter(p -> p.toString().endsWith(stringTable[12]))
				.collect(Collectors.toList());
		} catch (IOException e) {
			throw new ApplianceServiceRuntimeException(stringTable[1], e);
		}
	}

	@Override
	public InputStream openLogFile(Path path) {
		Objects.requireNonNull(path);
		// Only the final name element is used, so an argument such as a/b/name resolves to
		// directory/name.
		Path target = directory.resolve(path.getFileName());

		if (!target.getFileName().toString().endsWith(stringTable[12])
				|| !Files.isRegularFile(target)) {
			throw new ApplianceServiceRuntimeException(String.format(stringTable[17], target));
		}
		try {
			return Files.newInputStream(target);
		} catch (IOException e) {
			throw new ApplianceServiceRuntimeException(String.format(stringTable[17], target));
		}
	}

	@Override
	public void tailLogFile(Path path, int maxLogSize, UpgradeCallback callback) {
		Objects.requireNonNull(path);
		Objects.requireNonNull(callback);

		Path target = directory.resolve(path.getFileName());
		// Tailing accepts a different suffix (entry 9) from listing and opening (entry 12), and
		// reports a mismatch with its own message.
		if (!target.getFileName().toString().endsWith(stringTable[9])) {
			throw new ApplianceServiceRuntimeException(String.format(stringTable[13], target));
		}
		if (!Files.isRegularFile(target)) {
			throw new ApplianceServiceRuntimeException(String.format(stringTable[17], target));
		}

		// read existing logs
		try (ReversedLinesFileReader reader = new ReversedLinesFileReader(target.toFile(),
				StandardCharsets.UTF_8)) {
			List<String> lines = reader.readLines(maxLogSize);
			Collections.reverse(lines);
			if (!callback.acceptAll(lines)) {
				return; // the callback needs no further lines
			}
		} catch (IOException e) {
			throw new ApplianceServiceRuntimeException(String.format(stringTable[2], target), e);
		}

		// tail the upgrade log to deliver further updates
		FileTailListener fileListener = new FileTailListener(callback);
		// With end set to true, the Tailer starts at the current end of the file, so the backlog
		// just delivered is not sent again. It checks for new data every 10 ms and calls the
		// listener's init from its constructor.
		Tailer tailer = new Tailer(target.toFile(), fileListener, tailDelay.toMillis(), true);
		// Queued before execute, so the sweep can find it and stop it once the callback is
		// cancelled.
		tailers.add(fileListener);
		tailExecutor.execute(tailer);
	}

	@Override
	public List<X509Certificate> getCertificates() {
		List<X509Certificate> certificates = new ArrayList<>();
		try {
			TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory load the JVM's default trust store. The
			// certificates come from every X509TrustManager it returns and are collected into a
			// new list on each call.
			trustManagerFactory.init((KeyStore) null);

			for (TrustManager trustManager : trustManagerFactory.getTrustManagers()) {
				if (trustManager instanceof X509TrustManager) {
					certificates.addAll(List.of(((X509TrustManager) trustManager).getAcceptedIssuers()));
				}
			}

			return certificates;
		} catch (GeneralSecurityException e) {
			throw new ApplianceServiceRuntimeException(stringTable[14], e);
		}
	}

	@Override
	public int getRadiusPort() {
		// The system property is read and parsed on every call, with another table entry as the
		// default. A non-numeric value throws NumberFormatException; the other three port getters
		// work the same way.
		return Integer.parseInt(System.getProperty(stringTable[7], stringTable[3]));
	}

	@Override
	public int getRadiusTlsPort() {
		return Integer.parseInt(System.getProperty(stringTable[15], stringTable[16]));
	}

	@Override
	public int getLdapPort() {
		return Integer.parseInt(System.getProperty(stringTable[10], stringTable[6]));
	}

	@Override
	public int getLdapTlsPort() {
		return Integer.parseInt(System.getProperty(stringTable[19], stringTable[18]));
	}

	// Decodes length-prefixed, XOR-masked chunks of the blob into out from index on; returns the next free index.
	private static int decode(String blob, int length, int key, String[] out, int index) {
		int position = 0;
		while (true) {
			// Each chunk is length characters long. After it, the next character's numeric code
			// gives the following chunk's length: with length 3, characters 0 to 2 form the first
			// string, character 3 holds the next length, and the next chunk starts at 4.
			char[] chars = blob.substring(position, position + length).toCharArray();
			for (int k = 0; k < chars.length; k++) {
				int mask;
				switch (k % 7) {
					case 0:
						mask = 98;
						break;
					case 1:
						mask = 45;
						break;
					case 2:
						mask = 11;
						break;
					case 3:
						mask = 69;
						break;
					case 4:
						mask = 92;
						break;
					case 5:
						mask = 19;
						break;
					default:
						mask = 86;
						break;
				}
				// The mask cycles through seven values by position within the chunk, and each
				// character is XORed with key ^ mask.
				chars[k] = (char) (chars[k] ^ (key ^ mask));
			}
			out[index++] = new String(chars).intern();
			position += length;
			// The loop ends only when a chunk reaches or passes the end of the blob, so a
			// malformed length makes substring throw.
			if (position >= blob.length()) {
				return index;
			}
			length = blob.charAt(position++);
		}
	}

	public static void setContextToken(Directory[] token) {
		// The static block assigns a five-element array of nulls. The getter returns that same
		// array, so callers can change its entries.
		contextToken = token;
	}

	public static Directory[] getContextToken() {
		return contextToken;
	}
}
