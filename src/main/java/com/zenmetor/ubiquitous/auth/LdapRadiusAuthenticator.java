/*
 * Checks a username and password by binding to an LDAP directory. When a group attribute mapping
 * is configured, it turns the user's first matching group into a RADIUS attribute stored on the
 * context. The work runs inside a Memoizer built from the configured directory source, which hands
 * the directory config to the lambda. Group DNs are reduced to their first RDN value and compared
 * case-insensitively with the configured group names. An LDAP failure becomes an
 * AuthenticationException, while a malformed group DN becomes a RuntimeException.
 */
package com.zenmetor.ubiquitous.auth;

import com.zenmetor.ubiquitous.appliance.LdapClient;
import com.zenmetor.ubiquitous.appliance.LdapException;
import com.zenmetor.ubiquitous.appliance.ServiceFactory;
import com.zenmetor.ubiquitous.config.DirectoryConfig;
import com.zenmetor.ubiquitous.config.GroupAttribute;
import com.zenmetor.ubiquitous.config.LdapAuthenticationSource;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.LDAPException;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.aaa4j.radius.core.attribute.Attribute;
import org.aaa4j.radius.core.dictionary.Dictionaries;
import org.aaa4j.radius.core.dictionary.Dictionary;
import org.aaa4j.radius.core.dictionary.dictionaries.StandardDictionary;
import org.aaa4j.radius.dictionaries.freeradius.FreeRadiusAttributeFactory;
import org.aaa4j.radius.dictionaries.freeradius.FreeRadiusDictionary;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class LdapRadiusAuthenticator implements AuthenticationMethod {

    /**
     * Standard RADIUS attributes combined with FreeRADIUS ones, so a mapping attribute from either
     * set can be built.
     */
    private static final Dictionary dictionary;

    private static final FreeRadiusAttributeFactory attributeFactory;
    private static final Logger log;

    /**
     * Decoded texts used by index for the logger name and the messages in this class.
     */
    private static final String[] strings;

    // Decodes the log messages and the logger name, then sets up the RADIUS attribute factory
    static {
        String[] decoded = new String[17];
        int count = 0;
        String encoded = "";
        int length = "".length();
        // Length of the first chunk; each later chunk length is read from the character that
        // follows the previous chunk.
        char chunkLength = '\u001c';
        int key = 29;
        int position = -1;
        boolean lastPass = false;
        while (true) {
            // Steps over the length character before each chunk, which is why position starts at
            // -1.
            position++;
            char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            do {
                int mask;
                // The mask cycles with period seven over the chunk's characters.
                switch (index % 7) {
                case 0:
                    mask = 56;
                    break;
                case 1:
                    mask = 80;
                    break;
                case 2:
                    mask = 30;
                    break;
                case 3:
                    mask = 124;
                    break;
                case 4:
                    mask = 92;
                    break;
                case 5:
                    mask = 65;
                    break;
                default:
                    mask = 44;
                    break;
                }
                // Each character is XORed with key ^ mask; for example index 8 gives 8 % 7 = 1,
                // mask 80, and with key 29 the XOR value is 29 ^ 80 = 77.
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            if ((position += chunkLength) < length) {
                chunkLength = encoded.charAt(position);
            } else if (!lastPass) {
                encoded = "";
                length = "".length();
                chunkLength = '.';
                position = -1;
                key = 15;
                lastPass = true;
            } else {
                break;
            }
        }
        strings = decoded;
        // The dictionary must exist before the attribute factory that uses it, and the logger is
        // created only after strings is assigned.
        dictionary = Dictionaries.of(
                new StandardDictionary(),
                new FreeRadiusDictionary());
        attributeFactory = new FreeRadiusAttributeFactory(dictionary);
        log = LoggerFactory.getLogger(strings[2]);
    }

    /**
     * Null when no group attribute is configured; every group step in authenticate is then
     * skipped.
     */
    private final GroupAttribute mapping;
    private final ServiceFactory connector;
    private final Memoizer<AuthOutcome, DirectoryConfig> cache;

    LdapRadiusAuthenticator(LdapAuthenticationSource ldapConfig, ServiceFactory connector) {
        this.mapping = ldapConfig.getGroupAttribute().orElse(null);
        this.connector = connector;
        this.cache = Memoizer.of(ldapConfig.getSource());
    }

    @Override
    public AuthOutcome authenticate(AuthContext context, String username, String password) throws AuthenticationException {
        return cache.compute(context, config -> {
            log.debug(strings[3], config.getHost(), config.getSearch().getBind());
            // Try-with-resources closes the LDAP connection after each attempt, on success or on
            // failure.
            try (LdapClient ldap = connector.create(config, log).connect()) {

                // Attempt bind
                boolean result = ldap.authenticate(username, password);
                if (result) {
                    log.debug(strings[10], username);
                }

                // Capture group membership and authentication reply metadata
                if (result && mapping != null) {

                    log.trace(strings[13]);

                    // Lookup groups membership
                    List<String> groups = ldap.findAttributeValues(username);

                    // Retrieve attribute values from group DNs
                    List<String> candidates = new ArrayList<String>();
                    for (String dn : groups) {
                        try {
                            DN groupDn = new DN(dn);
                            // For a group DN such as cn=Admins,ou=Groups,dc=example,dc=com, this
                            // takes the RDN cn=Admins and keeps only its value, Admins.
                            candidates.add(groupDn.getRDN().getNameValuePairs().first().getAttributeValue());
                        } catch (LDAPException e) {
                            // One unparsable DN aborts the whole authentication with an unchecked
                            // exception rather than an AuthenticationException.
                            throw new RuntimeException(strings[6], e);
                        }
                    }

                    // Log search
                    log.debug(strings[11], mapping.getAttribute(), String.join(strings[4], mapping.getGroups()));
                    log.debug(strings[0], String.join(strings[1], candidates));

                    // Lookup first match
                    Optional<String> first = findFirstMatch(mapping.getGroups(), candidates);
                    if (first.isPresent()) {
                        log.trace(strings[14], first.get());
                        try {
                            // A null result and a ValueFormatException both only log a warning;
                            // the bind result still decides the outcome.
                            Attribute attribute = attributeFactory.build(mapping.getAttribute(), first.get());
                            if (attribute != null) {
                                log.debug(strings[7], mapping.getAttribute(), first.get());
                                context.setErrorAttribute(attribute);
                            } else {
                                log.warn(strings[8], mapping.getAttribute());
                            }
                        } catch (FreeRadiusAttributeFactory.ValueFormatException e) {
                            log.warn(String.format(strings[5], mapping.getAttribute(), first.get()), e);
                        }
                    }
                }

                // Log when no group attribute was added
                if (mapping != null) {
                    // Checks the context as a whole, so an attribute set before this call also
                    // suppresses the message.
                    Optional<Attribute<?>> errorAttribute = context.getErrorAttribute();
                    if (errorAttribute.isEmpty()) {
                        log.debug(strings[16], mapping.getAttribute());
                    }
                }

                // Log failure
                if (!result) {
                    log.debug(strings[12], username);
                }

                return result ? AuthOutcome.SUCCESS : AuthOutcome.FAILURE;

            } catch (LdapException e) {
                log.debug(strings[9], username);
                throw new AuthenticationException(strings[15], e);
            }
        });
    }

    /**
     * The outer loop walks the user's groups, so their order decides the winner, and the
     * configured spelling is returned. For example, req [Admins, Staff] and provided [staff,
     * admins] gives Staff. An empty list on either side gives an empty result.
     */
    private static Optional<String> findFirstMatch(List<String> req, List<String> provided) {
        for (String p : provided) {
            for (String r : req) {
                if (p.equalsIgnoreCase(r)) {
                    return Optional.of(r);
                }
            }
        }
        return Optional.empty();
    }

}
