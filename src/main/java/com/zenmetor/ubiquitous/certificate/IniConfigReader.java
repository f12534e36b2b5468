/*
 * Imports legacy appliance settings into a UbiquitousConfig. An HTTP proxy comes from Properties,
 * an administration panel comes from PEM text, and a RADIUS endpoint comes from an Ini file
 * together with its application, authentication source, user provisioning and client settings.
 * Encrypted values are decrypted with the key field, which stays null until setKey is called.
 * Files named in the Ini are read through the SshSession, and new ids come from a UuidGenerator
 * over the ByteSink. Directories are compared with findExisting so that a server already present
 * in the config is reused rather than added twice.
 */
package com.zenmetor.ubiquitous.certificate;

import com.zenmetor.client.LoginTCApplicationClientException;
import com.zenmetor.ubiquitous.appliance.ImportException;
import com.zenmetor.ubiquitous.appliance.SshException;
import com.zenmetor.ubiquitous.appliance.ByteSink;
import com.zenmetor.ubiquitous.appliance.SshSession;
import com.zenmetor.ubiquitous.appliance.HostGroup;
import com.zenmetor.ubiquitous.appliance.ClientFactory;
import com.zenmetor.ubiquitous.config.VariantType;
import com.zenmetor.ubiquitous.config.LogintcConfiguration;
import com.zenmetor.ubiquitous.config.NoAuthentication;
import com.zenmetor.ubiquitous.config.NoCertificates;
import com.zenmetor.ubiquitous.config.Secret;
import com.zenmetor.ubiquitous.config.AuthenticationSource;
import com.zenmetor.ubiquitous.config.RadiusEndpoint;
import com.zenmetor.ubiquitous.config.ApplicationConfiguration;
import com.zenmetor.ubiquitous.config.GroupMembership;
import com.zenmetor.ubiquitous.config.HttpProxy;
import com.zenmetor.ubiquitous.config.HttpTrust;
import com.zenmetor.ubiquitous.config.IframeMode;
import com.zenmetor.ubiquitous.config.LdapConnectionConfig;
import com.zenmetor.ubiquitous.config.Encryption;
import com.zenmetor.ubiquitous.config.AuthenticationMethod;
import com.zenmetor.ubiquitous.config.SearchConfig;
import com.zenmetor.ubiquitous.config.LdapAuthenticationSource;
import com.zenmetor.ubiquitous.config.GroupAttribute;
import com.zenmetor.ubiquitous.config.AdministrationPanel;
import com.zenmetor.ubiquitous.config.AllUsers;
import com.zenmetor.ubiquitous.config.AnonymousUser;
import com.zenmetor.ubiquitous.config.DetailedMessage;
import com.zenmetor.ubiquitous.config.SimpleMessage;
import com.zenmetor.ubiquitous.config.UserSource;
import com.zenmetor.ubiquitous.config.UbiquitousConfig;
import com.zenmetor.ubiquitous.config.Credentials;
import com.zenmetor.ubiquitous.config.EmptyMessage;
import com.zenmetor.ubiquitous.config.Directory;
import com.zenmetor.ubiquitous.config.DirectoryConfig;
import com.zenmetor.ubiquitous.config.EndpointTarget;
import com.zenmetor.ubiquitous.config.RadiusAuthenticationSource;
import com.zenmetor.ubiquitous.config.AuthenticationMode;
import com.zenmetor.ubiquitous.config.RadiusEndpointClientConfiguration;
import com.zenmetor.ubiquitous.config.TransportsConfiguration;
import com.zenmetor.ubiquitous.config.UdpConfiguration;
import com.zenmetor.ubiquitous.config.SessionAttribute;
import com.zenmetor.ubiquitous.config.Settings;
import com.zenmetor.ubiquitous.config.CertificateTrust;
import com.zenmetor.ubiquitous.config.CertificateTrustBase;
import com.zenmetor.ubiquitous.config.StaticUsers;
import com.zenmetor.ubiquitous.config.NoConfig;
import com.zenmetor.ubiquitous.settings.IntegrationConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.ini4j.Ini;
import org.ini4j.Profile;

/**
 * Converts an Ini configuration into a UbiquitousConfig.
 */
public class IniConfigReader {

