/*
 * Binds a <groupAttribute> element to an attribute name and a list of group names read from a
 * <groups> wrapper.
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
import java.util.Objects;

@XmlRootElement(name = "groupAttribute")
@XmlAccessorType(XmlAccessType.NONE)
public class GroupAttribute {

    @XmlElement(name = "attribute")
    private final String attribute;

    @XmlElementWrapper(name = "groups")
    @XmlElements({
        @XmlElement(name = "group", type = String.class)
    })
    private final List<String> groups;

    /**
     * Used by JAXB. Until the XML fills groups, getGroups would throw, because unmodifiableList
     * rejects null.
     */
    private GroupAttribute() {
        this.attribute = null;
        this.groups = null;
    }

    /**
     * Both arguments must be non-null. List.copyOf also rejects null elements and separates the
     * stored list from the caller's list.
     */
    public GroupAttribute(final String attribute, final List<String> groups) {
        this.attribute = Objects.requireNonNull(attribute);
        this.groups = List.copyOf(Objects.requireNonNull(groups));
    }

    public String getAttribute() {
        return attribute;
    }

    public List<String> getGroups() {
        return Collections.unmodifiableList(groups);
    }

}
