/*
 * Holds an enabled flag and an ordered list of host names, and refuses to build an enabled group
 * that has no hosts. The list is copied on construction, so the group does not change after it is
 * built, and getHosts returns a read-only view.
 */
package com.zenmetor.ubiquitous.appliance;

import java.util.Collections;
import java.util.List;

/**
 * A group of hosts that can be enabled.
 */
public class HostGroup {

    /** Whether the group is enabled. */
    private final boolean enabled;
    /** Ordered host list for the group. */
    private final List<String> hosts;

    /**
     * Message text for the exception thrown when an enabled group has no hosts.
     */
    private static final String emptyMessage;
    static {
        // Decode the message text.
        char[] chars = "".toCharArray();
        int index = 0;
        do {
            int mask;
            switch (index % 7) {
                case 0: {
                    mask = 36;
                    break;
                }
                case 1: {
                    mask = 30;
                    break;
                }
                case 2: {
                    mask = 106;
                    break;
                }
                case 3: {
                    mask = 26;
                    break;
                }
                case 4: {
                    mask = 60;
                    break;
                }
                case 5: {
                    mask = 7;
                    break;
                }
                default: {
                    mask = 58;
                    break;
                }
            }
            chars[index] = (char) (chars[index] ^ (18 ^ mask));
            ++index;
        } while (index < chars.length);
        emptyMessage = new String(chars).intern();
    }

    public HostGroup(boolean enabled, List<String> hosts) {
        this.enabled = enabled;
        // List.copyOf throws NullPointerException for a null list or any null host name, and the
        // copy shields the group from later changes to the caller's list.
        this.hosts = List.copyOf(hosts);

        // The check runs on the copy, and only enabled groups must be non-empty: (false, empty
        // list) is accepted, while (true, empty list) throws IllegalArgumentException.
        if (enabled && this.hosts.size() == 0) {
            throw new IllegalArgumentException(emptyMessage);
        }
    }

    public List<String> getHosts() {
        return Collections.unmodifiableList(this.hosts);
    }

    public boolean isEnabled() {
        return this.enabled;
    }
}
