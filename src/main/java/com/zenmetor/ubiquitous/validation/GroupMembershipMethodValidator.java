package com.zenmetor.ubiquitous.validation;

import com.zenmetor.ubiquitous.config.dto.validation.ValidGroupMembershipMethod;
import com.zenmetor.ubiquitous.settings.GroupMembershipMethod;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

/**
 * A group may be a challenge group or a bypass group, not both: the group policy compares names without regard to
 * case and lets the bypass win, so such a challenge group would never challenge.
 */
public class GroupMembershipMethodValidator implements ConstraintValidator<ValidGroupMembershipMethod, GroupMembershipMethod> {

    @Override
    public boolean isValid(GroupMembershipMethod value, ConstraintValidatorContext context) {
        if (value.challengeGroups == null || value.bypassGroups == null) {
            return true;
        }
        boolean overlap = value.challengeGroups.stream()
            .anyMatch(challenge -> challenge != null && value.bypassGroups.stream().anyMatch(challenge::equalsIgnoreCase));
        if (!overlap) {
            return true;
        }
        context.disableDefaultConstraintViolation();
        for (String property : new String[] { "challengeGroups", "bypassGroups" }) {
            context.buildConstraintViolationWithTemplate(context.getDefaultConstraintMessageTemplate())
                .addPropertyNode(property)
                .addConstraintViolation();
        }
        return false;
    }
}
