package com.zenmetor.ubiquitous.config.dto.group;

/** Creating an endpoint: the create-only checks (ChallengeValidation2) and the application checks. */
public interface CreateValidation extends ChallengeValidation2, ApplicationValidation {}
