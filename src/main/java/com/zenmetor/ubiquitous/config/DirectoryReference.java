/*
 * Points to an ActiveDirectoryConfiguration by its XML ID through the idref attribute, so JAXB
 * resolves the link to that object.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlIDREF;

class DirectoryReference {
    @XmlIDREF
    @XmlAttribute(name = "idref")
    ActiveDirectoryConfiguration directory;

    private DirectoryReference() {
		this(null);
	}


    DirectoryReference(ActiveDirectoryConfiguration directory) {
        this.directory = directory;
    }
}
