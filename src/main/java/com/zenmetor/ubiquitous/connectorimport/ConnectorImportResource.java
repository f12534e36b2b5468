/*
 * Handles connector setup requests under /connector/import, in two flows. In the legacy SSH flow,
 * the initial endpoint validates host credentials and returns the host's IP address and
 * fingerprint. The verification and import endpoints then take credentials carrying a fingerprint
 * and open a ProfileImporter through the shared ContextFactory. Verification only returns the
 * imported channel levels, while import stores the new configuration and may push NTP settings to
 * the appliance. The package endpoint decrypts an uploaded package with a supplied key and
 * restores it, unless its version is newer than the appliance's. Error text and log formats come
 * from a message table built once when the class loads.
 */
package com.zenmetor.ubiquitous.connectorimport;

import com.zenmetor.ubiquitous.config.dto.group.HostCredentialsGroup;
import com.zenmetor.ubiquitous.settings.ApiResult;
import com.zenmetor.ubiquitous.settings.ErrorMessageResult;
import com.zenmetor.ubiquitous.settings.ErrorsResult;
import com.zenmetor.ubiquitous.settings.ImportHostResult;
import com.zenmetor.ubiquitous.settings.EnabledDefaults;
import com.zenmetor.ubiquitous.settings.ErrorDetails;
import com.zenmetor.ubiquitous.settings.HostCredentials;
import com.zenmetor.ubiquitous.settings.FingerprintedCredentials;
import com.zenmetor.ubiquitous.settings.HostFingerprint;
import com.zenmetor.ubiquitous.settings.ConfigurationBundle;
import com.zenmetor.ubiquitous.validation.ValidatorRunner;
import com.zenmetor.ubiquitous.a.c.Authorized;
import com.zenmetor.ubiquitous.a.c.ConnectorSetupComplete;
import com.zenmetor.ubiquitous.config.ConfigurationException;
import com.zenmetor.ubiquitous.config.LogintcConfiguration;
import com.zenmetor.ubiquitous.config.HttpProxy;
import com.zenmetor.ubiquitous.config.HttpTrust;
import com.zenmetor.ubiquitous.config.UbiquitousConfig;
import com.zenmetor.ubiquitous.appliance.ApplianceService.ApplianceServiceRuntimeException;
import com.zenmetor.ubiquitous.appliance.ImportException;
import com.zenmetor.ubiquitous.appliance.ByteSink;
import com.zenmetor.ubiquitous.appliance.SettingsStore;
import com.zenmetor.ubiquitous.appliance.ProfileImporter;
import com.zenmetor.ubiquitous.appliance.ContextFactory;
import com.zenmetor.ubiquitous.appliance.Credentials;
import com.zenmetor.ubiquitous.appliance.ConfigHolder;
import com.zenmetor.ubiquitous.appliance.ChannelLevels;
import com.zenmetor.ubiquitous.appliance.ClientFactory;
import com.zenmetor.ubiquitous.appliance.Appliance;
import com.zenmetor.ubiquitous.certificate.ExportHelper.ExportHelperException;
import com.zenmetor.ubiquitous.certificate.ExportHelper.InvalidPackageExportHelperException;
import com.zenmetor.ubiquitous.certificate.ExportHelper.UnsupportedPackageExportHelperException;
import com.zenmetor.ubiquitous.certificate.PackageCrypto;
import com.zenmetor.ubiquitous.certificate.PackageData;

import jakarta.validation.ConstraintViolation;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;
import org.jboss.resteasy.plugins.providers.multipart.InputPart;
import org.jboss.resteasy.plugins.providers.multipart.MultipartFormDataInput;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static jakarta.ws.rs.core.Response.Status.BAD_REQUEST;
import static jakarta.ws.rs.core.Response.Status.OK;

@Authorized
@ConnectorSetupComplete
@Path("/connector/import")
public class ConnectorImportResource {

    private static final Logger logger = LoggerFactory.getLogger(ConnectorImportResource.class);

    /**
     * Every request method reads the injected fields below, and none of the shown code reassigns
     * them.
     */
    @Context
    private SettingsStore settingsStore;

    @Context
    private ClientFactory clientFactory;

    @Context
    private ContextFactory contextFactory;

    /**
     * This sink is handed unchanged to every createImporter call.
     */
    @Context
    private ByteSink random;

    @Context
    private Appliance appliance;

    // Positional XOR masks used when unpacking the message table.
    private static final int[] MASK = {52, 26, 45, 63, 65, 101, 124};

    /**
     * All 14 entries, indexes 0 to 13, are used below as log formats, form part names or error
     * texts, so the array must stay fully populated.
     */
    private static final String[] MESSAGES;

    static {
        String[] messages = new String[14];
        // The first call returns the next free index, so the second call appends its strings right
        // after the first call's strings.
        int count = unpack("", 94, 79, messages, 0);
        unpack("", 30, 110, messages, count);
        MESSAGES = messages;
    }

