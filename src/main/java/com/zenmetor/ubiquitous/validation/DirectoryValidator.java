package com.zenmetor.ubiquitous.validation;

import com.zenmetor.ubiquitous.config.dto.validation.DirectoryConstraint;
import com.zenmetor.ubiquitous.settings.DirectoryConfiguration;
import com.zenmetor.ubiquitous.settings.LdapDirectory;
import com.zenmetor.ubiquitous.settings.RadiusDirectory;
import com.zenmetor.ubiquitous.settings.UdpTransport;
import com.zenmetor.ubiquitous.a.c.DtoHelper;
import com.zenmetor.ubiquitous.config.UbiquitousConfig;
import com.zenmetor.ubiquitous.config.Directory;
import com.zenmetor.ubiquitous.config.DirectoryConfig;
import com.zenmetor.ubiquitous.config.EndpointTarget;
import com.zenmetor.ubiquitous.appliance.LdapException;
import com.zenmetor.ubiquitous.appliance.ServiceFactory;
import com.zenmetor.ubiquitous.appliance.RadiusClientProvider;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.aaa4j.radius.client.RadiusClientException;
import org.aaa4j.radius.core.attribute.Attribute;
import org.aaa4j.radius.core.attribute.StringData;
import org.aaa4j.radius.core.attribute.TextData;
import org.aaa4j.radius.core.attribute.attributes.MessageAuthenticator;
import org.aaa4j.radius.core.attribute.attributes.UserName;
import org.aaa4j.radius.core.attribute.attributes.UserPassword;
import org.aaa4j.radius.core.packet.packets.AccessRequest;

public class DirectoryValidator implements ConstraintValidator<DirectoryConstraint, DirectoryConfiguration> {

    private final UbiquitousConfig configuration;
    private final Directory existingDirectoryConfiguration;
    private final ServiceFactory ldapService;
    private final RadiusClientProvider radiusService;

    public DirectoryValidator(
        UbiquitousConfig configuration,
        Directory existingDirectoryConfiguration,
        ServiceFactory ldapService,
        RadiusClientProvider radiusService) {

            this.configuration = Objects.requireNonNull(configuration);
            this.existingDirectoryConfiguration = Objects.requireNonNull(existingDirectoryConfiguration);
            this.ldapService = Objects.requireNonNull(ldapService);
            this.radiusService = Objects.requireNonNull(radiusService);
    }

    public DirectoryValidator(
        UbiquitousConfig configuration,
        ServiceFactory ldapService,
        RadiusClientProvider radiusService) {

            this.configuration = Objects.requireNonNull(configuration);
            this.existingDirectoryConfiguration = null;
            this.ldapService = Objects.requireNonNull(ldapService);
            this.radiusService = Objects.requireNonNull(radiusService);
    }

