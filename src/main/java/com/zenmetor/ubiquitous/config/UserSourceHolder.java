/*
 * JAXB wrapper for one UserSource. The element name, allUsers, staticUsers or groupMembership,
 * decides which implementation is created when reading or chosen when writing.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElements;

final class UserSourceHolder {

	@XmlElements({
		@XmlElement(name = "allUsers", type = AllUsers.class),
		@XmlElement(name = "staticUsers", type = StaticUsers.class),
		@XmlElement(name = "groupMembership", type = GroupMembership.class),
	})
	private final UserSource userSource;

	/**
	 * Constructor for JAXB; the user source stays null until unmarshalling sets it.
	 */
	@SuppressWarnings("unused")
	private UserSourceHolder() {
		this(null);
	}

	public UserSourceHolder(UserSource userSource) {
		this.userSource = userSource;
	}

	public UserSource getUserSource() {
		return userSource;
	}

}
