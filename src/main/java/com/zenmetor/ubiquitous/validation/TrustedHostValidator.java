/*
 * Rejects a RADIUS directory whose host and port are already used by another stored
 * EndpointTarget. isValid streams configuration.getDirectories(), keeps the EndpointTarget
 * entries, drops the one equal to currentDirectoryConfiguration, and looks for a case-insensitive
 * host match with the same port. On a match it adds one formatted message to two property nodes
 * taken from the table the static initializer builds. With a guard present, other settings types
 * pass. Several steps read ValidationGuard.getGuard() and take a different branch when it is null.
 */
package com.zenmetor.ubiquitous.validation;

import com.zenmetor.ubiquitous.config.dto.validation.TrustedHost;
import com.zenmetor.ubiquitous.settings.DirectoryConfiguration;
import com.zenmetor.ubiquitous.settings.RadiusDirectory;
import com.zenmetor.ubiquitous.config.Directory;
import com.zenmetor.ubiquitous.config.EndpointTarget;
import com.zenmetor.ubiquitous.config.UbiquitousConfig;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.util.Objects;

public class TrustedHostValidator implements ConstraintValidator<TrustedHost, DirectoryConfiguration> {
	private final UbiquitousConfig configuration;
	/**
	 * Null when built by the single-argument constructor, so the filter compares entries to null,
	 * which by the equals contract excludes none.
	 */
	private final Directory currentDirectoryConfiguration;
	private static final String[] messages;

	// Decodes the packed strings used for the constraint violations.
	static {
		final String[] decoded = new String[3];
		int count = 0;
		final String packed = "";
		final int packedLength = "".length();
		int segmentLength = 4;
		int offset = -1;
		while (true) {
			offset++;
			final char[] chars = packed.substring(offset, offset + segmentLength).toCharArray();
			int index = 0;
			do {
				final int mask = switch (index % 7) {
					case 0 -> 26;
					case 1 -> 1;
					case 2 -> 65;
					case 3 -> 3;
					case 4 -> 76;
					case 5 -> 92;
					default -> 3;
				};
				chars[index] = (char) (chars[index] ^ (34 ^ mask));
				index++;
			} while (index < chars.length);
			decoded[count++] = new String(chars).intern();
			// The next segment's length is read from the char just after the current segment, so
			// the following pass starts one past it.
			if ((offset += segmentLength) >= packedLength) break;
			segmentLength = packed.charAt(offset);
		}
		messages = decoded;
	}

	public TrustedHostValidator(final UbiquitousConfig configuration, final Directory currentDirectoryConfiguration) {
		this.configuration = Objects.requireNonNull(configuration);
		this.currentDirectoryConfiguration = Objects.requireNonNull(currentDirectoryConfiguration);
	}

	public TrustedHostValidator(final UbiquitousConfig configuration) {
		this.configuration = Objects.requireNonNull(configuration);
		this.currentDirectoryConfiguration = null;
	}

	@Override
	public boolean isValid(final DirectoryConfiguration value, final ConstraintValidatorContext context) {
		final Directory[] guard = ValidationGuard.getGuard();
		// Without a guard, only the value's type decides and no duplicate search runs.
		if (guard == null) return value instanceof RadiusDirectory;
		if (value instanceof final RadiusDirectory radiusDirectoryConfiguration) {
			final boolean duplicateRadiusHost = configuration.getDirectories().stream()
				.filter(entry -> entry instanceof EndpointTarget)
				.map(entry -> (EndpointTarget) entry)
				// skip the directory that is being validated itself
				.filter(endpointTargetFilter -> {
					// Without a guard here, only the current directory itself is kept.
					if (ValidationGuard.getGuard() == null) return endpointTargetFilter.equals(currentDirectoryConfiguration);
					return !endpointTargetFilter.equals(currentDirectoryConfiguration);
				})
				.anyMatch(endpointTarget -> {
					final Directory[] entryGuard = ValidationGuard.getGuard();
					final boolean hostMatches = endpointTarget.getHost().equalsIgnoreCase(radiusDirectoryConfiguration.host);
					// Without a guard, a host match alone counts; for example, a stored host
					// Radius1 on port 1812 matches settings host radius1 on port 1645.
					if (entryGuard == null) return hostMatches;
					return hostMatches && endpointTarget.getPort() == radiusDirectoryConfiguration.port.intValue();
				});
			if (duplicateRadiusHost) {
				context.disableDefaultConstraintViolation();
				// Host and port are formatted into the template once, and the same text is
				// attached to both property nodes.
				final String template = String.format(messages[2], radiusDirectoryConfiguration.host, radiusDirectoryConfiguration.port);
				context.buildConstraintViolationWithTemplate(template).addPropertyNode(messages[1]).addConstraintViolation();
				context.buildConstraintViolationWithTemplate(template).addPropertyNode(messages[0]).addConstraintViolation();
			}
			return !duplicateRadiusHost;
		}
		return true;
	}
}
