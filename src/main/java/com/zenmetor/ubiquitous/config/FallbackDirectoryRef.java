/*
 * Holds an idref attribute that JAXB resolves to the FileEntry carrying the matching XML ID.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlIDREF;

class FallbackDirectoryRef {

    @XmlIDREF
    @XmlAttribute(name = "idref")
    FileEntry fallbackDirectory;

    private FallbackDirectoryRef() {
        this(null);
    }

    FallbackDirectoryRef(final FileEntry ref) {
        this.fallbackDirectory = ref;
    }

}
