/*
 * Names the RADIUS directory used for authentication, kept in one of two fields picked by its
 * concrete type: a single server or a primary-and-fallback pair. The constructor routes through
 * setDirectory, getDirectory returns whichever field is set, and getFactors expands it into the
 * directories it covers.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.util.Objects;
import java.util.Set;

@XmlRootElement(name = "radius")
@XmlAccessorType(XmlAccessType.NONE)
public class RadiusAuthenticationSource implements AuthenticationSource {

    @XmlJavaTypeAdapter(EndpointTargetAdapter.class)
    @XmlElement(name = "radiusDirectory-ref")
    private EndpointTarget directoryRef;

    @XmlJavaTypeAdapter(DirectoryAdapter.class)
    @XmlElement(name = "radiusFallbackDirectory-ref")
    private ActiveDirectoryConfiguration fallbackDirectoryRef;

    private RadiusAuthenticationSource() {
    	this.directoryRef = null;
    }

    public RadiusAuthenticationSource(Directory directory) {
    	this.setDirectory(directory);
	}

    public Directory getDirectory() {
        // The single-server field is checked first; if both are null, null is returned and
        // getFactors then throws NullPointerException.
        return (directoryRef != null) ? directoryRef : fallbackDirectoryRef;
    }

    private void setDirectory(Directory directory) {
        Objects.requireNonNull(directory);
        // Each case sets one field and clears the other, so after this call exactly one of them is
        // non-null.
        switch (directory) {
            case EndpointTarget t -> {
                this.directoryRef = t;
                this.fallbackDirectoryRef = null;
            }
            case ActiveDirectoryConfiguration adc -> {
                this.directoryRef = null;
                this.fallbackDirectoryRef = adc;
            }
            // Any other Directory subtype is rejected here.
            default -> throw new IllegalStateException("".concat(String.valueOf(directory)));
        }
    }

    @Override
    public Set<Directory> getFactors() {
        return getDirectory().getChildren();
    }
}
