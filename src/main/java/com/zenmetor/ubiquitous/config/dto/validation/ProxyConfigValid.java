/*
 * Class-level Bean Validation constraint: ProxyConfigValidator is handed the whole annotated
 * object, so it can weigh one field against another.
 */
package com.zenmetor.ubiquitous.config.dto.validation;

import com.zenmetor.ubiquitous.validation.ProxyConfigValidator;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = ProxyConfigValidator.class)
public @interface ProxyConfigValid {
    // Text of the violation when the validator rejects the object, unless a use site sets message=
    // or the validator builds its own violation.
    String message() default "Password is required";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
