package com.zenmetor.ubiquitous.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenmetor.ubiquitous.config.dto.group.CreateOnlyValidation;
import com.zenmetor.ubiquitous.config.dto.group.ConnectionGroup;
import com.zenmetor.ubiquitous.settings.GroupMembershipMethod;
import com.zenmetor.ubiquitous.settings.LdapDirectory;
import com.zenmetor.ubiquitous.settings.TlsTransport;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(60)
class ValidatorRulesTest {

    @Test
    void ipv4AddressesAndCidrBlocks() {
        var addresses = new Ipv4AddressValidator();
        for (String good : new String[] { "10.0.0.1", "192.168.1.0/24", "0.0.0.0/0", "255.255.255.255/32" }) {
            assertTrue(addresses.isValid(good, null), good);
        }
        for (String bad : new String[] { null, "", "10.0.0.256", "10.0.0.1/33", "10.0.0.1/", "10.0.0.1/-1", "1.2.3",
                "a.b.c.d", "10.0.0.1 " }) {
            assertFalse(addresses.isValid(bad, null), bad);
        }
        // a block covers the addresses under its mask, whatever host bits it was written with
        long[] range = Ipv4AddressValidator.range("10.1.2.3/16");
        assertEquals(0x0A010000L, range[0]); // 10.1.0.0
        assertEquals(0x0A01FFFFL, range[1]); // 10.1.255.255
    }

    @Test
    void radiusAttributeNamesComeFromTheDictionary() {
        var attributes = new RadiusAttributeValidator();
        assertTrue(attributes.isValid("Calling-Station-Id", null));
        assertTrue(attributes.isValid("Filter-Id", null));
        assertTrue(attributes.isValid(null, null));
        assertFalse(attributes.isValid("No-Such-Attribute", null));
    }

    @Test
    void tlsClientKeyMustBeAPemPrivateKeyWhenGiven() {
        var transport = new TlsTransport();
        assertEquals(Set.of(), new FormValidator().validate(transport, ConnectionGroup.class), "no key keeps the stored one");
        transport.clientKey = "-----BEGIN PRIVATE KEY-----\nbm90IGEga2V5\n-----END PRIVATE KEY-----\n";
        assertEquals(Set.of("clientKey"), FormValidator.paths(new FormValidator().validate(transport, ConnectionGroup.class)));
    }

    @Test
    void aGroupCannotBeBothChallengedAndBypassed() {
        var method = new GroupMembershipMethod();
        method.ldapDirectory = new LdapDirectory();
        method.challengeGroups = List.of("VPN Users", "Admins");
        method.bypassGroups = List.of("Service");
        assertEquals(Set.of(), new FormValidator().validate(method, CreateOnlyValidation.class));
        method.bypassGroups = List.of("admins");
        assertEquals(Set.of("challengeGroups", "bypassGroups"),
            FormValidator.paths(new FormValidator().validate(method, CreateOnlyValidation.class)));
    }
}
