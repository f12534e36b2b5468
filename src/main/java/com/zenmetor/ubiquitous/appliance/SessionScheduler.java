/*
 * Holds InstantFilter tasks in a concurrent queue and, every ten seconds, checks each against the
 * current instant on a shared daemon executor, dropping tasks that no longer match or that throw.
 * accept may add tasks from any thread while the sweep removes them. Each constructor call adds
 * one more sweep for its own queue, and nothing here cancels it.
 */
package com.zenmetor.ubiquitous.appliance;

import java.time.Duration;
import java.time.Instant;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionScheduler implements FilterConsumer {
	private static final String[] strings;
	static {
		// The strings are stored XOR-encoded in two blocks of length-prefixed parts
		String[] decoded = new String[7];
		int index = 0;
		String block = "";
		int blockLength = block.length();
		int partLength = 21;
		int offset = -1;
		int mask = 96;
		boolean lastBlock = false;
		// Uses the same decoding steps as RadiusClientFactory, with its own key cycle, masks and
		// first part lengths.
		while (true) {
			offset++;
			char[] chars = block.substring(offset, offset + partLength).toCharArray();
			int position = 0;
			do {
				int key;
				switch (position % 7) {
					case 0:
						key = 117;
						break;
					case 1:
						key = 8;
						break;
					case 2:
						key = 74;
						break;
					case 3:
						key = 73;
						break;
					case 4:
						key = 43;
						break;
					case 5:
						key = 88;
						break;
					default:
						key = 68;
						break;
				}
				chars[position] = (char) (chars[position] ^ (mask ^ key));
				position++;
			} while (position < chars.length);
			decoded[index++] = new String(chars).intern();
			offset += partLength;
			if (offset < blockLength) {
				partLength = block.charAt(offset);
				continue;
			}
			if (lastBlock) {
				break;
			}
			block = "";
			blockLength = block.length();
			partLength = 31;
			offset = -1;
			mask = 109;
			lastBlock = true;
		}
		strings = decoded;
	}
	private static final Logger log = LoggerFactory.getLogger(SessionScheduler.class);
	private static final Duration interval = Duration.ofSeconds(10);
	/**
	 * Daemon threads, so pending sweeps do not keep the JVM running.
	 */
	private static final ScheduledExecutorService executor = new ScheduledThreadPoolExecutor(0, new BasicThreadFactory.Builder()
		.namingPattern(strings[2])
		.daemon(true)
		.build());
	private final Queue<InstantFilter> tasks = new ConcurrentLinkedQueue<InstantFilter>();
	public SessionScheduler() {
		// The first sweep runs one interval after construction, then again every interval.
		executor.scheduleAtFixedRate(() -> {
			log.debug(strings[3]);
			try {
				// Iteration over ConcurrentLinkedQueue is weakly consistent, so removing the
				// current task and concurrent adds do not throw ConcurrentModificationException.
				for(InstantFilter task : tasks) {
					log.debug(strings[6], task);
					try {
						boolean pass = task.matches(Instant.now());
						if(!pass) {
							log.debug(strings[1], task);
							tasks.remove(task);
						}
					} catch (Exception e) {
						// A throwing task is dropped so it cannot fail every later sweep.
						log.warn(strings[5], e);
						tasks.remove(task);
					}
				}
			} catch (Exception e) {
				// Caught here because an exception escaping a fixed-rate task would cancel all of
				// its later runs.
				log.error(strings[4], e);
			}
		}, interval.toMillis(), interval.toMillis(), TimeUnit.MILLISECONDS);
	}
	@Override
	public void accept(InstantFilter task) {
		log.debug(strings[0], task);
		tasks.add(task);
	}
}
