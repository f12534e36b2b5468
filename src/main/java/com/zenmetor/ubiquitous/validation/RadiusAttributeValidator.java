package com.zenmetor.ubiquitous.validation;

import com.zenmetor.ubiquitous.config.dto.validation.RadiusAttributeValid;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import org.aaa4j.radius.core.dictionary.Dictionaries;
import org.aaa4j.radius.core.dictionary.Dictionary;
import org.aaa4j.radius.core.dictionary.dictionaries.StandardDictionary;
import org.aaa4j.radius.dictionaries.freeradius.FreeRadiusDictionary;

/**
 * A RADIUS attribute name that the dictionary used by the RADIUS front end and authenticators knows. Null passes.
 */
public class RadiusAttributeValidator implements ConstraintValidator<RadiusAttributeValid, String> {
    private static final Dictionary dictionary = Dictionaries.of(new StandardDictionary(), new FreeRadiusDictionary());

    @Override
    public boolean isValid(String value, ConstraintValidatorContext context) {
        return value == null || dictionary.getAttributeDefinition(value) != null;
    }
}
