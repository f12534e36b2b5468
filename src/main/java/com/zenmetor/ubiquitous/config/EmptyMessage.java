package com.zenmetor.ubiquitous.config;

/**
 * Authentication mode that carries no message.
 */
public class EmptyMessage implements AuthenticationMode {

}
