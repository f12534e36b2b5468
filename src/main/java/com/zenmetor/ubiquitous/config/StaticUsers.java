/*
 * User source backed by a fixed list of usernames read from the users/user elements, contributing
 * no directory factors.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlElements;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Collections;
import java.util.List;
import java.util.Set;

@XmlRootElement(name = "staticUsers")
@XmlAccessorType(XmlAccessType.NONE)
public class StaticUsers implements UserSource {
    @XmlElementWrapper(name = "users")
	@XmlElements({@XmlElement(name = "user", type = String.class)})
    private final List<String> users;

	/**
	 * JAXB constructor; users stays null until JAXB fills it from the users wrapper element.
	 */
	private StaticUsers() {
		this.users = null;
	}


    public StaticUsers(List<String> users) {
        // List.copyOf makes an unmodifiable copy and rejects a null list or null elements.
        this.users = List.copyOf(users);
    }

    public List<String> getUsernames() {
        return Collections.unmodifiableList(users);
    }

	@Override
	public Set<Directory> getFactors() {
		// Always empty, since a fixed list of names depends on no directory.
		return Collections.emptySet();
	}
}
