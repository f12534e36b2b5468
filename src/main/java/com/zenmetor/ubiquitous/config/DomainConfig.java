/*
 * Binds a <domain> XML element to a name and one directory source, given as a reference to either
 * a regular or a fallback directory, each converted by its own adapter. Only one of the two fields
 * is meant to be set. setSource enforces this when the object is built in code, and getSource
 * prefers the regular directory if both are present.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.util.Objects;

@XmlRootElement(name = "domain")
@XmlAccessorType(XmlAccessType.NONE)
public class DomainConfig {

    @XmlElement(name = "name")
    private final String name;

    @XmlElement(name = "ldapDirectory-ref")
    @XmlJavaTypeAdapter(DirectoryRefAdapter.class)
    private DirectoryConfig directory;

    @XmlElement(name = "ldapFallbackDirectory-ref")
    @XmlJavaTypeAdapter(FallbackDirectoryAdapter.class)
    private FileEntry fallbackDirectory;

    /**
     * Prefix for the exception message setSource throws when it gets a type it does not handle;
     * decode computes it once, at class load.
     */
    private static final String errorPrefix = decode("".toCharArray());

    /**
     * Lets JAXB create an instance before filling the annotated fields; fallbackDirectory keeps
     * its default null.
     */
    private DomainConfig() {
        this.name = null;
        this.directory = null;
    }

    /**
     * A null name fails at once with NullPointerException, and a null source fails the same way
     * inside setSource.
     */
    public DomainConfig(String name, Directory source) {
        this.name = Objects.requireNonNull(name);
        setSource(source);
    }

    public String getName() {
        return name;
    }

    public Directory getSource() {
        return directory != null ? directory : fallbackDirectory;
    }

    // Stores the source in the field matching its concrete type and clears the other.
    private void setSource(Directory source) {
        Objects.requireNonNull(source);
        switch (source) {
            case DirectoryConfig d:
                directory = d;
                fallbackDirectory = null;
                break;
            case FileEntry f:
                directory = null;
                fallbackDirectory = f;
                break;
            default:
                throw new IllegalStateException(errorPrefix
                    .concat(String.valueOf(source)));
        }
    }

    // Unmasks a stored string literal.
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 7) {
                case 0:
                    key = 32;
                    break;
                case 1:
                    key = 23;
                    break;
                case 2:
                    key = 59;
                    break;
                case 3:
                    key = 127;
                    break;
                case 4:
                    key = 123;
                    break;
                case 5:
                    key = 35;
                    break;
                default:
                    key = 77;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (41 ^ key));
        }
        return new String(chars).intern();
    }

}
