/*
 * Bean Validation constraint whose check is carried out by PortValidator; annotating a field or a
 * type use is all that is needed for the validation provider to run that check.
 */
package com.zenmetor.ubiquitous.config.dto.validation;

import com.zenmetor.ubiquitous.validation.PortValidator;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.FIELD, ElementType.TYPE_USE })
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = PortValidator.class)
public @interface PortValid {
    String message() default "Port must be a valid number";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
