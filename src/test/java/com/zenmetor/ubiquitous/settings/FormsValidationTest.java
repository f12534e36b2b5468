package com.zenmetor.ubiquitous.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.zenmetor.ubiquitous.appliance.ZoneClock;
import com.zenmetor.ubiquitous.config.AdministrationPanel;
import com.zenmetor.ubiquitous.config.AnonymousUser;
import com.zenmetor.ubiquitous.config.Credentials;
import com.zenmetor.ubiquitous.config.HttpProxy;
import com.zenmetor.ubiquitous.config.SearchConfig;
import com.zenmetor.ubiquitous.config.Secret;
import com.zenmetor.ubiquitous.config.Settings;
import com.zenmetor.ubiquitous.config.UbiquitousConfig;
import com.zenmetor.ubiquitous.config.VariantType;
import com.zenmetor.ubiquitous.config.dto.group.CreateGroup;
import com.zenmetor.ubiquitous.config.dto.group.CreateValidation;
import com.zenmetor.ubiquitous.config.dto.group.HostnameGroup;
import com.zenmetor.ubiquitous.config.dto.group.HttpProxyGroup;
import com.zenmetor.ubiquitous.config.dto.group.DirectoryGroup;
import com.zenmetor.ubiquitous.config.dto.group.NtpGroup;
import com.zenmetor.ubiquitous.config.dto.group.SupportRequestGroup;
import com.zenmetor.ubiquitous.config.dto.group.SyslogGroup;
import com.zenmetor.ubiquitous.config.dto.group.UpdateValidation;
import com.zenmetor.ubiquitous.config.dto.group.ValidationMarker;
import com.zenmetor.ubiquitous.validation.FormValidator;
import com.zenmetor.ubiquitous.validation.LdapConstraintValidator;
import com.zenmetor.ubiquitous.validation.ProxyConfigValidator;
import com.zenmetor.ubiquitous.validation.RadiusConstraintValidator;
import com.zenmetor.ubiquitous.validation.TimeZoneValidator;

import java.time.Instant;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Each form validated with the groups (and registered validators) its resource passes, as ValidatorRunner does.
 */
@Timeout(60)
class FormsValidationTest {

    private static Set<String> paths(Object form, FormValidator validator, Object... steps) {
        return FormValidator.paths(validator.validate(form, steps));
    }

    @Test
    void ntpSettings() {
        assertEquals(Set.of(), paths(new NtpSettings(true, List.of("pool.ntp.org", "10.0.0.1")), new FormValidator(), NtpGroup.class));
        assertEquals(Set.of("servers[0].<list element>"), paths(new NtpSettings(true, List.of("bad host")), new FormValidator(), NtpGroup.class));
        assertEquals(Set.of("servers"), paths(new NtpSettings(true, List.of()), new FormValidator(), NtpGroup.class));
        assertEquals(Set.of(), paths(new NtpSettings(false, List.of()), new FormValidator(), NtpGroup.class));
    }

    @Test
    void certificateNamesNeedTheirSanListInTheHostnameStep() {
        var names = new CertificateNames();
        names.commonName = "vpn.example.com";
        names.sans = List.of("10.0.0.1", "vpn2.example.com");
        assertEquals(Set.of(), paths(names, new FormValidator(), HostnameGroup.class));
        names.sans = null;
        assertEquals(Set.of("sans"), paths(names, new FormValidator(), HostnameGroup.class));
    }

    @Test
    void proxySettingsKeepTheStoredPassword() {
        var stored = new HttpProxy("proxy.example.com", 3128, "user", new Secret("secret"));
        var form = new ProxySettings("proxy.example.com", 8080, "user", null);
        assertEquals(Set.of(), paths(form, new FormValidator(new ProxyConfigValidator(stored)), HttpProxyGroup.class));
        assertEquals(Set.of("password"), paths(form, new FormValidator(new ProxyConfigValidator()), HttpProxyGroup.class));
        assertEquals("secret", form.toExistingConfiguration(stored).getPassword().asText());
        var bad = new ProxySettings("proxy_host", 0, null, null);
        assertEquals(Set.of("host", "port"), paths(bad, new FormValidator(new ProxyConfigValidator()), HttpProxyGroup.class));
    }

    @Test
    void syslogModel() {
        var model = new SyslogModel();
        model.enabled = true;
        model.host = "logs.example.com";
        model.port = 514;
        model.transport = "UDP";
        model.facility = "AUTH";
        assertEquals(Set.of(), paths(model, new FormValidator(), SyslogGroup.class));
        model.port = 70000;
        model.host = null;
        assertEquals(Set.of("host", "port"), paths(model, new FormValidator(), SyslogGroup.class));
    }

