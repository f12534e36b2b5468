package com.zenmetor.ubiquitous.validation;

import com.zenmetor.ubiquitous.config.dto.validation.ValidIpv4Address;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

/**
 * An IPv4 address ("10.0.0.1") or an IPv4 CIDR block ("10.0.0.0/8").
 */
public class Ipv4AddressValidator implements ConstraintValidator<ValidIpv4Address, String> {

    @Override
    public boolean isValid(String value, ConstraintValidatorContext context) {
        return range(value) != null;
    }

    /**
     * The first and last address of an IPv4 address or CIDR block, as unsigned 32-bit numbers; null when the text is
     * neither.
     */
    static long[] range(String value) {
        if (value == null) {
            return null;
        }
        int slash = value.indexOf('/');
        long address = parseAddress(slash < 0 ? value : value.substring(0, slash));
        if (address < 0) {
            return null;
        }
        int prefix = 32;
        if (slash >= 0) {
            String bits = value.substring(slash + 1);
            if (bits.isEmpty() || bits.length() > 2 || !bits.chars().allMatch(Character::isDigit)) {
                return null;
            }
            prefix = Integer.parseInt(bits);
            if (prefix > 32) {
                return null;
            }
        }
        long size = 1L << (32 - prefix);
        long first = address & ~(size - 1) & 0xFFFFFFFFL;
        return new long[] { first, first + size - 1 };
    }

    /**
     * A dotted IPv4 address as an unsigned 32-bit number, or -1.
     */
    static long parseAddress(String value) {
        String[] parts = value.split("\\.", -1);
        if (parts.length != 4) {
            return -1;
        }
        long address = 0;
        for (String part : parts) {
            if (part.isEmpty() || part.length() > 3 || !part.chars().allMatch(c -> c >= '0' && c <= '9')) {
                return -1;
            }
            int octet = Integer.parseInt(part);
            if (octet > 255) {
                return -1;
            }
            address = (address << 8) | octet;
        }
        return address;
    }
}
