/*
 * Class-level constraint handed to RadiusEndpointValidator together with the whole annotated
 * object.
 */
package com.zenmetor.ubiquitous.config.dto.validation;

import com.zenmetor.ubiquitous.validation.RadiusEndpointValidator;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = RadiusEndpointValidator.class)
public @interface ValidRadiusEndpoint {
    String message() default "RADIUS endpoint is invalid";

    // groups lets a caller run this check only within chosen validation groups; empty means the
    // Default group.
    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
