package com.zenmetor.ubiquitous.auth;

public interface AuthenticationStepFactory<T extends AuthenticationStep> {

    T create(AuthContext context, String input);

    /**
     * The same factor written after the password, as "password,factor". On a match the password part
     * becomes the context's state, which the authenticators then check as the first factor.
     */
    static <T extends AuthenticationStep> AuthenticationStepFactory<T> afterPassword(AuthenticationStepFactory<T> factor) {
        return (context, input) -> {
            final int separator = input.lastIndexOf(',');
            if (separator < 0) {
                return null;
            }
            final T step = factor.create(context, input.substring(separator + 1));
            if (step != null) {
                context.setState(input.substring(0, separator));
            }
            return step;
        };
    }

}
