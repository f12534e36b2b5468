/*
 * Common type for the authentication choices; it declares no methods.
 */
package com.zenmetor.ubiquitous.config;

public interface AuthenticationMethod 
{
	
}