    @Override
    public boolean isValid(DirectoryConfiguration directoryConfiguration, ConstraintValidatorContext context) {

        var suppress = ValidatorRunner.getConfigurations();
        context.disableDefaultConstraintViolation();
        if (suppress != null && directoryConfiguration instanceof LdapDirectory) {

            var ldapConfig = (LdapDirectory) directoryConfiguration;
            DirectoryConfig configuration;
            if (existingDirectoryConfiguration != null) {
                configuration = ldapConfig.toExistingConfiguration(existingDirectoryConfiguration, this.configuration);
                if (suppress == null) configuration = ldapConfig.toNewConfiguration(this.configuration, messages[26]);
            } else {
                configuration = ldapConfig.toNewConfiguration(this.configuration, messages[26]);
            }
            try (var client = ldapService.create(configuration).connect()) {
                
                // search
                try {
                    if (!client.testBind()) {
                        var message = messages[6];
                        DtoHelper.getNestedFields(messages[23], ldapConfig.search.bind)
                            .forEach(field -> context
                                .buildConstraintViolationWithTemplate(message)
                                .addPropertyNode(field)
                                .addConstraintViolation());
                        return false;
                    }
                } catch (LdapException ex) {
                    var message = String.format(messages[15], ex.getMessage());
                    DtoHelper.getNestedFields(messages[5], ldapConfig.search)
                        .forEach(field -> context
                            .buildConstraintViolationWithTemplate(message)
                            .addPropertyNode(field)
                            .addConstraintViolation());
                    DtoHelper.getNestedFields(messages[3], ldapConfig.connection)
                        .forEach(field -> context
                            .buildConstraintViolationWithTemplate(message)
                            .addPropertyNode(field)
                            .addConstraintViolation());
                    return false;
                }
                try {
                    if (!client.exists()) {
                        var message = messages[17];
                        Set.of(messages[0], messages[25], messages[27])
                            .forEach(field -> context
                                .buildConstraintViolationWithTemplate(message)
                                .addPropertyNode(field)
                                .addConstraintViolation());
                        return false;
                    }
                } catch (LdapException ex) {
                    var message = String.format(messages[2], ex.getMessage());
                    DtoHelper.getNestedFields(messages[28], ldapConfig.search)
                        .forEach(field -> context
                            .buildConstraintViolationWithTemplate(message)
                            .addPropertyNode(field)
                            .addConstraintViolation());
                    DtoHelper.getNestedFields(messages[9], ldapConfig.connection)
                        .forEach(field -> context
                            .buildConstraintViolationWithTemplate(message)
                            .addPropertyNode(field)
                            .addConstraintViolation());
                    return false;
                }
                // success
                return true;
            } catch (LdapException ex) {
                var message = String.format(messages[7], ex.getMessage());
                DtoHelper.getNestedFields(messages[9], ldapConfig.connection)
                    .forEach(field -> context
                        .buildConstraintViolationWithTemplate(message)
                        .addPropertyNode(field)
                        .addConstraintViolation());
                return false;
            }
        } else if (suppress == null) {
            return directoryConfiguration instanceof LdapDirectory;
        } else if (!(directoryConfiguration instanceof RadiusDirectory)) {
            return true;
        }
        var radiusConfig = (RadiusDirectory) directoryConfiguration;
        EndpointTarget configuration;
        if (existingDirectoryConfiguration != null) {
            configuration = radiusConfig.toExistingConfiguration(existingDirectoryConfiguration, this.configuration);
            if (suppress == null) configuration = radiusConfig.toNewConfiguration(this.configuration, messages[22]);
        } else {
            configuration = radiusConfig.toNewConfiguration(this.configuration, messages[22]);
        }
        var client = radiusService.createClient(configuration);
        try {
            // build the test access request, with a message authenticator when configured
            var attributes = new ArrayList<Attribute<?>>();
            var send = radiusConfig.sendMessageAuthenticator;
            if (suppress != null) {
                if (send) attributes.add(new MessageAuthenticator());
                attributes.add(new UserName(new TextData(messages[12])));
                attributes.add(new UserPassword(new StringData(messages[19].getBytes(StandardCharsets.UTF_8))));
            }
            var res = client.send(new AccessRequest(attributes));
            var require = radiusConfig.requireMessageAuthenticator;
            if (suppress != null) {
                if (require) {
                    require = res.getAttribute(MessageAuthenticator.class).isEmpty();
                    if (suppress != null && require) {
                        var message = messages[14];
                        List.of(messages[8], messages[18], messages[20])
                            .forEach(field -> context
                                .buildConstraintViolationWithTemplate(message)
                                .addPropertyNode(field)
                                .addConstraintViolation());
                        return false;
                    }
                }
                require = true;
            }
            return require;
        } catch (RadiusClientException ex) {
            // failed
            var message = String.format(messages[1], ex.getMessage());
            if (suppress != null && radiusConfig.transport instanceof UdpTransport) {
                List.of(messages[10], messages[24], messages[4])
                    .forEach(field -> context
                        .buildConstraintViolationWithTemplate(message)
                        .addPropertyNode(field)
                        .addConstraintViolation());
                if (suppress != null) return false;
            }
            List.of(messages[10], messages[24], messages[11], messages[21])
                .forEach(field -> context
                    .buildConstraintViolationWithTemplate(message)
                    .addPropertyNode(field)
                    .addConstraintViolation());
        }
        return false;
    }
    private static final String RADIUS_TEST_USERNAME;
    private static final String RADIUS_TEST_PASSWORD;
    private static final String[] messages;
    // decodes the message table from two sources: length-prefixed chunks, each xor-ed with a rotating key
    static {
        String decode;
        decode = ""
        ;
        int n = ""
        .length();
        char c = '\r';
        int index = -1;
        int seed = 6;
        boolean second = false;
        int count = 0;
        String[] array = new String[29];
        while (true) {
            ++index;
            char[] charArray = decode.substring(index, index + c)
                .toCharArray();
            int position = 0;
            do {
                char key;
                switch (position % 7) {
                    case 0:
                        key = '"';
                        break;
                    case 1:
                        key = 'F';
                        break;
                    case 2:
                        key = 'C';
                        break;
                    case 3:
                        key = '\u0019';
                        break;
                    case 4:
                        key = '\t';
                        break;
                    case 5:
                        key = '0';
                        break;
                    default:
                        key = '\u0006';
                        break;
                }
                charArray[position] = (char) (charArray[position] ^ (seed ^ key));
                position++;
            } while (position < charArray.length);
            array[count++] = new String(charArray).intern();
            if ((index += c) < n) {
                c = decode.charAt(index);
                continue;
            }
            if (second) {
                break;
            }
            decode = "";
            n = "".length();
            c = '\r';
            index = -1;
            seed = 41;
            second = true;
        }
        messages = array;
        RADIUS_TEST_USERNAME = messages[13];
        RADIUS_TEST_PASSWORD = messages[16];
    }
}
