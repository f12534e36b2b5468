// Stand-in for org.aaa4j.radius.dictionaries.freeradius.FreeRadiusAttributeFactory (aaa4j's FreeRADIUS dictionary
// module, not served here): builds an attribute from its dictionary name and a text value, parsed by the attribute's
// data type as the dictionary defines it (aaa4j core's AttributeDefinition and AttributeFactory).
package org.aaa4j.radius.dictionaries.freeradius;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.HexFormat;

import org.aaa4j.radius.core.attribute.Attribute;
import org.aaa4j.radius.core.attribute.Data;
import org.aaa4j.radius.core.attribute.EnumData;
import org.aaa4j.radius.core.attribute.IfidData;
import org.aaa4j.radius.core.attribute.Integer64Data;
import org.aaa4j.radius.core.attribute.IntegerData;
import org.aaa4j.radius.core.attribute.Ipv4AddrData;
import org.aaa4j.radius.core.attribute.Ipv4PrefixData;
import org.aaa4j.radius.core.attribute.Ipv6AddrData;
import org.aaa4j.radius.core.attribute.Ipv6PrefixData;
import org.aaa4j.radius.core.attribute.StringData;
import org.aaa4j.radius.core.attribute.TextData;
import org.aaa4j.radius.core.attribute.TimeData;
import org.aaa4j.radius.core.dictionary.AttributeDefinition;
import org.aaa4j.radius.core.dictionary.AttributeFactory;
import org.aaa4j.radius.core.dictionary.Dictionary;

public final class FreeRadiusAttributeFactory {

    private final Dictionary dictionary;

    public FreeRadiusAttributeFactory(Dictionary dictionary) {
        this.dictionary = dictionary;
    }

    /**
     * Builds the attribute named {@code name} with the value {@code value}.
     *
     * @return the attribute, or null if the dictionary does not know the name
     * @throws ValueFormatException if the value does not fit the attribute's data type
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Attribute<?> build(String name, String value) throws ValueFormatException {
        AttributeDefinition<?, ?> definition = dictionary.getAttributeDefinition(name);
        if (definition == null) {
            return null;
        }
        Data data = parse(definition, value);
        return ((AttributeFactory) definition.getAttributeFactory()).build(data);
    }

    private Data parse(AttributeDefinition<?, ?> definition, String value) throws ValueFormatException {
        Class<? extends Data> dataClass = definition.getDataClass();
        try {
            if (dataClass == TextData.class) {
                return new TextData(value);
            }
            if (dataClass == StringData.class) {
                return new StringData(value.startsWith("0x") ? HexFormat.of().parseHex(value.substring(2)) : value.getBytes(StandardCharsets.UTF_8));
            }
            if (dataClass == IntegerData.class) {
                return new IntegerData(integer(definition, value));
            }
            if (dataClass == EnumData.class) {
                return new EnumData(integer(definition, value));
            }
            if (dataClass == Integer64Data.class) {
                return new Integer64Data(Long.parseLong(value.trim()));
            }
            if (dataClass == Ipv4AddrData.class) {
                return new Ipv4AddrData(Inet4Address.ofLiteral(value.trim()));
            }
            if (dataClass == Ipv6AddrData.class) {
                return new Ipv6AddrData((Inet6Address) Inet6Address.ofLiteral(value.trim()));
            }
            if (dataClass == Ipv4PrefixData.class) {
                String[] parts = value.trim().split("/", 2);
                return new Ipv4PrefixData(parts.length == 2 ? Integer.parseInt(parts[1]) : 32, Inet4Address.ofLiteral(parts[0]));
            }
            if (dataClass == Ipv6PrefixData.class) {
                String[] parts = value.trim().split("/", 2);
                return new Ipv6PrefixData(parts.length == 2 ? Integer.parseInt(parts[1]) : 128, (Inet6Address) Inet6Address.ofLiteral(parts[0]));
            }
            if (dataClass == TimeData.class) {
                String v = value.trim();
                return new TimeData(v.chars().allMatch(Character::isDigit) ? Instant.ofEpochSecond(Long.parseLong(v)) : Instant.parse(v));
            }
            if (dataClass == IfidData.class) {
                byte[] ifid = HexFormat.of().parseHex(value.trim().replace(":", ""));
                if (ifid.length != 8) {
                    throw new IllegalArgumentException("interface id must be 8 bytes");
                }
                return new IfidData(ifid);
            }
        } catch (RuntimeException e) {
            throw new ValueFormatException("Invalid value for " + definition.getName() + ": " + value, e);
        }
        throw new ValueFormatException("Unsupported data type " + dataClass.getSimpleName() + " of " + definition.getName());
    }

    // A named value (as the dictionary lists them) or a decimal number.
    private int integer(AttributeDefinition<?, ?> definition, String value) {
        Integer named = dictionary.getNumericAttributeValue(definition.getIdentifier(), value.trim());
        return named != null ? named : Integer.parseUnsignedInt(value.trim());
    }

    public static final class ValueFormatException extends Exception {

        public ValueFormatException(String message) {
            super(message);
        }

        public ValueFormatException(String message, Throwable cause) {
            super(message, cause);
        }

    }

}