    private final int version = 2;
    /**
     * Source of randomness for every UuidGenerator built here, so each new endpoint and directory
     * id depends on it.
     */
    private ByteSink provider = null;
    /**
     * Remote session used to read the certificate and user-list files whose paths appear in the
     * Ini sections.
     */
    private SshSession resources = null;
    /**
     * Decryption key handed to EncryptedTextDecryptor for every encrypted value; it is null until
     * setKey runs, so setKey has to come before any import that holds encrypted fields.
     */
    private byte[] key = null;
    /**
     * Filled once by the static initializer; every property name, section name, default value and
     * error message in this class is looked up here by index.
     */
    private static final String[] strings;

    // Decodes the string table used by this class
    static {
        // Each decoded segment takes the next slot, in order.
        String[] table = new String[138];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        int segmentLength = 3;
        int mask = 64;
        boolean lastPart = false;
        // Starts at -1 because the loop increments pos before reading, so the first segment begins
        // at index 0.
        int pos = -1;
        while (true) {
            pos++;
            // Takes exactly segmentLength characters after the current position, so the segment
            // length has to fit inside the data.
            char[] chars = data.substring(pos, pos + segmentLength).toCharArray();
            int j = 0;
            do {
                int rotation;
                // The XOR key cycles through seven rotation values by character position, so
                // characters 0 and 7 share a key; with mask 64 the first character is XORed with
                // 64 ^ 124 = 60.
                switch (j % 7) {
                    case 0:
                        rotation = 124;
                        break;
                    case 1:
                        rotation = 82;
                        break;
                    case 2:
                        rotation = 10;
                        break;
                    case 3:
                        rotation = 62;
                        break;
                    case 4:
                        rotation = 29;
                        break;
                    case 5:
                        rotation = 94;
                        break;
                    default:
                        rotation = 35;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (mask ^ rotation));
                j++;
            } while (j < chars.length);
            // Interning makes equal decoded strings share one instance.
            table[count++] = new String(chars).intern();
            // After the segment, the character at pos holds the length of the next segment, and
            // the next pass's pos++ steps over it.
            pos += segmentLength;
            if (pos < dataLength) {
                segmentLength = data.charAt(pos);
            } else if (lastPart) {
                break;
            } else {
                // Switches to the second run, which has its own first segment length of 21 and
                // mask 122, and resets pos so that reading starts again at index 0.
                data = "";
                dataLength = data.length();
                segmentLength = 21;
                mask = 122;
                lastPart = true;
                pos = -1;
            }
        }
        strings = table;
    }

    public IniConfigReader(ByteSink asAppliance, SshSession asResources) {
        provider = asAppliance;
        resources = asResources;
    }

    /**
     * Cloning keeps later changes to the caller's array from altering the stored key; a null
     * argument throws NullPointerException from clone.
     */
    public void setKey(byte[] key) {
        this.key = key.clone();
    }

    /**
     * Leaves the config untouched unless both marker properties are present. Otherwise it builds
     * an HttpProxy from the address, port, optional user and optional encrypted password, and
     * replaces only the proxy inside the existing settings.
     */
    public UbiquitousConfig withProperties(Properties p, UbiquitousConfig config) throws ImportException {
        if (!p.containsKey(strings[103])) {
            return config;
        }

        if (!p.containsKey(strings[106])) {
            return config;
        }

        String address = p.getProperty(strings[14]);
        // Integer.valueOf throws NumberFormatException for a missing or non-numeric port, and that
        // exception is not turned into an ImportException.
        Integer port = Integer.valueOf(p.getProperty(strings[17]));
        String user = p.getProperty(strings[74], null);
        String passhash = p.getProperty(strings[137], null);
        Secret password = null;
        // A password is set only when a hash is given; a hash that the decryptor cannot turn into
        // text (null) aborts the whole import.
        if (passhash != null) {
            String plain = EncryptedTextDecryptor.decrypt(key, passhash);
            if (plain == null) {
                throw new ImportException();
            }
            password = new Secret(plain);
        }

        HttpProxy proxy = new HttpProxy(address, port, user, password);

        return config.withSettings(config.getSettings().withHttpProxy(proxy));
    }

