/*
 * Holds one authentication mode for JAXB, which picks the class to create from the XML element
 * name: direct, iframe, challenge or challengeInteractive.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElements;

class AuthenticationModeWrapper {
    @XmlElements({@XmlElement(name = "direct", type = EmptyMessage.class), @XmlElement(name = "iframe", type = IframeMode.class),
            @XmlElement(name = "challenge", type = SimpleMessage.class), @XmlElement(name = "challengeInteractive", type = DetailedMessage.class)})
    final AuthenticationMode authenticationMode;

    /**
     * JAXB needs this constructor; it leaves the mode null until unmarshalling sets it from the
     * element present.
     */
    private AuthenticationModeWrapper() {
        this(null);
    }


    public AuthenticationModeWrapper(AuthenticationMode authenticationMode) {
        this.authenticationMode = authenticationMode;
    }

}
