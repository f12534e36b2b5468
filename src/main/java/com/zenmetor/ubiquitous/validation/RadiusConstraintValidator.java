package com.zenmetor.ubiquitous.validation;

import com.zenmetor.ubiquitous.config.Endpoint;
import com.zenmetor.ubiquitous.config.RadiusEndpoint;
import com.zenmetor.ubiquitous.config.UbiquitousConfig;
import com.zenmetor.ubiquitous.config.dto.validation.ValidRadiusServerTransports;
import com.zenmetor.ubiquitous.settings.ClientConfiguration;
import com.zenmetor.ubiquitous.settings.Configurable;
import com.zenmetor.ubiquitous.settings.RadiusClientSettings;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * Requests are routed to the first endpoint whose client addresses hold the sender's address, so an endpoint's
 * client addresses must not overlap those of another endpoint that listens the same way: another LDAP endpoint for an
 * LDAP client configuration, another RADIUS endpoint sharing a transport (UDP, TLS) for RADIUS client settings.
 */
public class RadiusConstraintValidator implements ConstraintValidator<ValidRadiusServerTransports, Configurable> {
    private final UbiquitousConfig configuration;
    private final Endpoint existingEndpoint;

    public RadiusConstraintValidator(UbiquitousConfig configuration) {
        this.configuration = Objects.requireNonNull(configuration);
        this.existingEndpoint = null;
    }

    public RadiusConstraintValidator(UbiquitousConfig configuration, Endpoint existingEndpoint) {
        this.configuration = Objects.requireNonNull(configuration);
        this.existingEndpoint = Objects.requireNonNull(existingEndpoint);
    }

    @Override
    public boolean isValid(Configurable value, ConstraintValidatorContext context) {
        final List<String> clients;
        final Stream<List<String>> others;
        if (value instanceof RadiusClientSettings radius) {
            if (radius.transports == null) {
                return true;
            }
            final boolean udp = radius.transports.udp != null;
            final boolean tls = radius.transports.tls != null;
            clients = radius.clients;
            others = configuration.getRadiusEndpoints().stream()
                .filter(this::isOther)
                .map(RadiusEndpoint::getClient)
                .filter(client -> (udp && client.getTransports().getUdp().isPresent())
                    || (tls && client.getTransports().getTls().isPresent()))
                .map(client -> client.getClients());
        } else if (value instanceof ClientConfiguration ldap) {
            clients = ldap.clients;
            others = configuration.getLdapEndpoints().stream()
                .filter(this::isOther)
                .map(endpoint -> endpoint.getClient().getClients());
        } else {
            return true;
        }
        if (clients == null) {
            return true;
        }
        final List<long[]> taken = others.filter(Objects::nonNull).flatMap(List::stream)
            .map(Ipv4AddressValidator::range).filter(Objects::nonNull).toList();
        final boolean overlap = clients.stream().map(Ipv4AddressValidator::range).filter(Objects::nonNull)
            .anyMatch(range -> taken.stream().anyMatch(other -> range[0] <= other[1] && other[0] <= range[1]));
        if (!overlap) {
            return true;
        }
        context.disableDefaultConstraintViolation();
        context.buildConstraintViolationWithTemplate(context.getDefaultConstraintMessageTemplate())
            .addPropertyNode("clients")
            .addConstraintViolation();
        return false;
    }

    private boolean isOther(Endpoint endpoint) {
        return existingEndpoint == null || !endpoint.getId().equals(existingEndpoint.getId());
    }
}
