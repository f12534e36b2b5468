/*
 * Looks up a display label for an attribute key in a fixed, case-sensitive map and falls back to
 * the key itself.
 */
package com.zenmetor.ubiquitous.settings;

import java.util.Map;

/**
 * Readable names for the short X.500 attribute names (as BouncyCastle's BCStyle gives them).
 */
final class AttributeLabels {

    private static final Map<String, String> LABELS = Map.ofEntries(
        Map.entry("CN", "Common Name"),
        Map.entry("O", "Organization"),
        Map.entry("OU", "Organizational Unit"),
        Map.entry("C", "Country"),
        Map.entry("ST", "State or Province"),
        Map.entry("L", "Locality"),
        Map.entry("STREET", "Street"),
        Map.entry("E", "Email Address"),
        Map.entry("DC", "Domain Component"),
        Map.entry("UID", "User ID"),
        Map.entry("SERIALNUMBER", "Serial Number"));

    private AttributeLabels() {
    }

    static String displayNameFor(String attribute) {
        // Null gives null and an unknown key comes back unchanged: "CN" gives "Common Name", while
        // "cn" or "GIVENNAME" is returned as is.
        return attribute == null ? null : LABELS.getOrDefault(attribute, attribute);
    }
}
