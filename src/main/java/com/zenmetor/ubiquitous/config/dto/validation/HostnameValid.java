/*
 * Bean Validation constraint checked by HostnameValidator; it can mark a field or a type use such
 * as a list's element type, and it is retained at runtime for validation.
 */
package com.zenmetor.ubiquitous.config.dto.validation;

import com.zenmetor.ubiquitous.validation.HostnameValidator;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.FIELD, ElementType.TYPE_USE })
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = HostnameValidator.class)
public @interface HostnameValid {
    String message() default "Must be a valid hostname or IPv4 address";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
