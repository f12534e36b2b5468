package com.zenmetor.ubiquitous.config;

/**
 * Kind of LDAP server a directory talks to; names and order match the admin form's variant.
 */
public enum VariantType {
	GENERIC,
	MSAD
}
