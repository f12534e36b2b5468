/*
 * An AuthenticationMode with no fields or methods of its own.
 */
package com.zenmetor.ubiquitous.config;

public class IframeMode implements AuthenticationMode
{
	
}
