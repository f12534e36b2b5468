/*
 * Holds the name and value of a fixed session attribute, built directly with with or copied from a
 * SessionAttribute.
 */
package com.zenmetor.ubiquitous.settings;

import com.zenmetor.ubiquitous.config.SessionAttribute;
import com.zenmetor.ubiquitous.config.dto.validation.RadiusAttributeValid;
import com.zenmetor.ubiquitous.config.dto.group.ApplicationValidation;
import com.zenmetor.ubiquitous.config.dto.group.ChallengeValidation;

import jakarta.validation.constraints.NotNull;

public class StaticAttribute {
    @RadiusAttributeValid(message = "Static attribute name is invalid", groups = { ChallengeValidation.class, ApplicationValidation.class })
    public String name;

    /**
     * Only null is rejected; an empty value passes, and both checks apply only under the two
     * validation groups.
     */
    @NotNull(message = "Static attribute value is required", groups = { ChallengeValidation.class, ApplicationValidation.class })
    public String value;

    public static StaticAttribute with(String name, String value) {
        StaticAttribute attribute = new StaticAttribute();

        attribute.name = name;
        attribute.value = value;

        return attribute;
    }

    /**
     * Copies the name and value as given, with no validation at this point.
     */
    public static StaticAttribute fromConfiguration(SessionAttribute attribute) {
        return with(attribute.getName(), attribute.getValue());
    }
}
