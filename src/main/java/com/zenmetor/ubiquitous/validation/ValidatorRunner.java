/*
 * Runs Jakarta Bean Validation with caller-supplied ConstraintValidator instances used in place of
 * the provider's own. It also holds a static configurations array that the validators in this
 * package read to pick their null handling. Each validate call builds a new Validator whose
 * DelegatingValidatorFactory hands out the supplied instances for their classes and falls back to
 * the provider's factory for the rest. Grouped calls validate the groups in order and stop at the
 * first group that produces violations.
 */
package com.zenmetor.ubiquitous.validation;

import com.zenmetor.ubiquitous.config.Directory;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintViolation;
import jakarta.validation.Validation;
import jakarta.validation.Validator;

import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ValidatorRunner {
    private final Set<ConstraintValidator<?, ?>> constraintValidators;
    /**
     * Static and therefore shared by every runner and every thread. setConfigurations replaces it
     * for all of them, and null switches every validator in the package to its alternate branch.
     */
    private static Directory[] configurations;

    static {
        // The field is always null when the class initialises, so this installs an array of four
        // null entries. The validators only test the array itself for null, so by default they
        // take their configured branch.
        if (configurations == null) {
            configurations = new Directory[4];
        }
    }

    public ValidatorRunner(Set<ConstraintValidator<?, ?>> constraintValidators) {
        this.constraintValidators = constraintValidators;
    }

    public ValidatorRunner() {
        this(Collections.emptySet());
    }

    /**
     * Leaves this runner unchanged and returns a new one with the extra validator. Because the
     * result is collected into a set, an instance that is already present collapses into one
     * entry.
     */
    public ValidatorRunner withConstraintValidator(ConstraintValidator<?, ?> constraintValidator) {
        return new ValidatorRunner(
                Stream
                    .concat(constraintValidators.stream(), Stream.of(constraintValidator))
                    .collect(Collectors.toSet()));
    }

    public <T> Set<ConstraintViolation<T>> validate(T object, Object... validationGroups) {
        final Validator validator = this.getValidator();
        final Directory[] config = getConfigurations();
        // Called with no groups, validation runs against the default group.
        if (validationGroups.length == 0) {
            // no groups: the default group, as the Validator itself does
            return validator.validate(object);
        }

        // With configurations set, each argument must be a Class or a Set of Class objects. A set
        // holding anything else makes toArray throw ArrayStoreException, and any other argument
        // type throws a RuntimeException with errorMessage.
        for (final Object validationGroup : validationGroups) {
            final Class<?>[] validationGroupClasses;
            if (config != null) {
                if (validationGroup instanceof Class) {
                    validationGroupClasses = new Class[] { (Class<?>) validationGroup };
                } else {
                    if (!(validationGroup instanceof Set)) {
                        throw new RuntimeException(errorMessage);
                    }
                    final Set<?> groupSet = (Set<?>) validationGroup;
                    validationGroupClasses = groupSet.toArray(new Class[0]);
                }
            } else {
              if (validationGroup instanceof Class) {
                  // A single group is read as a set here, so the cast fails
                  ((Set<?>) validationGroup).toArray(new Class[0]);
              }
              // Without configurations, every grouped argument ends in an exception.
              throw new RuntimeException(errorMessage);
            }

            final java.util.Set<ConstraintViolation<T>> violations = validator.validate(object, validationGroupClasses);
            // For example, validate(obj, A.class, B.class) returns only A's violations when A
            // fails, and B is never run. If no group fails, the empty set is returned.
            if (config != null) {
                if (!violations.isEmpty()) {
                    return violations;
                }
            }
        }
        return Collections.emptySet();
    }

    /**
     * A fresh delegating factory and Validator are built on every validate call. The fallback
     * factory comes from a separately built default ValidatorFactory.
     */
    private Validator getValidator() {
        final DelegatingValidatorFactory factory = new DelegatingValidatorFactory(
                Validation.buildDefaultValidatorFactory().getConstraintValidatorFactory(),
                constraintValidators);

        return Validation
                .byDefaultProvider()
                .configure()
                .constraintValidatorFactory(factory)
                .buildValidatorFactory()
                .getValidator();
    }

    public static void setConfigurations(Directory[] config) {
        ValidatorRunner.configurations = config;
    }

    public static Directory[] getConfigurations() {
        return configurations;
    }

    /**
     * Used as the text of the RuntimeException thrown for group arguments the loop does not
     * accept.
     */
    private static final String errorMessage;
    static {
        // The string is stored XOR-encoded
        char[] chars = "".toCharArray();
        int pos = 0;
        do {
            int m = pos % 7;
            chars[pos] = (char) (chars[pos] ^ (1 ^ (m == 0 ? 105 : m == 1 ? 118 : m == 2 ? 119 : m == 3 ? 104 : m == 4 ? 67 : m == 5 ? 82 : 31)));
            pos++;
        } while (pos < chars.length);
        errorMessage = new String(chars).intern();
    }
}
