/*
 * Field-only constraint whose check is carried out by PublicKeyValidator.
 */
package com.zenmetor.ubiquitous.config.dto.validation;

import com.zenmetor.ubiquitous.validation.PublicKeyValidator;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * FIELD is the sole target: it cannot mark a class, a parameter or a type argument.
 */
@Target({ ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = PublicKeyValidator.class)
public @interface ValidPemPrivateKey {
    String message() default "Key must be a valid PEM private key";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
