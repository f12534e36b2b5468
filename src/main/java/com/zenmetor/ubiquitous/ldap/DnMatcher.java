package com.zenmetor.ubiquitous.ldap;

import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.LDAPException;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for DN matching operations.
 */
public class DnMatcher {

    private static final Logger logger;

    /**
     * Checks if a user DN matches any of the provided group DN patterns.
     *
     * @param userDn the user's distinguished name
     * @param groupDns list of group DN patterns (exact DN or substring match)
     * @return true if the user DN matches any group pattern
     */
    public static boolean matchesAny(String userDn, List<String> groupDns) {
        if (userDn == null || userDn.trim().isEmpty()) {
            logger.debug(messages[11]);
            return false;
        }

        if (groupDns == null || groupDns.isEmpty()) {
            logger.debug(messages[10]);
            return false;
        }

        String normalizedUserDn = userDn.trim();

        for (String groupDn : groupDns) {
            if (groupDn == null || groupDn.trim().isEmpty()) {
                continue;
            }

            String normalizedGroupDn = groupDn.trim();

            if (matchDn(normalizedUserDn, normalizedGroupDn)) {
                logger.debug(messages[5], normalizedUserDn, normalizedGroupDn);
                return true;
            }
        }

        logger.debug(messages[12], normalizedUserDn, groupDns);
        return false;
    }

    /**
     * Checks if a user DN matches a specific group DN pattern.
     * Uses LDAP DN parsing and comparison with fallback to substring matching.
     *
     * Matching rules:
     * - Exact match if DNs are identical (case-insensitive)
     * - Parsed DN descendant check (either DN is under the other)
     * - Substring match if DN parsing fails
     *
     * @param userDn the user's distinguished name
     * @param groupDnPattern the group DN pattern to match against
     * @return true if the user DN matches the pattern
     */
    private static boolean matchDn(String userDn, String groupDnPattern) {
        // Exact match (case-insensitive)
        if (userDn.equalsIgnoreCase(groupDnPattern)) {
            logger.debug(messages[6], userDn, groupDnPattern);
            return true;
        }

        // Try to parse as LDAP DNs for hierarchical matching
        try {
            DN userDnParsed = new DN(userDn);
            DN groupDnParsed = new DN(groupDnPattern);

            // Check if user DN is under the group DN (descendant check)
            if (userDnParsed.isDescendantOf(groupDnParsed, true)) {
                logger.debug(messages[1], userDn, groupDnPattern);
                return true;
            }

            // Also check reverse
            if (groupDnParsed.isDescendantOf(userDnParsed, true)) {
                logger.debug(messages[4], userDn, groupDnPattern);
                return true;
            }

        } catch (LDAPException e) {
            logger.debug(messages[13], userDn, groupDnPattern, e.getMessage());
            // Fall back to substring matching if DN parsing fails
            return containsText(userDn, groupDnPattern);
        }

        return false;
    }

    /**
     * Checks if the user DN contains the group DN as a substring (case-insensitive).
     * This provides more flexible matching than strict DN hierarchy.
     *
     * @param userDn the user's distinguished name
     * @param groupDn the group DN to search for
     * @return true if userDn contains groupDn (case-insensitive)
     */
    private static boolean containsText(String userDn, String groupDn) {
        String lowerUserDn = userDn.toLowerCase();
        String lowerGroupDn = groupDn.toLowerCase();

        if (lowerUserDn.contains(lowerGroupDn)) {
            logger.debug(messages[8], userDn, groupDn);
            return true;
        }

        return false;
    }

    /**
     * Validates that a DN string is in valid LDAP DN format.
     *
     * @param dn the distinguished name to validate
     * @return ValidationResult indicating if the DN is valid, with a message
     */
    public static ValidationResult validateDn(String dn) {
        if (dn == null || dn.trim().isEmpty()) {
            return new ValidationResult(false, messages[3]);
        }

        String trimmedDn = dn.trim();

        // Basic format check
        if (!trimmedDn.contains("") && !trimmedDn.contains("")) {
            return new ValidationResult(true, messages[2]);
        }

        // Try to parse as LDAP DN
        try {
            DN parsedDn = new DN(trimmedDn);
            int rdnCount = parsedDn.getRDNs().length;
            return new ValidationResult(true, messages[0] + rdnCount + messages[9]);
        } catch (LDAPException e) {
            return new ValidationResult(false, messages[7] + e.getMessage());
        }
    }

    private static final String[] messages;

    // Decodes the message table
    static {
        String[] decoded = new String[14];
        int decodedCount = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        char chunkLength = '\u000e';
        int position = -1;
        decoding:
        while (true) {
            int key = 108;
            position++;
            String chunk = encoded.substring(position, position + chunkLength);
            int mode = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                int charIndex = 0;
                do {
                    int mask;
                    switch (charIndex % 7) {
                        case 0:
                            mask = 80;
                            break;
                        case 1:
                            mask = 91;
                            break;
                        case 2:
                            mask = 73;
                            break;
                        case 3:
                            mask = 103;
                            break;
                        case 4:
                            mask = 83;
                            break;
                        case 5:
                            mask = 47;
                            break;
                        default:
                            mask = 78;
                            break;
                    }
                    chars[charIndex] = (char) (chars[charIndex] ^ (key ^ mask));
                    charIndex++;
                } while (charIndex < chars.length);
                String value = new String(chars).intern();
                switch (mode) {
                    case 0:
                        decoded[decodedCount++] = value;
                        if ((position += chunkLength) < encodedLength) {
                            chunkLength = encoded.charAt(position);
                            break;
                        }
                        break decoding;
                    default:
                        decoded[decodedCount++] = value;
                        if ((position += chunkLength) < encodedLength) {
                            chunkLength = encoded.charAt(position);
                            continue decoding;
                        }
                        encoded = "";
                        encodedLength = encoded.length();
                        chunkLength = '3';
                        position = -1;
                        break;
                }
                key = 93;
                position++;
                chunk = encoded.substring(position, position + chunkLength);
                mode = 0;
            }
        }
        messages = decoded;
        logger = LoggerFactory.getLogger(DnMatcher.class);
    }

}
