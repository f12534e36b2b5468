package com.zenmetor.ubiquitous.auth;

import com.zenmetor.ubiquitous.appliance.LdapClient;
import com.zenmetor.ubiquitous.appliance.LdapException;
import com.zenmetor.ubiquitous.appliance.ServiceFactory;
import com.zenmetor.ubiquitous.config.DirectoryConfig;
import com.zenmetor.ubiquitous.config.GroupMembership;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.LDAPException;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Policy that determines whether to challenge users based on their group
 * 
 * This policy challenges or bypasses users based on group membership. If a user
 * is part of a bypass group, they will not be challenged. Otherwise, if there
 * are challenge groups configured, the user is required to be a part of one of
 * those groups. If no challenge groups are set, the user is challenged
 * regardless of group memberships.
 *
 */
final class LdapGroupChallengePolicy implements AuthPolicy {

    private static final Logger LOG;

    private final GroupMembership settings;
    private final ServiceFactory sessionFactory;
    private final Memoizer<Boolean, DirectoryConfig> cache;

    private static final String[] MESSAGES;

    // The messages are stored encoded in two packed segments and decoded on class load.
    static {
        final String[] messages = new String[20];
        final int count = decode("", '\u0011', 61, messages, 0);
        decode("", ')', 119, messages, count);
        MESSAGES = messages;
        LOG = LoggerFactory.getLogger(MESSAGES[7]);
    }

    /**
     * Decodes one packed segment into {@code into}, starting at {@code count}.
     * Every chunk after the first is preceded by a character holding its length.
     * Returns the number of entries filled so far.
     */
    private static int decode(final String packed, final int firstLength, final int key, final String[] into, int count) {
        final int[] mask = {56, 59, 79, 13, 76, 72, 49};
        int length = firstLength;
        int index = 0;
        while (true) {
            final char[] chars = packed.substring(index, index + length).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                chars[i] = (char) (chars[i] ^ (key ^ mask[i % 7]));
            }
            into[count++] = new String(chars).intern();
            index += length;
            if (index >= packed.length()) {
                return count;
            }
            length = packed.charAt(index);
            index++;
        }
    }

    LdapGroupChallengePolicy(final GroupMembership settings, final ServiceFactory sessionFactory) {
        this.settings = settings;
        this.sessionFactory = sessionFactory;
        this.cache = Memoizer.of(settings.getDirectory());
    }

    private static Optional<String> findFirstMatch(final List<String> reference, final List<String> target) {
        for (final String possible : target) {
            for (final String group : reference) {
                if (possible.equalsIgnoreCase(group)) {
                    return Optional.of(group);
                }
            }
        }

        return Optional.empty();
    }

    @Override
    public boolean shouldChallenge(final AuthContext context, final String login) throws AuthenticationException {
        return cache.compute(context, config -> {
            LOG.debug(MESSAGES[5]);
            LOG.debug(MESSAGES[11], String.join(MESSAGES[12], settings.getChallengeGroups()));
            LOG.debug(MESSAGES[17], String.join(MESSAGES[9], settings.getBypassGroups()));
            LOG.debug(MESSAGES[18], config.getName(), config.getConnection().getHost());
            try (final LdapClient client = sessionFactory.create(config, LOG).connect()) {
                final List<String> groups = client.findAttributeValues(login);
                final List<String> groupNames = new ArrayList<>();

                LOG.debug(MESSAGES[6], login, groups.size());
                LOG.debug(MESSAGES[15], groups.stream().map(group -> "" + group + "").collect(Collectors.joining(MESSAGES[9])));

                for (final String group : groups) {
                    try {
                        final DN name = new DN(group);
                        final String value = name.getRDN().getNameValuePairs().first().getAttributeValue();
                        groupNames.add(value);
                    } catch (final LDAPException error) {
                        throw new RuntimeException(MESSAGES[0], error);
                    }
                }

                LOG.debug(MESSAGES[19], String.join(MESSAGES[9], groupNames));

                // Determine if we should bypass based on a matching group.
                if (!settings.getChallengeGroups().isEmpty() && !settings.getBypassGroups().isEmpty()) {
                    final Optional<String> match = findFirstMatch(settings.getBypassGroups(), groupNames);
                    if (match.isPresent()) {
                        LOG.info(MESSAGES[13], match.get());
                        return false;
                    }

                    final Optional<String> challenge = findFirstMatch(settings.getChallengeGroups(), groupNames);
                    if (challenge.isPresent()) {
                        LOG.info(MESSAGES[3], challenge.get());
                        return true;
                    } else {
                        LOG.info(MESSAGES[8]);
                        return false;
                    }
                }

                // Determine if we should challenge based on any matching group.
                if (!settings.getChallengeGroups().isEmpty()) {
                    final Optional<String> match = findFirstMatch(settings.getChallengeGroups(), groupNames);
                    if (match.isPresent()) {
                        LOG.info(MESSAGES[16], match.get());
                        return true;
                    } else {
                        LOG.info(MESSAGES[4]);
                        return false;
                    }
                }

                // Determine if we should bypass based on any matching group.
                if (!settings.getBypassGroups().isEmpty()) {
                    final Optional<String> match = findFirstMatch(settings.getBypassGroups(), groupNames);
                    if (match.isPresent()) {
                        LOG.info(MESSAGES[2], match.get());
                        return false;
                    } else {
                        LOG.info(MESSAGES[1]);
                        return true;
                    }
                }

                // We get here if no groups are configured. In this case, we
                // challenge users in all groups.
                LOG.info(MESSAGES[14]);
                return true;
            } catch (final LdapException error) {
                throw new AuthenticationException(MESSAGES[10], error);
            }
        });
    }

}
