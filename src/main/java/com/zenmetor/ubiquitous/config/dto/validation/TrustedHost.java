/*
 * Class-level constraint: TrustedHostValidator is given the whole annotated object, so its verdict
 * can draw on several fields at once.
 */
package com.zenmetor.ubiquitous.config.dto.validation;

import com.zenmetor.ubiquitous.validation.TrustedHostValidator;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = TrustedHostValidator.class)
public @interface TrustedHost {
    String message() default "Host is already in use by another directory";

    Class<?>[] groups() default {};

    // payload lets a use site attach metadata classes to the violations it reports; it is empty by
    // default.
    Class<? extends Payload>[] payload() default {};
}
