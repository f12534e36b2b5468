/*
 * Class-level constraint run by RadiusConstraintValidator, which receives the whole annotated
 * object and can therefore compare its entries with one another.
 */
package com.zenmetor.ubiquitous.config.dto.validation;

import com.zenmetor.ubiquitous.validation.RadiusConstraintValidator;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = RadiusConstraintValidator.class)
public @interface ValidRadiusServerTransports {
    String message() default "The IP address is already in use by another endpoint";

    Class<?>[] groups() default {};

    // Empty payload: no metadata classes are attached to the violation.
    Class<? extends Payload>[] payload() default {};
}
