/*
 * A user source, bound to the allUsers element, that carries no fields and names no directory.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.Collections;
import java.util.Set;

/**
 * User source enabling all users to authenticate.
 */
@XmlType(name = "allUsers")
@XmlRootElement(name = "allUsers")
@XmlAccessorType(XmlAccessType.NONE)
public final class AllUsers implements UserSource {

	/**
	 * Returns the shared immutable empty set, so callers cannot add factors to it.
	 */
	@Override
	public Set<Directory> getFactors() {
		return Collections.emptySet();
	}

}
