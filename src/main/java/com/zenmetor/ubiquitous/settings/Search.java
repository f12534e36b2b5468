/*
 * Converts between the form and SearchConfig; fromConfiguration copies the fields as stored, while
 * both conversions to SearchConfig fill a blank username attribute from the directory variant.
 */
package com.zenmetor.ubiquitous.settings;

import com.zenmetor.ubiquitous.config.Credentials;
import com.zenmetor.ubiquitous.config.SearchConfig;
import com.zenmetor.ubiquitous.config.VariantType;
import com.zenmetor.ubiquitous.config.dto.group.ConnectionGroup;
import com.zenmetor.ubiquitous.config.dto.group.DirectoryGroup;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

/**
 * The user search of an LDAP directory: how to bind, where to search and which attribute holds the username.
 */
public class Search implements Configurable {

    @NotNull(message = "Bind is required", groups = { DirectoryGroup.class, ConnectionGroup.class })
    @Valid
    public BindMode bind;

    /**
     * Must contain a non-whitespace character, and is checked only in the directory and connection
     * groups.
     */
    @NotBlank(message = "Base DN is required", groups = { DirectoryGroup.class, ConnectionGroup.class })
    public String baseDn;

    /** When left out, the attribute usual for the directory variant is used. */
    public String usernameAttribute;

    public String filter;

    /**
     * Copies the stored values without defaulting, so the form shows what was saved.
     */
    public static Search fromConfiguration(SearchConfig config) {
        Search search = new Search();
        search.bind = BindMode.fromConfiguration(config.getBind());
        search.baseDn = config.getBaseDn();
        search.usernameAttribute = config.getUsernameAttribute();
        search.filter = config.getFilter();
        return search;
    }

    public SearchConfig toNewConfiguration(LdapDirectory.Variant variant) {
        return new SearchConfig(bind.toNewConfiguration(), baseDn, usernameAttributeFor(variant), filter);
    }

    public SearchConfig toExistingConfiguration(SearchConfig old, VariantType variant) {
        // a bind that changes to credentials has no stored password to keep
        var oldBind = old.getBind();
        // Any other case, such as credentials kept as credentials, lets the new bind build on the
        // old one through toExistingConfiguration.
        var newBind = bind instanceof CredentialsBind && !(oldBind instanceof Credentials)
                ? bind.toNewConfiguration()
                : bind.toExistingConfiguration(oldBind);
        // The variant is matched by constant name; valueOf throws IllegalArgumentException if
        // VariantType has a name that Variant lacks.
        return new SearchConfig(newBind, baseDn, usernameAttributeFor(LdapDirectory.Variant.valueOf(variant.name())), filter);
    }

    private String usernameAttributeFor(LdapDirectory.Variant variant) {
        // A null, empty or blank value falls back, with MSAD giving "sAMAccountName" and every
        // other variant giving "uid", while " cn " is returned untrimmed.
        if (usernameAttribute != null && !usernameAttribute.isBlank()) {
            return usernameAttribute;
        }
        return variant == LdapDirectory.Variant.MSAD ? "sAMAccountName" : "uid";
    }
}
