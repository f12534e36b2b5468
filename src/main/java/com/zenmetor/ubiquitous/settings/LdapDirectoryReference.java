/*
 * A lightweight pointer to a directory entry that holds only its id and display name, and always
 * serializes both. It can be built empty, by Jackson through the annotated constructor, or from a
 * DirectoryConfig.
 */
package com.zenmetor.ubiquitous.settings;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenmetor.ubiquitous.config.DirectoryConfig;

@JsonInclude(JsonInclude.Include.ALWAYS)
public class LdapDirectoryReference implements Configurable {
    public String id;
    public String name;

    public LdapDirectoryReference() {}

    /**
     * Jackson binds the JSON properties "id" and "name" to these arguments; a property missing
     * from the JSON arrives as null.
     */
    @JsonCreator
    public LdapDirectoryReference(@JsonProperty("id") String id, @JsonProperty("name") String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Copies only the id and name, so the result stays a reference and carries no connection
     * details.
     */
    public static LdapDirectoryReference fromConfiguration(DirectoryConfig directoryConfig) {
        LdapDirectoryReference ldapDirectoryReference = new LdapDirectoryReference();
        ldapDirectoryReference.id = directoryConfig.getId();
        ldapDirectoryReference.name = directoryConfig.getName();
        return ldapDirectoryReference;
    }
}