    /**
     * The key parameter is PEM private key text and hides the decryption key field inside this
     * method. The certificate chain is parsed, the private key is decoded and re-encoded as PEM,
     * and both go into a new AdministrationPanel. The two parsing failures become ImportExceptions
     * with different messages.
     */
    public UbiquitousConfig withCertificates(String cert, String key, UbiquitousConfig config) throws ImportException {
        try {

            Settings settings = config.getSettings();
            List certs = new ArrayList<>();
            certs.addAll(new CertificateParser().parseCertificates(cert));

            KeyFingerprinter fingerprinter = new KeyFingerprinter();
            Secret fp = new Secret(fingerprinter.toPem(new CertificateParser().decodePrivateKey(key)));
            return config.withSettings(settings.withAdministrationPanel(new AdministrationPanel(certs, fp)));
        } catch (CertificateException e) {
            throw new ImportException(strings[81], e);
        } catch (InvalidKeySpecException e) {
            throw new ImportException(strings[18], e);
        }
    }

    /**
     * Returns a disabled, empty HostGroup when the properties select that mode. Otherwise it scans
     * the stream line by line, taking capture group 1 of the pattern from lines that start with
     * the prefix. The scan stops after two matches, so a file with three matching lines gives only
     * the first two.
     */
    public HostGroup parseEntries(Properties properties, InputStream is) throws ImportException {
        boolean useHostGroup = false;
        if (properties.containsKey(strings[90])) {
            // useHostGroup is true only when the value, or the default used for a missing value,
            // equals strings[75].
            useHostGroup = properties.getProperty(strings[10], strings[94]).equals(strings[75]);
        }

        if (useHostGroup) {
            return new HostGroup(false, Collections.emptyList());
        }

        List<String> entries = new ArrayList<>();
        // InputStreamReader here uses the platform default charset, and the try-with-resources
        // also closes the caller's stream.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
            Pattern pattern = Pattern.compile(strings[8]);
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith(strings[82])) {
                    Matcher matcher = pattern.matcher(line);
                    if (matcher.find()) {
                        // The pattern has to define at least one capturing group, or group(1)
                        // throws IndexOutOfBoundsException.
                        entries.add(matcher.group(1));
                        if (entries.size() >= 2) {
                            break;
                        }
                    }
                }
            }
        } catch (IOException ex) {
            throw new ImportException(strings[114], ex);
        }

        // At least one matching line enables the group; no match gives the same disabled result as
        // the early return.
        if (entries.size() > 0) {
            return new HostGroup(true, entries);
        } else {
            return new HostGroup(false, Collections.emptyList());
        }
    }

    /**
     * Builds one RadiusEndpoint from the Ini sections and adds it to the config. Directories used
     * by the authentication source are added first, and the updated config is then passed to
     * readProvisioning. This lets uniqueName and findExisting see those directories, so the same
     * LDAP server used for both roles is registered only once. readApplication contacts the API,
     * so an invalid application stops the import before any directory is added.
     */
    public UbiquitousConfig withIniConfig(Ini ini, UbiquitousConfig config, ClientFactory clientFactory, LogintcConfiguration loginTCConfig, HttpProxy httpProxy, HttpTrust httpTrust) throws ImportException {
        String endpointId = getIdentifier();
        String radiusSecret = readSecret(ini);
        // Build ApplicationConfiguration using ApplicationID and ApplicationSecret
        ApplicationConfiguration applicationConfig = readApplication(ini, clientFactory, loginTCConfig, httpProxy, httpTrust);
        AuthenticationSource authenticationSource = readSource(ini, config);
        // readDirectory has already swapped in an equal existing target, so in that case
        // findExisting finds it and nothing is added.
        if (authenticationSource instanceof RadiusAuthenticationSource) {
            RadiusAuthenticationSource radius = (RadiusAuthenticationSource) authenticationSource;
            EndpointTarget usr = (EndpointTarget) radius.getDirectory();
            Optional<Directory> previous = findExisting(usr, config);
            if (!previous.isPresent()) {
                config = config.withDirectory(usr);
            }
        } else if (authenticationSource instanceof LdapAuthenticationSource) {
            DirectoryConfig source = (DirectoryConfig) ((LdapAuthenticationSource) authenticationSource).getSource();
            Optional<Directory> previous = findExisting(source, config);
            if (!previous.isPresent()) {
                config = config.withDirectory(source);
            }
        }
        UserSource userSource = readProvisioning(ini, config);
        DirectoryConfig ldapConfig = null;
        // Only group-based provisioning brings its own directory; static lists and AllUsers add
        // nothing.
        if (userSource instanceof GroupMembership) {
            ldapConfig = (DirectoryConfig) ((GroupMembership) userSource).getDirectory();
            Optional<Directory> previous = findExisting(ldapConfig, config);
            if (!previous.isPresent()) {
                config = config.withDirectory(ldapConfig);
            }
        }
        RadiusEndpointClientConfiguration settings = readSettings(ini);
        RadiusEndpoint endpoint = new RadiusEndpoint(endpointId, radiusSecret, applicationConfig, authenticationSource, userSource, settings);
        return config.withEndpoint(endpoint);
    }

    /**
     * Each call draws a fresh UUID, so importing the same Ini twice gives two endpoints with
     * different ids.
     */
    private String getIdentifier() {
        return new UuidGenerator(provider).nextUuid();
    }

    /**
     * Rejects a missing value, an empty value and a whitespace-only value such as "   ", because
     * the endpoint cannot run without a shared secret.
     */
    private String readSecret(Ini ini) throws ImportException {
        String secret = ini.get(strings[129], strings[123]);
        if ((secret == null) || secret.isEmpty() || secret.isBlank()) {
            throw new ImportException(strings[79]);
        }
        return secret;
    }

    /**
     * Reads the application id and secret, decrypting the secret when the encrypted key is present
     * and otherwise falling back to a plain value. It then checks the pair against the API before
     * returning. The timeout keeps the integration default unless a shared-secret key exists, in
     * which case it is parsed from another key. The attribute setting resolves either to a fixed
     * attribute name or to null.
     */
    private ApplicationConfiguration readApplication(Ini ini, ClientFactory clientFactory, LogintcConfiguration loginTCConfig, HttpProxy httpProxy, HttpTrust httpTrust) throws ImportException {
        ApplicationConfiguration applicationConfig = null;
        Profile.Section logintcSection = ini.get(strings[70]);
        String applicationId = logintcSection.get(strings[101]);
        String api_key = logintcSection.get(strings[51]);
        String applicationSecret = api_key;
        String sharedSecret = logintcSection.get(strings[23]);
        Integer timeout = IntegrationConfig.DEFAULT_REQUEST_TIMEOUT;
        if (sharedSecret == null) {
            timeout = IntegrationConfig.DEFAULT_REQUEST_TIMEOUT;
        } else {
            timeout = Integer.parseInt(logintcSection.get(strings[134]));
        }
        String attribute = logintcSection.get(strings[24]);

        // Only the value strings[0] selects the attribute name strings[34]; any other value passes
        // null to the ApplicationConfiguration.
        if (attribute.equals(strings[0])) {
            attribute = strings[34];
        } else {
            attribute = null;
        }

        String radiusAttribute = attribute;

        // The encrypted form wins whenever it is present; the plain key is consulted only when the
        // encrypted one is absent.
        if (api_key != null) {
            String hash = api_key;
            applicationSecret = EncryptedTextDecryptor.decrypt(key, hash);
        } else {
            applicationSecret = logintcSection.get(strings[84]);
        }
        // Null here covers both a failed decryption and a secret given in neither form.
        if (applicationSecret == null) {
            throw new ImportException(strings[89]);
        }
        try {
            // Creates a client with the imported credentials and fetches the application. A
            // response whose id differs from the configured one is rejected just as a client error
            // is.
            if (!clientFactory.create(loginTCConfig.getApiHost(), applicationId, applicationSecret, httpProxy, httpTrust)
                    .getApplication().getId().equals(applicationId)) {
                throw new ImportException(strings[50]);
            }
        } catch (LoginTCApplicationClientException ex) {
            throw new ImportException(strings[39], ex);
        } catch (InterruptedException ex) {
            throw new ImportException(strings[28], ex);
        }
        applicationConfig = new ApplicationConfiguration(applicationId, new Secret(applicationSecret), timeout, radiusAttribute);
        return applicationConfig;
    }

    /**
     * Returns name when no existing directory uses it. Otherwise it formats name with a counter
     * starting at 1 and keeps counting: if name and the variant with 1 are both taken, the variant
     * with 2 is returned. Only names already in config are checked.
     */
    private String uniqueName(UbiquitousConfig config, String name) {
        Set<String> names = config.getDirectories().stream().map(Directory::getName).collect(Collectors.toSet());
        String candidate = name;
        int i = 1;
        while (names.contains(candidate)) {
            candidate = String.format(strings[127], name, i++);
        }
        return candidate;
    }

    /**
     * Builds a RADIUS target from the section with a new id and a unique name. The encrypted
     * secret is preferred, with the plain key as fallback. When an equal target (same host, port
     * and secret) already exists, that instance is returned instead, keeping its id and name and
     * dropping the freshly made ones.
     */
    private EndpointTarget readDirectory(Profile.Section endpointSection, UbiquitousConfig usedConfig) throws ImportException {
        String endpointId = new UuidGenerator(provider).nextUuid();
        String endpointName = uniqueName(usedConfig, strings[62]);
        String endpointHost = endpointSection.get(strings[48]);
        // The parsed value is unboxed to int, so a missing or non-numeric port throws
        // NumberFormatException.
        int endpointPort = Integer.valueOf(endpointSection.get(strings[53]));
        String endpointSecret = endpointSection.get(strings[54]);
        if (endpointSecret != null) {
            String hash = endpointSecret;
            endpointSecret = EncryptedTextDecryptor.decrypt(key, hash);
        } else {
            endpointSecret = endpointSection.get(strings[67]);
        }
        if (endpointSecret == null) {
            throw new ImportException(strings[59]);
        }
        EndpointTarget directory
                = new EndpointTarget(endpointId, endpointName, endpointHost, endpointPort, new NoConfig(), new Secret(endpointSecret), false, false);

        Optional<Directory> previous = findExisting(directory, usedConfig);
        if (previous.isPresent()) {
            directory = (EndpointTarget) previous.get();
        }
        return directory;
    }

    /**
     * A null type means the variant is detected from the section, defaulting to GENERIC, while
     * provisioning passes an explicit type that overrides detection. The variant picks the base
     * name, a section value picks which of two default ports applies, and the encryption value
     * decides between no certificates or a certificate file read over SSH. The bind method becomes
     * anonymous or name-plus-secret credentials.
     */
    private DirectoryConfig readServer(Profile.Section section, UbiquitousConfig config, VariantType type) throws ImportException {
        VariantType variant = type;
        String id = new UuidGenerator(provider).nextUuid();
        if (variant == null) {
            variant = VariantType.GENERIC;
            if (section.containsKey(strings[97])) {
                variant = (section.get(strings[9]).equals(strings[47])
                        ? VariantType.MSAD : VariantType.GENERIC);
            }
        }

        String name;
        switch (variant) {
            case GENERIC:
                name = uniqueName(config, strings[71]);
                break;
            case MSAD:
                name = uniqueName(config, strings[76]);
                break;
            default:
                name = uniqueName(config, strings[71]);
                break;
        }

        String host = section.get(strings[2]);
        String defaultValue = strings[58];
        if ((section.get(strings[19]).equals(strings[27]))) {
            defaultValue = strings[122];
        }
        // An explicit port in the section overrides the default chosen above.
        int port = Integer.valueOf(section.get(strings[133], defaultValue));

        String path = null;
        Encryption cm = null;

        if (section.get(strings[36]).equals(strings[92])) {
            cm = new NoCertificates();
        } else {
            List certs = new ArrayList<>();
            // Load certificate
            path = section.get(strings[85]);
            try {
                // The certificate file is fetched before the trust mode is validated, so an
                // unsupported mode still costs a remote read.
                InputStream stream = resources.readFile(path);
                if (stream == null) {
                    throw new ImportException(strings[100]);
                }
                String data;
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
                    // Joining BufferedReader lines with "\n" turns CRLF line endings into LF and
                    // drops any final newline before parsing.
                    data = reader.lines().collect(Collectors.joining("\n"));
                }
                certs.addAll(new CertificateParser().parseCertificates(data));
            } catch (SshException ex) {
                throw new ImportException(strings[110], ex);
            } catch (IOException ex) {
                throw new ImportException(strings[49], ex);
            } catch (CertificateException ex) {
                throw new ImportException(strings[63], ex);
            }

            // Only two named trust modes are accepted; any other value aborts the import after the
            // certificates were parsed.
            if (section.get(strings[36]).equals(strings[15])) {
                cm = new CertificateTrust(false, certs);
            } else if (section.get(strings[36]).equals(strings[115])) {
                cm = new CertificateTrustBase(false, certs);
            } else {
                throw new ImportException(strings[26]);
            }
        }

        LdapConnectionConfig endpoint = new LdapConnectionConfig(host, port, cm);

        AuthenticationMethod method = null;
        // An explicit anonymous setting skips the credential keys entirely.
        if (section.containsKey(strings[95]) && section.get(strings[80]).equals(strings[56])) {
            method = new AnonymousUser();
        } else {
            String creds = section.get(strings[126]);
            String secret = section.get(strings[93]);
            if (secret != null) {
                String hash = secret;
                secret = EncryptedTextDecryptor.decrypt(key, hash);
            } else {
                secret = section.get(strings[99]);
            }
            // Anonymous binding also applies when neither name nor secret is given. A name without
            // a usable secret is an error, while a secret with no name still gives Credentials
            // with a null name.
            if (creds == null && secret == null) {
                method = new AnonymousUser();
            } else if (secret == null) {
                throw new ImportException(strings[131]);
            } else {
                method = new Credentials(creds, new Secret(secret));
            }
        }

        String user = section.get(strings[7]);
        // The search context falls back to the default at strings[42], and a missing filter key
        // yields an empty filter rather than null.
        String context = section.get(strings[21], strings[42]);
        String filter = section.containsKey(strings[41])
                ? section.get(strings[124]) : "";

        SearchConfig sConfig = new SearchConfig(method, user, context, filter);
        DirectoryConfig directory = new DirectoryConfig(id, name, variant, endpoint, sConfig);
        return directory;
    }

    /**
     * A RADIUS section takes precedence over an LDAP section, and with neither section present the
     * result is NoAuthentication. For LDAP, an equal directory already in config replaces the
     * freshly read one, and a group attribute is built only when both group keys are present.
     */
    private AuthenticationSource readSource(Ini ini, UbiquitousConfig config) throws ImportException {
        AuthenticationSource authSource = new NoAuthentication();
        if (ini.containsKey(strings[57])) {
            Profile.Section section = ini.get(strings[88]);
            EndpointTarget directory = readDirectory(section, config);
            authSource = new RadiusAuthenticationSource(directory);
        } else if (ini.containsKey(strings[66])) {
            Profile.Section ldapSection = ini.get(strings[44]);
            DirectoryConfig directory = readServer(ldapSection, config, null);
            //Is this directory defined already
            Optional<Directory> previous = findExisting(directory, config);
            if (previous.isPresent()) {
                directory = (DirectoryConfig) previous.get();
            }
            GroupAttribute groupAttr = null;
            if (ldapSection.containsKey(strings[116])) {
                if (ldapSection.containsKey(strings[107])) {
                    String member = ldapSection.get(strings[40]);
                    List<String> groups = Stream.of(ldapSection.get(strings[132]).split("")).map(String::trim).collect(Collectors.toList());
                    groupAttr = new GroupAttribute(member, groups);
                }
            }
            authSource = new LdapAuthenticationSource(directory, groupAttr);
        }

        return authSource;
    }

    /**
     * Matching ignores ids and names. RADIUS targets match on host, port and secret text, and LDAP
     * directories match on variant, connection and search settings through their equals methods.
     * The first match in config order wins, and any other Directory type always gives an empty
     * result.
     */
    private Optional<Directory> findExisting(Directory proposal, UbiquitousConfig config) {
        // Check if in existing config
        Optional<Directory> previous = Optional.empty();
        if (proposal instanceof EndpointTarget) {
            String host = ((EndpointTarget) proposal).getHost();
            Integer port = ((EndpointTarget) proposal).getPort();
            String secret = ((EndpointTarget) proposal).getSecret().asText();
            Optional<EndpointTarget> match = config.getDirectories().stream()
                    .filter(EndpointTarget.class::isInstance)
                    .map(EndpointTarget.class::cast)
                    .filter((EndpointTarget t) -> t.getHost().equals(host))
                    .filter((EndpointTarget t) -> Integer.valueOf(t.getPort()).equals(port))
                    .filter((EndpointTarget t) -> t.getSecret().asText().equals(secret))
                    .findFirst();
            if (match.isPresent()) {
                previous = Optional.of(match.get());
            }
            return previous;
        }
        if (proposal instanceof DirectoryConfig) {
            VariantType variant = ((DirectoryConfig) proposal).getVariant();
            LdapConnectionConfig endpoint = ((DirectoryConfig) proposal).getConnection();
            SearchConfig search = ((DirectoryConfig) proposal).getSearch();
            Optional<DirectoryConfig> match = config.getDirectories().stream()
                    .filter(DirectoryConfig.class::isInstance)
                    .map(DirectoryConfig.class::cast)
                    .filter((DirectoryConfig d) -> d.getVariant().equals(variant))
                    .filter((DirectoryConfig d) -> d.getConnection().equals(endpoint))
                    .filter((DirectoryConfig d) -> d.getSearch().equals(search))
                    .findFirst();
            if (match.isPresent()) {
                previous = Optional.of(match.get());
            }
        }

        return previous;
    }

    /**
     * Reads the RADIUS client side: a one-element allowed-address list, the client secret
     * (encrypted preferred), the challenge display mode, whether unknown users pass, the client
     * address attribute and up to five session attributes. The transport is fixed to UDP and the
     * remaining flags to false.
     */
    private RadiusEndpointClientConfiguration readSettings(Ini ini) throws ImportException {
        Profile.Section radiusSection = ini.get(strings[45]);
        // Arrays.asList of a single string gives a fixed-size list holding exactly that one value.
        List<String> ipaddresses = Arrays.asList(radiusSection.get(strings[4]));
        String hash = radiusSection.get(strings[22]);
        String clientSecret = hash;
        if (clientSecret != null) {
            clientSecret = EncryptedTextDecryptor.decrypt(key, hash);
        } else {
            clientSecret = radiusSection.get(strings[83]);
        }
        if (clientSecret == null) {
            throw new ImportException(strings[111]);
        }

        // EmptyMessage stays in place when the mode key is missing or its value matches none of
        // the three known modes.
        AuthenticationMode mode = new EmptyMessage();
        if (radiusSection.containsKey(strings[60])) {
            String m = radiusSection.get(strings[30]);
            if (m.equals(strings[5])) {
                mode = new IframeMode();
            } else if (m.equals(strings[135])) {
                String title = radiusSection.get(strings[12]);
                // The URL-safe decoder throws IllegalArgumentException on '+' or '/' or other
                // invalid input, and new String decodes the bytes with the platform default
                // charset.
                String decoded = new String(Base64.getUrlDecoder().decode(title));
                mode = new SimpleMessage(decoded);
            } else if (m.equals(strings[136])) {
                String title = new String(Base64.getUrlDecoder().decode(radiusSection.get(strings[120])));
                String message = new String(Base64.getUrlDecoder().decode(radiusSection.get(strings[72])));
                mode = new DetailedMessage(title, message);
            }
        }

        // Unknown users are allowed only when the value equals strings[32] exactly; any other
        // value means false.
        boolean allowUnknownUsers = radiusSection.get(strings[86])
                .equals(strings[32]) ? true : false;
        String sourceFormat = radiusSection.get(strings[1]);
        // Remains empty for every source format except strings[0], which reads the attribute name
        // from the section.
        String clientAddressAttribute = "";

        if (sourceFormat.equals(strings[0])) {
            clientAddressAttribute = radiusSection.get(strings[35]);
        } else if (sourceFormat.equals(strings[102])) {
            clientAddressAttribute = "";
        }

        final List<SessionAttribute> attributes = new ArrayList<>();

        // The session attributes are read only when the enabling flag is set. Each of the five
        // name/value pairs is added only when both of its keys are present, so the list can hold
        // zero to five entries in this fixed order.
        if (radiusSection.containsKey(strings[69])
                && radiusSection.get(strings[117]).equals(strings[91])) {
            if (radiusSection.containsKey(strings[25])) {
                if (radiusSection.containsKey(strings[104])) {
                    attributes.add(
                            new SessionAttribute(
                                    radiusSection.get(strings[65]),
                                    radiusSection.get(strings[52])
                            )
                    );
                }
            }
            if (radiusSection.containsKey(strings[46])) {
                if (radiusSection.containsKey(strings[6])) {
                    attributes.add(
                            new SessionAttribute(
                                    radiusSection.get(strings[13]),
                                    radiusSection.get(strings[43])
                            )
                    );
                }
            }
            if (radiusSection.containsKey(strings[105])) {
                if (radiusSection.containsKey(strings[61])) {
                    attributes.add(
                            new SessionAttribute(
                                    radiusSection.get(strings[38]),
                                    radiusSection.get(strings[109])
                            )
                    );
                }
            }
            if (radiusSection.containsKey(strings[11])) {
                if (radiusSection.containsKey(strings[31])) {
                    attributes.add(
                            new SessionAttribute(
                                    radiusSection.get(strings[108]),
                                    radiusSection.get(strings[73])
                            )
                    );
                }
            }
            if (radiusSection.containsKey(strings[77])) {
                if (radiusSection.containsKey(strings[125])) {
                    attributes.add(
                            new SessionAttribute(
                                    radiusSection.get(strings[3]),
                                    radiusSection.get(strings[113])
                            )
                    );
                }
            }
        }

        // Only a UDP transport is configured; the second transport slot is left null.
        TransportsConfiguration transports = new TransportsConfiguration(new UdpConfiguration(), null);

        RadiusEndpointClientConfiguration client
                = new RadiusEndpointClientConfiguration(ipaddresses, transports,
                        new Secret(clientSecret), mode, allowUnknownUsers, clientAddressAttribute,
                        false, false, false, null, attributes);

        return client;
    }

    /**
     * Defaults to AllUsers, and a provisioning section matching neither branch also leaves
     * AllUsers. A static list reads a user file over SSH and returns at once. The group branch
     * reads an LDAP server section whose variant is set by the provisioning section, reuses an
     * equal existing directory, and attaches allow and deny group lists.
     */
    private UserSource readProvisioning(Ini ini, UbiquitousConfig config) throws ImportException {
        UserSource option = new AllUsers();
        if (ini.containsKey(strings[128])) {
            Profile.Section section = ini.get(strings[130]);
            if (section.containsKey(strings[118])) {
                final List<String> users = new ArrayList<>();
                try {

                    InputStream stream = resources.readFile(section.get(strings[68]));
                    if (stream == null) {
                        throw new ImportException(strings[16]);
                    }
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            // Lines are kept as read: no trimming, blank lines and duplicates
                            // included, in file order.
                            users.add(line);
                        }
                    } catch (IOException ex) {
                        throw new ImportException(strings[64], ex);
                    }
                } catch (SshException ex) {
                    // An SSH failure while opening the file and a read failure inside it produce
                    // different import messages.
                    throw new ImportException(strings[112], ex);
                }
                option = new StaticUsers(users);
                return option;
            } else if (ini.containsKey(strings[55])) {
                Profile.Section serverSection = ini.get(strings[96]);
                DirectoryConfig directory = null;
                // The variant comes from the provisioning section, not the server section, and is
                // passed to readServer so that detection inside it is skipped.
                String variant = section.get(strings[20]);

                if (variant.equals(strings[98])) {
                    directory = readServer(serverSection, config, VariantType.GENERIC);
                } else if (section.get(strings[78]).equals(strings[37])) {
                    directory = readServer(serverSection, config, VariantType.MSAD);
                } else {
                    throw new ImportException(strings[33]);
                }

                //Is this directory defined already
                Optional<Directory> previous = findExisting(directory, config);
                if (previous.isPresent()) {
                    directory = (DirectoryConfig) previous.get();
                }
                List<String> list = new ArrayList<>();
                if (serverSection.containsKey(strings[29])) {
                    list = Stream.of(serverSection.get(strings[121]).split("")).map(String::trim).collect(Collectors.toList());
                }
                List<String> denials = new ArrayList<>();
                if (serverSection.containsKey(strings[119])) {
                    denials = Stream.of(serverSection.get(strings[87]).split("")).map(String::trim).collect(Collectors.toList());
                }
                // Both group lists stay empty when their keys are absent.
                option = new GroupMembership(directory, list, denials);
            }
        }
        return option;
    }

}
