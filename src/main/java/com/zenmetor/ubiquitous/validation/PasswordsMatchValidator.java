package com.zenmetor.ubiquitous.validation;

import com.zenmetor.ubiquitous.config.dto.validation.PasswordsMatch;
import com.zenmetor.ubiquitous.settings.PasswordChange;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.util.Objects;

public class PasswordsMatchValidator implements ConstraintValidator<PasswordsMatch, PasswordChange> {

    @Override
    public boolean isValid(PasswordChange value, ConstraintValidatorContext context) {
        if (Objects.equals(value.password, value.passwordConfirmation)) {
            return true;
        }
        context.disableDefaultConstraintViolation();
        context.buildConstraintViolationWithTemplate(context.getDefaultConstraintMessageTemplate())
            .addPropertyNode("passwordConfirmation")
            .addConstraintViolation();
        return false;
    }
}
