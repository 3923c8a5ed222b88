/*
 * Immutable record of one requested port mapping, whose constructor turns a lifetime in seconds
 * into an absolute expiration time taken from the clock at construction. isExpired then compares
 * that stored instant with the current time. Equality and hashing use only the protocol and the
 * two ports, so two mappings that differ only in lifetime, description or expiration compare equal
 * and collide in hash-based collections.
 */
package com.bellarex.portmapper.protocol;

import com.bellarex.portmapper.enumeration.ProtocolType;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Objects;

/**
 * Mapping class which stores data about the mapping requested by us
 */
public final class Mapping {

    private final ProtocolType protocolType;
    private final int lifetime;
    private final int privatePort;
    private final int publicPort;
    private final String description;
    private final Date expiration;

    public Mapping(ProtocolType protocolType, int lifetime, int privatePort, int publicPort, String description) {
        this.protocolType = protocolType;
        this.lifetime = lifetime;
        this.privatePort = privatePort;
        this.publicPort = publicPort;
        this.description = description;
        // Integer.MAX_VALUE is the "never expires" case: the expiration is placed at the largest
        // representable date.
        if (lifetime == Integer.MAX_VALUE) {
            expiration = new Date(Long.MAX_VALUE);
        } else if (lifetime == 0) {
            // A zero lifetime expires at once: the expiration is the construction instant, so
            // isExpired turns true once the clock moves past that millisecond.
            expiration = new Date();
        } else {
            // Otherwise the lifetime is added as seconds to now, so a lifetime of 3600 expires one
            // hour after construction, and a negative lifetime yields a time already in the past.
            final Calendar calendar = new GregorianCalendar();
            calendar.setTime(new Date());
            calendar.add(Calendar.SECOND, lifetime);
            expiration = calendar.getTime();
        }
    }

    public ProtocolType getProtocolType() {
        return protocolType;
    }

    public int getLifetime() {
        return lifetime;
    }

    public int getPrivatePort() {
        return privatePort;
    }

    public int getPublicPort() {
        return publicPort;
    }

    public String getDescription() {
        return description;
    }

    public boolean isExpired() {
        // Strict comparison, so during the exact expiration millisecond the mapping still counts
        // as live.
        return expiration.before(new Date());
    }

    @Override
    public String toString() {
        return "Mapping{" +
                "protocolType=" + protocolType +
                ", expiration=" + expiration +
                ", lifetime=" + lifetime +
                ", privatePort=" + privatePort +
                ", publicPort=" + publicPort +
                ", description='" + description + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Mapping mapping = (Mapping) o;
        // Lifetime, description and expiration are left out, which must stay in step with hashCode
        // below.
        return privatePort == mapping.privatePort &&
                publicPort == mapping.publicPort &&
                protocolType == mapping.protocolType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(protocolType, privatePort, publicPort);
    }
}
