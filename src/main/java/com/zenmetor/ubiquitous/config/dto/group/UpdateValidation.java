package com.zenmetor.ubiquitous.config.dto.group;

/** Updating an endpoint: the update-only checks (UpdateOnlyValidation) and the application checks. */
public interface UpdateValidation extends UpdateOnlyValidation, ApplicationValidation {}
