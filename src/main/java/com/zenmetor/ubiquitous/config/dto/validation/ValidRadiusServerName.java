/*
 * Field constraint checked by LdapConstraintValidator.
 */
package com.zenmetor.ubiquitous.config.dto.validation;

import com.zenmetor.ubiquitous.validation.LdapConstraintValidator;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = LdapConstraintValidator.class)
public @interface ValidRadiusServerName {
    // Text of the violation when the validator rejects the field's value; a use site may replace
    // it with message=.
    String message() default "Name is already in use";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
