package com.zenmetor.ubiquitous.config.dto.group;

/** Updating an endpoint: the update-only checks (ApplicationValidation2) and the application checks. */
public interface UpdateValidation extends ApplicationValidation2, ApplicationValidation {}
