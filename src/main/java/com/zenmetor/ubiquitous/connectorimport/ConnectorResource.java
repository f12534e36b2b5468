/*
 * Serves the connector REST endpoints: a status read of the admin session and appliance that needs
 * no session, a dry run of proposed API and proxy settings that contacts the remote API, and a
 * save of those settings. Collaborators are injected per request through JAX-RS @Context. The
 * validate and save paths build the same two validators over the submitted ApiConfig. The save
 * path keeps every stored setting except the HTTP proxy, HTTPS trust and API section, so it reads
 * the stored settings before building the replacement.
 */
package com.zenmetor.ubiquitous.connectorimport;

import com.zenmetor.client.LoginTCClientException;
import com.zenmetor.ubiquitous.appliance.Appliance;
import com.zenmetor.ubiquitous.appliance.ClientFactory;
import com.zenmetor.ubiquitous.appliance.SettingsStore;
import com.zenmetor.ubiquitous.appliance.ZoneClock;
import com.zenmetor.ubiquitous.config.ConfigurationException;
import com.zenmetor.ubiquitous.config.Settings;
import com.zenmetor.ubiquitous.settings.ApiConfig;
import com.zenmetor.ubiquitous.settings.ApiResult;
import com.zenmetor.ubiquitous.settings.NamedItem;
import com.zenmetor.ubiquitous.settings.OrganizationHolder;
import com.zenmetor.ubiquitous.settings.OrganizationResult;
import com.zenmetor.ubiquitous.settings.SystemStatus;
import com.zenmetor.ubiquitous.config.dto.group.ApiDetailsGroup;
import com.zenmetor.ubiquitous.config.dto.group.ConfigGroup;
import com.zenmetor.ubiquitous.config.dto.group.HttpProxyGroup;
import com.zenmetor.ubiquitous.validation.ProxyConfigValidator;
import com.zenmetor.ubiquitous.validation.SettingsValidator;
import com.zenmetor.ubiquitous.validation.ValidatorRunner;
import com.zenmetor.ubiquitous.a.c.Authorized;
import com.zenmetor.ubiquitous.a.c.SecretsService;
import com.zenmetor.ubiquitous.a.c.SessionsHelper;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.CookieParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Cookie;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.util.Set;

@Path("connector")
public class ConnectorResource {
	/**
	 * Set once in the static initializer to the first entry of the decoded string table.
	 */
	private static final String firstDecodedString;
    
    @Context
    private Appliance appInfo;
    
    @Context
    private ZoneClock clock;
    
    @Context
    private SecretsService secrets;
    
    @Context
    private SettingsStore configStore;
    
    @Context
    private ClientFactory clientFactory;
    
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public SystemStatus getSessionStatus(@CookieParam("administration-session-token") Cookie cookie) {
        var sessionUser = new SessionsHelper(clock, secrets).getUser(cookie);
        // When a session exists, the reported user is the second decoded table entry, not a value
        // read from the session.
        var activeUser = sessionUser.isPresent() ? decodedStrings[1] : null;
        // Milliseconds left = session timestamp + SESSION_TIMEOUT − now; e.g. a session stamped
        // 600000 ms ago with a 900000 ms timeout reports 300000.
        var sessionRemaining = sessionUser.isPresent() ? sessionUser.get().timestamp()
                .plus(SessionsHelper.SESSION_TIMEOUT).toEpochMilli() - clock.now().toEpochMilli() : null;
        // True when the stored settings already hold a LoginTC section.
        var loginTcReady = configStore.getSettings().getLoginTc().isPresent();
        return new SystemStatus(activeUser, sessionRemaining,
                loginTcReady, appInfo.isReady(), appInfo.getVersion());
    }
    
