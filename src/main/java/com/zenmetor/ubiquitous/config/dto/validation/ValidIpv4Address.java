/*
 * Constraint backed by Ipv4AddressValidator, usable on a field or a type use.
 */
package com.zenmetor.ubiquitous.config.dto.validation;

import com.zenmetor.ubiquitous.validation.Ipv4AddressValidator;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.FIELD, ElementType.TYPE_USE })
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = Ipv4AddressValidator.class)
public @interface ValidIpv4Address {
    String message() default "The IP address must be a valid IPv4 address or IPv4 CIDR block";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
