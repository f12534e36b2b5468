/*
 * Accepts a time zone string only when it exactly matches the ID of one of the zones ZoneClock
 * reports as available.
 */
package com.zenmetor.ubiquitous.validation;

import com.zenmetor.ubiquitous.config.dto.validation.ValidTimeZone;
import com.zenmetor.ubiquitous.appliance.ZoneClock;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

public class TimeZoneValidator implements ConstraintValidator<ValidTimeZone, String> {

    private final ZoneClock timeService;

    public TimeZoneValidator (ZoneClock timeService) {
        this.timeService = timeService;
    }

    @Override
    public boolean isValid(String value, ConstraintValidatorContext context) {
        // Case-sensitive String.equals on each ID; a null value never matches, so it is rejected.
        return timeService.getAvailableZones().stream().anyMatch(zoneId -> zoneId.getID().equals(value));
    }
}
