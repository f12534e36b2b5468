/*
 * Class-level constraint run by NewDirectoryValidator on the whole annotated object.
 */
package com.zenmetor.ubiquitous.config.dto.validation;

import com.zenmetor.ubiquitous.validation.NewDirectoryValidator;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Only a type may carry it, so the validator can look at several fields of the object together.
 */
@Target({ ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = NewDirectoryValidator.class)
public @interface ValidTlsTransport {
    String message() default "Client key is invalid";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
