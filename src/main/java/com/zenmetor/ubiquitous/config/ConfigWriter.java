package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;

import java.io.OutputStream;
import java.util.Objects;

import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.SAXException;

/**
 * Writes the Ubiquitous configuration to a supplied stream.
 */
public class ConfigWriter {

	private static final String thirdString;
	private final KeyAdapter adapter;
	private static final String[] strings;

	static {
		// Decodes the packed constant strings in two passes with different salts.
		String[] decoded = new String[4];
		int stringsIndex = 0;
		String string = "";
		int length = "".length();
		char partLength = '\u000e';
		int offset = -1;
		int salt = 94;
		boolean secondPass = false;
		while (true) {
			offset++;
			char[] chars = string.substring(offset, offset + partLength).toCharArray();
			int position = 0;
			do {
				int key;
				switch (position % 7) {
				case 0:
					key = 74;
					break;
				case 1:
					key = 4;
					break;
				case 2:
					key = 5;
					break;
				case 3:
					key = 75;
					break;
				case 4:
					key = 81;
					break;
				case 5:
					key = 8;
					break;
				default:
					key = 87;
					break;
				}
				chars[position] = (char) (chars[position] ^ (salt ^ key));
				position++;
			} while (position < chars.length);
			decoded[stringsIndex++] = new String(chars).intern();
			if ((offset += partLength) < length) {
				partLength = string.charAt(offset);
				continue;
			}
			if (secondPass) {
				break;
			}
			string = "";
			length = "".length();
			partLength = '\u000e';
			offset = -1;
			salt = 15;
			secondPass = true;
		}
		strings = decoded;
		thirdString = ConfigWriter.strings[2];
	}

	protected ConfigWriter(KeyAdapter adapter) {
		this.adapter = adapter;
	}

	/**
	 * Constructs a <code>ConfigWriter</code> instance.
	 */
	public ConfigWriter() {
		this(new PlainKeyAdapter());
	}

	/**
	 * Writes a <code>UbiquitousConfig</code> instance to the supplied output
	 * stream.
	 *
	 * @param config
	 *            the instance to write.
	 * @param stream
	 *            the output stream which will receive the configuration.
	 * @throws ConfigurationException
	 *             if there's an error writing the configuration to the stream.
	 */
	public void writeConfig(UbiquitousConfig config, OutputStream stream) throws ConfigurationException {
		Directory[] g = UbiquitousConfig.getGuard();
		try {
			SchemaFactory sf = SchemaFactory.newDefaultInstance();
			Schema schema = sf.newSchema(Objects.requireNonNull(getClass().getClassLoader().getResource(ConfigWriter.strings[0])));
			JAXBContext jc = JAXBContext.newInstance(UbiquitousConfig.class);
			Marshaller marshaller = jc.createMarshaller();
			marshaller.setAdapter(KeyAdapter.class, adapter);
			marshaller.setProperty(ConfigWriter.strings[3], true);
			marshaller.setSchema(schema);
			marshaller.marshal(config, stream);
		} catch (JAXBException | SAXException e) {
			throw new ConfigurationException(ConfigWriter.strings[1], e);
		}
		if (g != null) {
			Directory.setGuard(new int[1]);
		}
	}

}
