package com.zenmetor.ubiquitous.auth;

/**
 * Asks for the push explicitly: "push" alone or after the password.
 */
final class PushProvider {

    static final AuthenticationStepFactory<AccessDecision> PRIMARY =
            (context, input) -> "push".equalsIgnoreCase(input) ? new AccessDecision() : null;
    static final AuthenticationStepFactory<AccessDecision> SECONDARY = AuthenticationStepFactory.afterPassword(PRIMARY);
    static final AuthenticationStepFactory<AccessDecision> FACTORY = PRIMARY;

    private PushProvider() {
    }

}
