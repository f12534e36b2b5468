package com.zenmetor.ubiquitous.auth;

public interface AuthenticationStepFactory<T extends AuthenticationStep> {

    T create(AuthContext context, String username);

}
