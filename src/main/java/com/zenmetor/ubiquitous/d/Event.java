/*
 * Persisted event record holding a kind from a fixed enum, stored by constant name, plus one
 * free-text value; id and creation time come from the shared base entity.
 */
package com.zenmetor.ubiquitous.d;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;

import java.time.Instant;

@Entity
public class Event extends UbiquitousEntity {
    
    public enum Type {
        UnpairEnrollment,
        SAMLAuthN,
        SAMLLogout,
        PortEndpointUsed,
        SubmitToken,
        CAML,
        ATTEMPT,
        LOGIN,
        PASSTHROUGH,
        FAILED,
        IP_ADDRESS_BLOCK
    }
    
    /**
     * Stored as the constant's name, so reordering constants keeps existing rows readable but
     * renaming one does not.
     */
    @Enumerated(EnumType.STRING)
    private Type type;
    private String value1;
    
    public Event(final String id, final Instant created) {
        super(id, created);
    }
    
    public Event() {
    }
    
    public Type getType() {
        return this.type;
    }
    
    public void setType(final Type type) {
        this.type = type;
    }

    public String getValue1() {
        return this.value1;
    }
    
    public void setValue1(final String value1) {
        this.value1 = value1;
    }

}
