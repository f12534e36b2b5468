/*
 * Class-level constraint checked by NtpSettingsValidator, which receives the whole annotated
 * object and can therefore look at several fields at once.
 */
package com.zenmetor.ubiquitous.config.dto.validation;

import com.zenmetor.ubiquitous.validation.NtpSettingsValidator;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = NtpSettingsValidator.class)
public @interface ValidateWhenEnabled {
    String message() default "At least one server is required when enabled";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
