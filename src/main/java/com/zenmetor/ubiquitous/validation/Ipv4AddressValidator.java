package com.zenmetor.ubiquitous.validation;

import com.zenmetor.ubiquitous.config.dto.validation.ValidIpv4Address;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import org.apache.commons.net.util.SubnetUtils;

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
        try {
            SubnetUtils.SubnetInfo info = new SubnetUtils(value.indexOf('/') < 0 ? value + "/32" : value).getInfo();
            return new long[] { Integer.toUnsignedLong(info.asInteger(info.getNetworkAddress())),
                    Integer.toUnsignedLong(info.asInteger(info.getBroadcastAddress())) };
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
