package com.zenmetor.ubiquitous.config;

public class DefaultImpl implements AuthenticationMode
{
	
}
