/*
 * RADIUS server settings (host, port, transport, shared secret and the two Message-Authenticator
 * flags), validated per group and converted to and from an EndpointTarget. Reading from
 * configuration always leaves the secret null. On update, a null secret keeps the stored one. A
 * secret is kept only for a UdpTransport. The transport object converts itself through its own new
 * and existing methods.
 */
package com.zenmetor.ubiquitous.settings;

import com.zenmetor.ubiquitous.config.dto.validation.HostnameValid;
import com.zenmetor.ubiquitous.config.dto.validation.PortValid;
import com.zenmetor.ubiquitous.config.dto.group.ConnectionGroup;
import com.zenmetor.ubiquitous.config.dto.group.DirectoryGroup;
import com.zenmetor.ubiquitous.config.Secret;
import com.zenmetor.ubiquitous.config.ServiceEndpoint;
import com.zenmetor.ubiquitous.config.EndpointTarget;
import com.zenmetor.ubiquitous.config.UbiquitousConfig;
import com.zenmetor.ubiquitous.config.Directory;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.TimeZone;

public class RadiusDirectory extends DirectoryConfiguration {
    @NotBlank(message = "Host is required", groups = { DirectoryGroup.class, ConnectionGroup.class })
    @HostnameValid(message = "Host must be a valid hostname or IPv4 address", groups = { DirectoryGroup.class, ConnectionGroup.class })
    public String host;

    @NotNull(message = "Port must be a valid number", groups = { DirectoryGroup.class, ConnectionGroup.class })
    @PortValid(message = "Port must be a valid number", groups = { DirectoryGroup.class, ConnectionGroup.class })
    public Integer port;

    @Valid
    @NotNull(message = "Transport is required", groups = { DirectoryGroup.class, ConnectionGroup.class })
    public RadiusTransport transport;

    /**
     * Only DirectoryGroup requires a secret. ConnectionGroup validation passes without one, unlike
     * the other required fields.
     */
    @NotNull(message = "Secret is required", groups = DirectoryGroup.class)
    public String secret;

    @NotNull(message = "Send Message-Authenticator is required to be defined", groups = { DirectoryGroup.class, ConnectionGroup.class })
    public Boolean sendMessageAuthenticator;

    @NotNull(message = "Require Message-Authenticator is required to be defined", groups = { DirectoryGroup.class, ConnectionGroup.class })
    public Boolean requireMessageAuthenticator;

    /**
     * Copies the connection fields one to one and converts the transport with now and timeZone.
     */
    public static RadiusDirectory fromConfiguration(EndpointTarget endpointTarget, Instant now, TimeZone timeZone) {
        RadiusDirectory radiusDirectory = new RadiusDirectory();
        radiusDirectory.id = endpointTarget.getId();
        radiusDirectory.name = endpointTarget.getName();
        radiusDirectory.host = endpointTarget.getHost();
        radiusDirectory.port = endpointTarget.getPort();
        radiusDirectory.transport = RadiusTransport.fromConfiguration(endpointTarget.getTransport(), now, timeZone);
        // The stored secret is not copied out, so this view never carries it. On update, a null
        // secret means the stored one is kept.
        radiusDirectory.secret = null;
        radiusDirectory.sendMessageAuthenticator = endpointTarget.sendMessageAuthenticator();
        radiusDirectory.requireMessageAuthenticator = endpointTarget.requireMessageAuthenticator();
        return radiusDirectory;
    }

    @Override
    public EndpointTarget toNewConfiguration(UbiquitousConfig config, String id) {
        // A null name becomes a name that generateUniqueName derives from defaultName, unique
        // against config.
        String name = this.name != null ? this.name : generateUniqueName(config, defaultName);
        // A Secret is built only for a UdpTransport. Any other transport stores null even if a
        // secret was sent: a non-UDP transport with secret "abc" still yields null.
        Secret secret = this.transport instanceof UdpTransport ? new Secret(this.secret) : null;
        return new EndpointTarget(
            id,
            name,
            this.host,
            this.port,
            this.transport.toNewConfiguration(),
            secret,
            this.sendMessageAuthenticator,
            this.requireMessageAuthenticator
        );
    }

    @Override
    public EndpointTarget toExistingConfiguration(Directory rawConfigurationHolder, UbiquitousConfig config) {
        // The cast throws ClassCastException if the stored directory is not an EndpointTarget.
        EndpointTarget endpointTarget = (EndpointTarget) rawConfigurationHolder;

        String name = this.name == null ? endpointTarget.getName() : this.name;

        // There are three outcomes. A non-UDP transport gives null. UDP with a null secret keeps
        // the stored Secret. UDP with a value replaces it, e.g. "new" becomes new Secret("new").
        Secret secret = this.transport instanceof UdpTransport
            ? this.secret == null ? endpointTarget.getSecret() : new Secret(this.secret)
            : null;

        // Passing the stored transport and the config lets the transport build its endpoint from
        // the existing one.
        ServiceEndpoint endpoint = this.transport.toExistingConfiguration(endpointTarget.getTransport(), config);

        // The id always comes from the stored target, so this.id is ignored on update. Host, port
        // and both flags are taken from this object as sent, with no fallback to stored values.
        return new EndpointTarget(
            endpointTarget.getId(),
            name,
            this.host,
            this.port,
            endpoint,
            secret,
            this.sendMessageAuthenticator,
            this.requireMessageAuthenticator
        );
    }

    /**
     * The base for generated names of new RADIUS entries, assigned once by the static block below.
     */
    private static final String defaultName;

    static {
        // Same alternating loop as the other settings classes. A transform pass XORs chars[index]
        // with 101 ^ mask, where index % 7 picks the mask. A check pass stops once index reaches
        // length.
        char[] chars = "".toCharArray();
        int length = chars.length;
        int index = 0;
        // strings of at most one char are decoded before the length check
        boolean decodeNext = length <= 1;
        while (true) {
            if (decodeNext) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 28;
                        break;
                    case 1:
                        mask = 28;
                        break;
                    case 2:
                        mask = 4;
                        break;
                    case 3:
                        mask = 32;
                        break;
                    case 4:
                        mask = 22;
                        break;
                    case 5:
                        mask = 110;
                        break;
                    default:
                        mask = 50;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (101 ^ mask));
                index++;
            } else if (length <= index) {
                // Interning makes every use share one canonical String instance.
                defaultName = new String(chars).intern();
                break;
            }
            decodeNext = !decodeNext;
        }
    }
}