    @Test
    void supportRequest() {
        var request = new SupportRequest();
        request.issue = "Login";
        request.description = "Users are not challenged";
        request.email = "admin@example.com";
        assertEquals(Set.of(), paths(request, new FormValidator(), SupportRequestGroup.class));
        request.email = "not an address";
        request.issue = " ";
        assertEquals(Set.of("email", "issue"), paths(request, new FormValidator(), SupportRequestGroup.class));
    }

    @Test
    void timeZoneModel() {
        var clock = new ZoneClock() {
            public Instant now() {
                return Instant.EPOCH;
            }

            public TimeZone getDefaultZone() {
                return TimeZone.getTimeZone("UTC");
            }

            public Set<TimeZone> getAvailableZones() {
                return Set.of(TimeZone.getTimeZone("UTC"), TimeZone.getTimeZone("Asia/Kolkata"));
            }
        };
        var entry = TimeZoneEntry.fromTimeZone(TimeZone.getTimeZone("Asia/Kolkata"), Instant.EPOCH);
        assertEquals("+05:30", entry.offset);
        var validator = new FormValidator(new TimeZoneValidator(clock));
        assertEquals(Set.of(), paths(new TimeZoneModel(entry, List.of()), validator, ValidationMarker.class));
        entry.id = "Mars/Olympus";
        assertEquals(Set.of("current.id"), paths(new TimeZoneModel(entry, List.of()), validator, ValidationMarker.class));
        assertEquals(Set.of("current"), paths(new TimeZoneModel(null, List.of()), validator, ValidationMarker.class));
    }

    @Test
    void ldapClientConfigurationOnCreateAndUpdate() {
        var config = new UbiquitousConfig(new Settings(new AdministrationPanel(List.of(), new Secret("key")), null, null, null,
            null, null, "UTC"), null, List.of(), List.of());
        var validator = new FormValidator(new RadiusConstraintValidator(config), new LdapConstraintValidator(config));
        var form = new ClientConfiguration();
        form.name = "Office";
        form.clients = List.of("10.0.0.0/24", "192.168.1.7");
        form.normalizeUsernames = true;
        form.exemptPrimaryBind = false;
        form.exemptDns = List.of();
        assertEquals(Set.of(), paths(form, validator, CreateValidation.class));
        assertEquals(Set.of(), paths(form, validator, UpdateValidation.class));
        form.clients = List.of("10.0.0.0/40");
        form.normalizeUsernames = null;
        var expected = Set.of("clients[0].<list element>", "normalizeUsernames");
        assertEquals(expected, paths(form, validator, CreateValidation.class));
        assertEquals(expected, paths(form, validator, UpdateValidation.class));
    }

    @Test
    void ldapDirectoryHostAndPortAreCheckedOnCreate() {
        var directory = new LdapDirectory();
        directory.variant = LdapDirectory.Variant.MSAD;
        directory.connection = new LdapConnectionSettings();
        directory.connection.host = "dc 1.example.com";
        directory.connection.port = 0;
        directory.connection.encryption = new NoEncryption();
        directory.search = new Search();
        directory.search.bind = new AnonymousBind();
        directory.search.baseDn = "dc=example,dc=com";
        // the create step stops here, before the CreateGroup checks that need the stored configuration
        assertEquals(Set.of("connection.host", "connection.port"),
            paths(directory, new FormValidator(), DirectoryGroup.class, CreateGroup.class));
    }

    @Test
    void searchKeepsTheStoredBindPasswordAndDefaultsTheUsernameAttribute() {
        var search = new Search();
        var bind = new CredentialsBind();
        bind.dn = "cn=reader,dc=example,dc=com";
        search.bind = bind;
        search.baseDn = "dc=example,dc=com";
        var stored = new SearchConfig(new Credentials("cn=old,dc=example,dc=com", new Secret("stored")), "dc=old", "uid", null);
        var updated = search.toExistingConfiguration(stored, VariantType.MSAD);
        assertEquals("stored", ((Credentials) updated.getBind()).getPassword().asText());
        assertEquals("sAMAccountName", updated.getUsernameAttribute());
        // an anonymous bind has no password to keep: the submitted one is used
        bind.password = "new";
        assertEquals("uid", search.toNewConfiguration(LdapDirectory.Variant.GENERIC).getUsernameAttribute());
        var fromAnonymous = search.toExistingConfiguration(new SearchConfig(new AnonymousUser(), "dc=old", null, null), VariantType.GENERIC);
        assertEquals("new", assertInstanceOf(Credentials.class, fromAnonymous.getBind()).getPassword().asText());
        search.usernameAttribute = "mail";
        assertSame("mail", search.toNewConfiguration(LdapDirectory.Variant.MSAD).getUsernameAttribute());
    }
}