    /**
     * Splits a blob of length-prefixed chunks (the first chunk's length is given) into
     * strings, unmasking each character with the key and the positional mask.
     */
    private static int unpack(String blob, int firstLength, int key, String[] target, int index) {
        // Each chunk is read as length characters starting at position, and the single character
        // after a chunk is taken as the next chunk's length.
        int length = firstLength;
        int position = 0;
        while (true) {
            char[] chars = blob.substring(position, position + length).toCharArray();
            // The mask index restarts at 0 for every chunk. For example, with key 79 the first
            // character of a chunk is XORed with 79 ^ 52 = 123, and the eighth character wraps
            // back to MASK[0]. Because XOR is its own inverse, the same step would also produce
            // the masked form.
            for (int i = 0; i < chars.length; i++) {
                chars[i] = (char) (chars[i] ^ (key ^ MASK[i % 7]));
            }
            target[index++] = new String(chars).intern();
            position += length;
            // The loop ends only once a chunk finishes at or past the blob's end, and the returned
            // index is one past the last string written.
            if (position >= blob.length()) {
                return index;
            }
            length = blob.charAt(position);
            position++;
        }
    }

    /**
     * Returns 400 with the violations if validation under HostCredentialsGroup fails. Otherwise it
     * returns the host name together with the IP address and fingerprint reported for the given
     * username.
     */
    @POST
    @Path("legacy-ssh/verification/initial")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response verifyLegacySshInitial(HostCredentials hostCredentials) {

        boolean isDemoMode = LogResource.getCurrentValue() != null;
        Set<ConstraintViolation<HostCredentials>> connectorViolations =
                new ValidatorRunner().validate(hostCredentials, HostCredentialsGroup.class);

        if (!connectorViolations.isEmpty()) {
            return Response.status(BAD_REQUEST)
                    .entity(ApiResult.fromViolations(connectorViolations))
                    .build();
        } else {
            // try-with-resources closes the importer on both the success path and the
            // ImportException path.
            try (ProfileImporter importer = contextFactory.createImporter(random, hostCredentials.host)) {
                Credentials creds = importer.getCredentials(hostCredentials.username);
                return Response.status(OK).entity(
                        new ImportHostResult(new HostFingerprint(
                                hostCredentials.host, creds.getIpAddress(), creds.getFingerprint()))).build();
            } catch (ImportException e) {
                // MESSAGES[11] is a format string with one placeholder filled from the exception
                // message, and MESSAGES[1] is the second ErrorDetails argument.
                return Response.status(BAD_REQUEST).entity(new ErrorsResult(new ErrorDetails(
                        String.format(MESSAGES[11], e.getMessage()),
                        MESSAGES[1]))).build();
            }
        }
    }

    /**
     * Runs the profile import against the fingerprinted host and returns the resulting channel
     * levels as a ConfigurationBundle, without storing anything.
     */
    @POST
    @Path("legacy-ssh/verification")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response verifyLegacySsh(FingerprintedCredentials fingerprintedCredentials) {

        boolean isDemoMode = LogResource.getCurrentValue() != null;
        // orElseThrow throws NoSuchElementException when no LoginTC configuration is stored. Proxy
        // and trust settings are optional and are passed as null when absent.
        LogintcConfiguration loginTcConfig = settingsStore.getSettings().getLoginTc().orElseThrow();
        HttpProxy httpProxy = settingsStore.getSettings().getSettings().getHttpProxy().orElse(null);
        HttpTrust httpTrust = settingsStore.getSettings().getSettings().getHttpsTrust().orElse(null);
        try (ProfileImporter importer = contextFactory.createImporter(random, fingerprintedCredentials.host)) {
            ChannelLevels levels = importer.importProfile(fingerprintedCredentials.username, fingerprintedCredentials.password,
                    fingerprintedCredentials.fingerprint, clientFactory, loginTcConfig, httpProxy, httpTrust);
            return Response.status(OK).entity(ConfigurationBundle.from(levels)).build();
        }
    }

