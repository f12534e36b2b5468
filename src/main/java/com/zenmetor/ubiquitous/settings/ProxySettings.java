/*
 * Editable HTTP proxy settings that convert to and from HttpProxy. fromConfiguration copies host,
 * port and username but leaves password null. toNewConfiguration builds a fresh proxy, while
 * toExistingConfiguration can keep the stored password when none is given. Both conversions fill a
 * missing port with 3128 and wrap a non-null password in a Secret.
 */
package com.zenmetor.ubiquitous.settings;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenmetor.ubiquitous.config.dto.validation.HostnameValid;
import com.zenmetor.ubiquitous.config.dto.validation.PortValid;
import com.zenmetor.ubiquitous.config.dto.validation.ProxyConfigValid;
import com.zenmetor.ubiquitous.config.dto.validation.ProxyValid;
import com.zenmetor.ubiquitous.config.dto.group.HttpProxyGroup;
import com.zenmetor.ubiquitous.config.dto.group.HttpProxyValidationGroup;
import com.zenmetor.ubiquitous.config.HttpProxy;
import com.zenmetor.ubiquitous.config.Secret;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Pattern;

/**
 * Username and password, when present, must contain at least one non-whitespace character: "  "
 * fails, while null passes because Bean Validation skips null for Pattern.
 */
@ProxyConfigValid(groups = HttpProxyGroup.class)
@ProxyValid(groups = HttpProxyValidationGroup.class)
public class ProxySettings implements Configurable {
    /**
     * Port used by both conversion methods when port is null.
     */
    private static final Integer DEFAULT_PORT = 3128;

    /**
     * Proxy host.
     */
    @JsonInclude
    @NotBlank(
        message = "Proxy Host is required",
        groups = HttpProxyGroup.class
    )
    @HostnameValid(
        message = "Proxy Host must be a valid hostname or IPv4 address",
        groups = HttpProxyGroup.class
    )
    public String host;

    /**
     * Proxy port.
     */
    @PortValid(
        message = "Port must be a valid number",
        groups = HttpProxyGroup.class
    )
    public Integer port;

    /**
     * Proxy authentication username.
     */
    @Pattern(
        regexp = ".*\\S+.*",
        message = "Username must not be empty",
        groups = HttpProxyGroup.class
    )
    public String username;

    /**
     * Proxy authentication password.
     */
    @Pattern(
        regexp = ".*\\S+.*",
        message = "Password must not be empty",
        groups = HttpProxyGroup.class
    )
    public String password;

    /**
     * Leaves every field null. fromConfiguration starts from this constructor and then fills the
     * fields.
     */
    public ProxySettings() {}

    @JsonCreator
    public ProxySettings(
        @JsonProperty("host") String host,
        @JsonProperty("port") Integer port,
        @JsonProperty("username") String username,
        @JsonProperty("password") String password
    ) {
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
    }

    /**
     * proxy must not be null. The stored secret is never copied into the result.
     */
    public static ProxySettings fromConfiguration(HttpProxy proxy) {
        ProxySettings result = new ProxySettings();

        result.host = proxy.getHost();
        result.port = proxy.getPort();
        result.username = proxy.getUsername();
        result.password = null;

        return result;
    }

    /**
     * Does not consult any stored proxy, so a null password here produces an HttpProxy with no
     * password.
     */
    public HttpProxy toNewConfiguration() {
        Secret password = this.password != null ? new Secret(this.password) : null;

        return new HttpProxy(
            host,
            port != null ? port : DEFAULT_PORT,
            username,
            password
        );
    }

    /**
     * Example: with a stored password S, a request with username u and no password keeps S. The
     * same request with a null username gives no password. A non-null password always replaces S.
     */
    public HttpProxy toExistingConfiguration(HttpProxy proxy) {
        Secret password = this.password != null ? new Secret(this.password) : null;

        // With a username set, a missing password keeps the existing one
        if (proxy != null && username != null) {
            password = this.password != null ? new Secret(this.password) : proxy.getPassword();
        }

        return new HttpProxy(
            host,
            port != null ? port : DEFAULT_PORT,
            username,
            password
        );
    }
}
