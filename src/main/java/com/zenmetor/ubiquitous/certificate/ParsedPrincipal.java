/*
 * Holds the result of splitting a user name. The domain may be absent and is exposed as an
 * Optional, while the name is required.
 */
package com.zenmetor.ubiquitous.certificate;

import java.util.Objects;
import java.util.Optional;

public final class ParsedPrincipal {

    private final String domain, name;

    /**
     * Package-private, so only code in this package creates instances.
     */
    ParsedPrincipal(final String domain, final String name) {
        this.domain = domain;
        this.name = Objects.requireNonNull(name);
    }

    public Optional<String> getDomain() {
        return Optional.ofNullable(domain);
    }

    public String getName() {
        return name;
    }

}
