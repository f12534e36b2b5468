package com.zenmetor.ubiquitous.validation;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorFactory;
import jakarta.validation.ConstraintViolation;
import jakarta.validation.Validation;
import jakarta.validation.Validator;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Validates the way the admin resources do through ValidatorRunner (which holds a hidden table and cannot load):
 * registered validator instances stand in for their classes, other validators come from Hibernate Validator, each
 * argument is one group or a Set of groups, and the first step with violations ends the run.
 */
public final class FormValidator {
    private final Validator validator;

    public FormValidator(ConstraintValidator<?, ?>... registered) {
        final Map<Class<?>, ConstraintValidator<?, ?>> instances = Arrays.stream(registered)
            .collect(Collectors.toMap(ConstraintValidator::getClass, Function.identity()));
        final ConstraintValidatorFactory defaults = Validation.buildDefaultValidatorFactory().getConstraintValidatorFactory();
        this.validator = Validation.byDefaultProvider().configure()
            .constraintValidatorFactory(new ConstraintValidatorFactory() {
                @Override
                @SuppressWarnings("unchecked")
                public <T extends ConstraintValidator<?, ?>> T getInstance(Class<T> key) {
                    return instances.containsKey(key) ? (T) instances.get(key) : defaults.getInstance(key);
                }

                @Override
                public void releaseInstance(ConstraintValidator<?, ?> instance) {
                }
            })
            .buildValidatorFactory().getValidator();
    }

    public <T> Set<ConstraintViolation<T>> validate(T object, Object... steps) {
        for (final Object step : steps) {
            final Class<?>[] groups = step instanceof Set<?> set ? set.toArray(new Class<?>[0]) : new Class<?>[] { (Class<?>) step };
            final Set<ConstraintViolation<T>> violations = validator.validate(object, groups);
            if (!violations.isEmpty()) {
                return violations;
            }
        }
        return Set.of();
    }

    /** The property paths of the violations, e.g. "connection.port". */
    public static Set<String> paths(Set<? extends ConstraintViolation<?>> violations) {
        return violations.stream().map(violation -> violation.getPropertyPath().toString()).collect(Collectors.toSet());
    }
}