    @Authorized
    @POST
    @Path("setup/validations")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response validateSetup(ApiConfig config) {
        // Runs both validators over the request for the API-details and proxy groups and also
        // passes ConfigGroup, which the save path omits.
        var violations = new ValidatorRunner()
                .withConstraintValidator(new ProxyConfigValidator())
                .withConstraintValidator(new SettingsValidator(clientFactory))
                .validate(config, Set.of(ApiDetailsGroup.class, HttpProxyGroup.class), ConfigGroup.class);
        if (violations.isEmpty()) {
            // Proxy and trust sections are optional; a missing one reaches the client factory as
            // null.
            var httpProxy = config.settings.httpProxy == null ? null : config.settings.httpProxy.toNewConfiguration();
            var httpTrust = config.settings.httpsTrust == null ? null : config.settings.httpsTrust.toConfiguration();
            // Built from the submitted host and key rather than from stored settings; nothing is
            // persisted on this path.
            var client = clientFactory.create(config.logintc.apiHost,  config.logintc.apiKey, httpProxy, httpTrust);
            try {
                // A live call to the remote API; on success only the organization name is
                // returned, wrapped as OrganizationResult.
                var org = client.getOrganization();
                return Response.status(Response.Status.OK)
                        .entity(new OrganizationResult(new OrganizationHolder(new NamedItem(org.getName()))))
                        .build();
            } catch (LoginTCClientException | IOException | InterruptedException ex) {
                // Client, I/O and interrupt failures all map to a bare 500 with no body.
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
            }
        } else {
            // Validation failures return 400 without contacting the remote API.
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(ApiResult.fromViolations(violations))
                    .build();
        }
    }
    
    @Authorized
    @PUT
    @Path("setup")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response saveSetup(ApiConfig config) throws ConfigurationException {
        // Read before validation so that the kept sections come from the stored copy; its Optional
        // sections are unwrapped to null below.
        var oldSettings = configStore.getSettings().getSettings();
        var violations = new ValidatorRunner()
                .withConstraintValidator(new ProxyConfigValidator())
                .withConstraintValidator(new SettingsValidator(clientFactory))
                .validate(config, Set.of(ApiDetailsGroup.class, HttpProxyGroup.class));
        if (violations.isEmpty()) {
            var loginTc = config.logintc.toNewLoginTCConfiguration();
            var httpProxy = config.settings.httpProxy == null ? null : config.settings.httpProxy.toNewConfiguration();
            var httpTrust = config.settings.httpsTrust == null ? null : config.settings.httpsTrust.toConfiguration();
            // Only proxy and trust come from the request; administration panel, RADIUS, LDAP,
            // syslog and time zone are copied from the stored settings.
            var settings = new Settings(
                    oldSettings.getAdministrationPanel(),
                    httpProxy, httpTrust,
                    oldSettings.getRadius().orElse(null),
                    oldSettings.getLdap().orElse(null),
                    oldSettings.getSyslog().orElse(null),
                    oldSettings.getTimeZone());
            // Reads the store again, then replaces the LoginTC section and after it the general
            // settings on that copy.
            var newConfig = configStore.getSettings().withLoginTc(loginTc).withSettings(settings);
            // A ConfigurationException from the store propagates out of the method.
            configStore.setSettings(newConfig);
        }
        // The body is built from the violation set even on success, where that set is empty; its
        // emptiness picks 200 or 400.
        return Response.status(violations.isEmpty() ? Response.Status.OK : Response.Status.BAD_REQUEST)
                .entity(ApiResult.fromViolations(violations))
                .build();
    } 
    private static final String[] decodedStrings;

    // Decodes the string table used by this resource
    static {
        String[] strings = new String[2];
        int count = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        // Length of the first segment; each later segment's length is read from the character just
        // after the previous segment.
        char segmentLength = '\f';
        int index = -1;
        while (true) {
            // Steps past the length character before slicing; on the first pass this makes index
            // zero.
            index++;
            char[] chars = encoded.substring(index, index + segmentLength).toCharArray();
            int pos = 0;
            do {
                int mask;
                // The key repeats every seven positions within a segment and restarts at zero for
                // each segment.
                switch (pos % 7) {
                    case 0:
                        mask = 72;
                        break;
                    case 1:
                        mask = 81;
                        break;
                    case 2:
                        mask = 32;
                        break;
                    case 3:
                        mask = 5;
                        break;
                    case 4:
                        mask = 77;
                        break;
                    case 5:
                        mask = 109;
                        break;
                    default:
                        mask = 27;
                        break;
                }
                // Each character is XORed with a fixed constant combined with the position key, so
                // applying the same step twice restores it.
                chars[pos] = (char) (chars[pos] ^ (23 ^ mask));
                pos++;
            } while (pos < chars.length);
            strings[count++] = new String(chars).intern();
            // Stops once the next read position reaches the end of the encoded text.
            if ((index += segmentLength) >= encodedLength) {
                break;
            }
            segmentLength = encoded.charAt(index);
        }
        decodedStrings = strings;
        firstDecodedString = decodedStrings[0];
    }
}
