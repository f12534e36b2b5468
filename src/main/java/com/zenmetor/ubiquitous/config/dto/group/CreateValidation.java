package com.zenmetor.ubiquitous.config.dto.group;

/** Creating an endpoint: the create-only checks (CreateOnlyValidation) and the application checks. */
public interface CreateValidation extends CreateOnlyValidation, ApplicationValidation {}
