package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;

@XmlRootElement(name = "ldap")
@XmlAccessorType(XmlAccessType.NONE)
public class LdapAuthenticationSource implements AuthenticationSource {

    @XmlElement(name = "ldapDirectory-ref")
    @XmlJavaTypeAdapter(DirectoryRefAdapter.class)
    private DirectoryConfig directory;

    @XmlElement(name = "ldapFallbackDirectory-ref")
    @XmlJavaTypeAdapter(FallbackDirectoryAdapter.class)
    private FileEntry fallbackDirectory;

    @XmlElement(name = "ldapSwitchingDirectory-ref")
    @XmlJavaTypeAdapter(SwitchingDirectoryAdapter.class)
    private CustomFactor switchingDirectory;

    @XmlElement(name = "groupAttribute")
    private final GroupAttribute groupAttribute;

    private static final String errorPrefix = decode("".toCharArray());

    private LdapAuthenticationSource() {
        this.directory = null;
        this.fallbackDirectory = null;
        this.switchingDirectory = null;
        this.groupAttribute = null;
    }

    /**
     * Creates the configuration from a directory source and an optional group attribute.
     *
     * @param source the directory used as the source; must not be null.
     * @param groupAttribute optional group attribute configuration.
     * @throws IllegalStateException if the source is not a supported directory type.
     */
    public LdapAuthenticationSource(Directory source,
                             GroupAttribute groupAttribute) {
        setSource(source);
        this.groupAttribute = groupAttribute;
    }

    public Optional<GroupAttribute> getGroupAttribute() {
        return Optional.ofNullable(groupAttribute);
    }

    /**
     * @return whichever directory reference is set, or null if none is.
     */
    public Directory getSource() {
        return directory != null ? directory :
            fallbackDirectory != null ? fallbackDirectory :
            switchingDirectory;
    }

    /**
     * Stores the source in the field matching its concrete type and clears the others.
     *
     * @throws IllegalStateException if the source is not a supported directory type.
     */
    private void setSource(Directory source) {
        Objects.requireNonNull(source);
        switch (source) {
            case DirectoryConfig d:
                directory = d;
                fallbackDirectory = null;
                switchingDirectory = null;
                break;
            case FileEntry f:
                directory = null;
                fallbackDirectory = f;
                switchingDirectory = null;
                break;
            case CustomFactor s:
                directory = null;
                fallbackDirectory = null;
                switchingDirectory = s;
                break;
            default:
                throw new IllegalStateException(errorPrefix
                    .concat(String.valueOf(source)));
        }
    }

    @Override
    public Set<Directory> getFactors() {
        return getSource().getChildren();
    }

    // Unmasks a stored string literal.
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 7) {
                case 0:
                    key = 74;
                    break;
                case 1:
                    key = 116;
                    break;
                case 2:
                    key = 121;
                    break;
                case 3:
                    key = 56;
                    break;
                case 4:
                    key = 10;
                    break;
                case 5:
                    key = 55;
                    break;
                default:
                    key = 123;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (107 ^ key));
        }
        return new String(chars).intern();
    }

}
