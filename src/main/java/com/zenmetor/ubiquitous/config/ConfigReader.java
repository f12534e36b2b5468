package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Unmarshaller;

import java.io.InputStream;
import java.util.Objects;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.SAXException;

/**
 * Reads the Ubiquitous configuration file from a supplied stream.
 */
public class ConfigReader {

	private static final String thirdString;
	private final KeyAdapter adapter;
	private static final String[] strings;

	static {
		// Decodes the packed constant strings.
		String[] decoded = new String[3];
		int stringsIndex = 0;
		String string = "";
		int length = "".length();
		char partLength = '\u001c';
		int offset = -1;
		while (true) {
			offset++;
			char[] chars = string.substring(offset, offset + partLength).toCharArray();
			int position = 0;
			do {
				int key;
				switch (position % 7) {
				case 0:
					key = 51;
					break;
				case 1:
					key = 48;
					break;
				case 2:
					key = 62;
					break;
				case 3:
					key = 88;
					break;
				case 4:
					key = 98;
					break;
				case 5:
					key = 108;
					break;
				default:
					key = 111;
					break;
				}
				chars[position] = (char) (chars[position] ^ (76 ^ key));
				position++;
			} while (position < chars.length);
			decoded[stringsIndex++] = new String(chars).intern();
			if ((offset += partLength) < length) {
				partLength = string.charAt(offset);
				continue;
			}
			break;
		}
		strings = decoded;
		thirdString = ConfigReader.strings[2];
	}

	protected ConfigReader(KeyAdapter adapter) {
		this.adapter = adapter;
	}

	/**
	 * Constructs an <code>ConfigReader</code> instance.
	 */
	public ConfigReader() {
		this(new PlainKeyAdapter());
	}

	/**
	 * Reads Ubiquitous's configuration from the supplied stream.
	 *
	 * @param stream
	 *            the stream containing the XML configuration.
	 * @return a {@link UbiquitousConfig} instance populated with the information
	 *         from the provided stream.
	 * @throws ConfigurationException
	 *             if there is an error loading the configuration from the
	 *             supplied stream.
	 */
	public UbiquitousConfig readConfig(InputStream stream) throws ConfigurationException {
		try {
			SchemaFactory sf = SchemaFactory.newDefaultInstance();
			Schema schema = sf.newSchema(Objects.requireNonNull(getClass().getClassLoader().getResource(ConfigReader.strings[1])));
			JAXBContext jc = JAXBContext.newInstance(UbiquitousConfig.class);
			Unmarshaller unmarshaller = jc.createUnmarshaller();
			unmarshaller.setEventHandler(new LenientEventHandler());
			unmarshaller.setAdapter(KeyAdapter.class, adapter);
			unmarshaller.setSchema(schema);
			// DTDs and external entities are not processed.
			XMLInputFactory inputFactory = XMLInputFactory.newFactory();
			inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			UbiquitousConfig config = (UbiquitousConfig) unmarshaller.unmarshal(inputFactory.createXMLStreamReader(stream));
			return config;
		} catch (JAXBException | SAXException | XMLStreamException e) {
			throw new ConfigurationException(ConfigReader.strings[0], e);
		}
	}

}
