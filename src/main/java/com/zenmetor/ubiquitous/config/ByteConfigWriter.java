package com.zenmetor.ubiquitous.config;

import com.zenmetor.ubiquitous.appliance.ByteSink;

/**
 * A {@link ConfigWriter} that handles keys through an
 * {@link EncryptingKeyAdapter} built from a `ByteSink` and key bytes.
 */
public class ByteConfigWriter extends ConfigWriter {

	/**
	 * Constructs a `ByteConfigWriter` instance with the provided `ByteSink` and
	 * key bytes.
	 *
	 * @param sink the `ByteSink` passed to the key adapter.
	 * @param key  the key bytes passed to the key adapter.
	 */
	public ByteConfigWriter(ByteSink sink, byte[] key) {
		super(new EncryptingKeyAdapter(sink, key));
	}

}
