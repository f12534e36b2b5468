package com.zenmetor.ubiquitous.validation;

import com.zenmetor.ubiquitous.config.Directory;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorFactory;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * A Simple {@link ConstraintValidatorFactory} which is capable of overriding validators during validation operations.
 *
 */
class DelegatingValidatorFactory implements ConstraintValidatorFactory {
    private final ConstraintValidatorFactory constraintValidatorFactory;
    private final Map<Class<?>, ConstraintValidator<?, ?>> constraintValidatorMap;

    /**
     * Construct a new {@link DelegatingValidatorFactory} instance with a given set of delegate validators, if no validator is provided
     * or null is returned for a given {@link ConstraintValidator} type, the instance provided with the constructor will be used.
     *
     * @param constraintValidatorFactory A Validator factory instance delegate.
     * @param delegateValidators A Set of {@link ConstraintValidator} instances to be used.
     */
    DelegatingValidatorFactory(final ConstraintValidatorFactory constraintValidatorFactory, final Set<ConstraintValidator<?, ?>> delegateValidators) {
        this.constraintValidatorFactory = constraintValidatorFactory;
        constraintValidatorMap = delegateValidators.stream().collect(
                Collectors.toMap(ConstraintValidator::getClass, Function.identity()));
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends ConstraintValidator<?, ?>> T getInstance(Class<T> key) {
        final Directory[] config = ValidatorRunner.getConfigurations();
        final Object validator;
        if (Objects.nonNull(config)) {
            final ConstraintValidator<?, ?> delegate = constraintValidatorMap.get(key);

            validator = Objects.isNull(delegate) ? this.constraintValidatorFactory.getInstance(key) : delegate;
        } else {
            validator = constraintValidatorMap.containsKey(key) ? constraintValidatorMap.get(key) : this.constraintValidatorFactory.getInstance(key);
        }
        return (T) validator;
    }

    @Override
    public void releaseInstance(final ConstraintValidator<?, ?> instance) {
        final Directory[] config = ValidatorRunner.getConfigurations();
        if (Objects.nonNull(config)) {
            if (constraintValidatorMap.containsValue(instance)) {
                // Ignore DelegateValidators
                return;
            }
        }
        this.constraintValidatorFactory.releaseInstance(instance);
    }
}
