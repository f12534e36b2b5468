/*
 * Holds an idref attribute that JAXB resolves to the CustomFactor carrying the matching XML ID;
 * the private constructor serves JAXB.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlIDREF;

class SwitchingDirectoryRef {

    @XmlIDREF
    @XmlAttribute(name = "idref")
    CustomFactor switchingDirectory;

    private SwitchingDirectoryRef() {
        this(null);
    }

    SwitchingDirectoryRef(final CustomFactor ref) {
        this.switchingDirectory = ref;
    }

}
