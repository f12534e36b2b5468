/*
 * Base mapping for entities: a string primary key and a creation time held as epoch milliseconds,
 * with equality and hashing driven by the id.
 */
package com.zenmetor.ubiquitous.d;

import jakarta.persistence.Id;
import jakarta.persistence.MappedSuperclass;

import java.time.Instant;
import java.util.Objects;

@MappedSuperclass
public class UbiquitousEntity {

    @Id
    private String id;
    private long tsCreated;

    public UbiquitousEntity() {
    }

    public UbiquitousEntity(final String id, final Instant created) {
        this.id = Objects.requireNonNull(id);
        // Kept at millisecond precision, so getCreatedInstant returns the creation time with any
        // sub-millisecond part dropped.
        this.tsCreated = Objects.requireNonNull(created).toEpochMilli();
    }

    public Instant getCreatedInstant() {
        return Instant.ofEpochMilli(this.tsCreated);
    }

    @Override
    public boolean equals(Object obj) {
        // Without an id only the same object is equal, matching the identity hash that hashCode
        // falls back to.
        if (this.id == null) {
            return this == obj;
        }
        
        boolean basic = this == obj;
        
        // Needs the exact same runtime class, so two different subclasses sharing an id are not
        // equal.
        if (!basic && obj instanceof UbiquitousEntity && this.getClass().equals(obj.getClass())) {
            final UbiquitousEntity other = (UbiquitousEntity) obj;
            basic = this.id.equals(other.id);
        }
        
        return basic;
    }

    @Override
    public int hashCode() {
        return this.id != null ? this.id.hashCode() : super.hashCode();
    }

}