    /**
     * Imports the full configuration from the host, persists it and answers with EnabledDefaults.
     * Import, configuration and appliance failures each become a 400 with a formatted message.
     */
    @POST
    @Path("legacy-ssh")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response importLegacySsh(FingerprintedCredentials fingerprintedCredentials) {

        // The settings are read once, so the merge in importAll and the LoginTC, proxy and trust
        // values all come from the same snapshot.
        UbiquitousConfig currentConfig = settingsStore.getSettings();
        LogintcConfiguration loginTcConfig = currentConfig.getLoginTc().orElseThrow();
        HttpProxy httpProxy = currentConfig.getSettings().getHttpProxy().orElse(null);
        boolean isDemoMode = LogResource.getCurrentValue() != null;
        HttpTrust httpTrust = currentConfig.getSettings().getHttpsTrust().orElse(null);
        try (ProfileImporter importer = contextFactory.createImporter(random, fingerprintedCredentials.host)) {
            ConfigHolder config = importer.importAll(fingerprintedCredentials.username, fingerprintedCredentials.password,
                    fingerprintedCredentials.fingerprint, currentConfig, clientFactory, loginTcConfig, httpProxy, httpTrust);
            // The configuration is stored before NTP is applied, so an
            // ApplianceServiceRuntimeException from setNtpSettings still leaves the new
            // configuration saved.
            settingsStore.setSettings(config.getConfig());
            // NTP settings reach the appliance only in demo mode or when the appliance reports
            // ready. Otherwise only the stored configuration changes.
            if (isDemoMode || appliance.isReady()) {
                appliance.setNtpSettings(config.getNtpSettings());
            }
            return Response.status(OK).entity(new EnabledDefaults()).build();
        } catch (ImportException e) {
            return Response.status(BAD_REQUEST).entity(new ErrorMessageResult(
                    String.format(MESSAGES[5], e.getMessage()))).build();
        } catch (ConfigurationException e) {
            // Configuration and appliance failures share the MESSAGES[7] format, and only the
            // exception message tells them apart.
            return Response.status(BAD_REQUEST).entity(new ErrorMessageResult(
                    String.format(MESSAGES[7], e.getMessage()))).build();
        } catch (ApplianceServiceRuntimeException e) {
            return Response.status(BAD_REQUEST).entity(new ErrorMessageResult(
                    String.format(MESSAGES[7], e.getMessage()))).build();
        }
    }

    @POST
    @Path("/package")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.APPLICATION_JSON)
    public Response importPackage(MultipartFormDataInput input) {
        // Here the flag decides whether the decrypted package is actually restored.
        boolean isDemoMode = LogResource.getCurrentValue() != null;
        PackageData packageData;
        byte[] secretKey;
        String fileContents;
        try {
            Map<String, List<InputPart>> map = input.getFormDataMap();

            // Only the first part under each name is read. If a part is absent, map.get returns
            // null and the chain throws NullPointerException before any decryption.
            secretKey = map.get(MESSAGES[10])
                    .get(0)
                    .getBody(InputStream.class, null)
                    .readAllBytes();

            // new String(byte[]) decodes with the platform default charset.
            fileContents = new String(
                    input.getFormDataMap().get(MESSAGES[3])
                    .get(0)
                    .getBody(InputStream.class, null)
                    .readAllBytes());
        } catch (IOException e) {
            // Read failures become an unchecked exception, and the finally block closes the
            // multipart input on both paths before decryption starts.
            throw new RuntimeException(MESSAGES[2], e);
        } finally {
            input.close();
        }
        try {
            packageData = PackageCrypto.decryptPackage(secretKey, fileContents);
            // Maven version ordering is used. For example, appliance 2.3.0 against package 2.4.1
            // compares below zero and is rejected, while 2.4.1 against 2.3.0 proceeds to restore.
            ArtifactVersion app = new DefaultArtifactVersion(appliance.getVersion());
            ArtifactVersion pkg = new DefaultArtifactVersion(packageData.getVersion());
            // In demo mode decryption and version parsing still run, so bad packages are still
            // reported, but nothing is restored and OK is returned.
            if (!isDemoMode) {
                if (app.compareTo(pkg) < 0) {
                    logger.warn(MESSAGES[9], packageData.getVersion(), appliance.getVersion());
                    return Response.status(BAD_REQUEST)
                        .entity(ErrorsResult.fromErrors(Set.of(ErrorDetails.of(MESSAGES[0]))))
                        .build();
                } else {
                    // The appliance backup is restored before the configuration data is stored. If
                    // restoreBackup throws, the stored settings stay unchanged.
                    appliance.restoreBackup(packageData.getApplianceSettings());
                    settingsStore.setData(packageData.getConfiguration());
                }
            }
        } catch (InvalidPackageExportHelperException e) {
            logger.warn(MESSAGES[4], e);
            return Response.status(BAD_REQUEST)
                .entity(ErrorsResult.fromErrors(Set.of(ErrorDetails.of(MESSAGES[12]))))
                .build();
        } catch(UnsupportedPackageExportHelperException e) {
            logger.warn(MESSAGES[13], e);
            return Response.status(BAD_REQUEST)
                .entity(ErrorsResult.fromErrors(Set.of(ErrorDetails.of(MESSAGES[6]))))
                .build();
        } catch (ExportHelperException e) {
            // This branch logs with the same format as the unsupported-package branch but answers
            // with a different message, MESSAGES[8].
            logger.warn(MESSAGES[13], e);
            return Response.status(BAD_REQUEST)
                .entity(ErrorsResult.fromErrors(Set.of(ErrorDetails.of(MESSAGES[8]))))
                .build();
        }
        // Reached both after a successful restore and in demo mode, where nothing was restored.
        return Response.status(OK).entity(new EnabledDefaults()).build();
    }

}
