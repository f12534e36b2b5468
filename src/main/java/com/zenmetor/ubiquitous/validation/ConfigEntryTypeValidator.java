/*
 * Checks that a directory settings object names an existing stored directory of the matching kind.
 * isValid looks the id up in the shared UbiquitousConfig, then accepts only four pairings:
 * LdapDirectory with DirectoryConfig, LdapFailoverDirectory with FileEntry, RadiusDirectory with
 * EndpointTarget, and RadiusFailoverDirectory with ActiveDirectoryConfiguration. Each failure
 * replaces the default violation with a template and a property node taken from the table the
 * static initializer builds once. When ValidationGuard.getGuard() returns null, the result is only
 * whether the id is absent.
 */
package com.zenmetor.ubiquitous.validation;

import com.zenmetor.ubiquitous.config.dto.validation.ConfigEntryType;
import com.zenmetor.ubiquitous.settings.DirectoryConfiguration;
import com.zenmetor.ubiquitous.settings.LdapDirectory;
import com.zenmetor.ubiquitous.settings.LdapFailoverDirectory;
import com.zenmetor.ubiquitous.settings.RadiusDirectory;
import com.zenmetor.ubiquitous.settings.RadiusFailoverDirectory;
import com.zenmetor.ubiquitous.config.ActiveDirectoryConfiguration;
import com.zenmetor.ubiquitous.config.Directory;
import com.zenmetor.ubiquitous.config.DirectoryConfig;
import com.zenmetor.ubiquitous.config.EndpointTarget;
import com.zenmetor.ubiquitous.config.FileEntry;
import com.zenmetor.ubiquitous.config.UbiquitousConfig;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.util.Optional;

public class ConfigEntryTypeValidator implements ConstraintValidator<ConfigEntryType, DirectoryConfiguration> {
	private final UbiquitousConfig configuration;
	/**
	 * Indexes 0 and 2 are used as violation templates, and indexes 1 and 3 as property node names.
	 */
	private static final String[] messages;

	// Decodes the packed strings used for the constraint violations; they come in two parts with different keys.
	static {
		final String[] decoded = new String[4];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		int segmentLength = 29;
		// Starts at -1 because each pass increments it first, so the first pass reads chars 0 to
		// 28, the char at 29 gives the next length, and the next pass starts at 30.
		int offset = -1;
		int key = 1;
		boolean secondPart = false;
		while (true) {
			offset++;
			final char[] chars = packed.substring(offset, offset + segmentLength).toCharArray();
			int index = 0;
			do {
				// The mask repeats every seven chars and is XORed with the part's key, which is 1
				// for the first part and 36 for the second.
				final int mask = switch (index % 7) {
					case 0 -> 48;
					case 1 -> 99;
					case 2 -> 40;
					case 3 -> 122;
					case 4 -> 26;
					case 5 -> 43;
					default -> 85;
				};
				chars[index] = (char) (chars[index] ^ (key ^ mask));
				index++;
			} while (index < chars.length);
			decoded[count++] = new String(chars).intern();
			offset += segmentLength;
			if (offset < packedLength) {
				segmentLength = packed.charAt(offset);
			}
			else if (!secondPart) {
				packed = "";
				packedLength = "".length();
				segmentLength = 29;
				offset = -1;
				key = 36;
				secondPart = true;
			}
			else {
				break;
			}
		}
		messages = decoded;
	}

	public ConfigEntryTypeValidator(final UbiquitousConfig configuration) {
		this.configuration = configuration;
	}

	@Override
	public boolean isValid(final DirectoryConfiguration directoryConfiguration, final ConstraintValidatorContext context) {
		final Directory[] guard = ValidationGuard.getGuard();
		final Optional<Directory> optionalEntry = configuration.findDirectory(directoryConfiguration.id);
		// Without a guard, no custom message is built and the stored entry's type is not checked.
		if (guard == null) return optionalEntry.isEmpty();
		if (optionalEntry.isEmpty()) {
			context.disableDefaultConstraintViolation();
			context.buildConstraintViolationWithTemplate(messages[2]).addPropertyNode(messages[1]).addConstraintViolation();
			return false;
		}
		// Any other combination, including a settings subtype not listed here, leaves valid false.
		boolean valid = (directoryConfiguration instanceof LdapDirectory && (optionalEntry.get() instanceof DirectoryConfig));
		valid = valid || (directoryConfiguration instanceof LdapFailoverDirectory && (optionalEntry.get() instanceof FileEntry));
		valid = valid || (directoryConfiguration instanceof RadiusDirectory && (optionalEntry.get() instanceof EndpointTarget));
		valid = valid || (directoryConfiguration instanceof RadiusFailoverDirectory && (optionalEntry.get() instanceof ActiveDirectoryConfiguration));
		if (!valid) {
			context.disableDefaultConstraintViolation();
			context.buildConstraintViolationWithTemplate(messages[0]).addPropertyNode(messages[3]).addConstraintViolation();
			return false;
		}
		return true;
	}
}
