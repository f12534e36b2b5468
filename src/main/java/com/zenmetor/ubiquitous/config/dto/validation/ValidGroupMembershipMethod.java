/*
 * Class-level constraint run by GroupMembershipMethodValidator on the complete annotated object.
 */
package com.zenmetor.ubiquitous.config.dto.validation;

import com.zenmetor.ubiquitous.validation.GroupMembershipMethodValidator;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Only types may carry it, so the validator sees all fields of the object together and can compare
 * the groups listed in them.
 */
@Target({ ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = GroupMembershipMethodValidator.class)
public @interface ValidGroupMembershipMethod {
    String message() default "A group cannot be both a challenge group and a bypass group";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
