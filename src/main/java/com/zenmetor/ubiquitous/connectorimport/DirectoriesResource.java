/*
 * Manages directory entries in the stored configuration over REST: list, read, create, update and
 * delete, dry-run validation of new or changed entries, and a credential test. Each handler reads
 * the current settings once, validates against that snapshot and derives any new configuration
 * from it, then writes the result back through the settings store. The validation-only handlers
 * add DirectoryValidator, which receives the LDAP and RADIUS factories; the create and update
 * handlers run without it. An unknown directory id raises NotFoundException from findDirectory,
 * which JAX-RS turns into a 404.
 */
package com.zenmetor.ubiquitous.connectorimport;

import com.zenmetor.ubiquitous.settings.DirectoryConfiguration;
import com.zenmetor.ubiquitous.settings.PlainCredentials;
import com.zenmetor.ubiquitous.settings.ApplicationBase;
import com.zenmetor.ubiquitous.settings.ErrorMessageResult;
import com.zenmetor.ubiquitous.settings.EnabledDefaults;
import com.zenmetor.ubiquitous.settings.ApiResult;
import com.zenmetor.ubiquitous.config.dto.group.ConnectionGroup;
import com.zenmetor.ubiquitous.config.dto.group.CreateGroup;
import com.zenmetor.ubiquitous.config.dto.group.UpdateGroup;
import com.zenmetor.ubiquitous.config.dto.group.DirectoryGroup;
import com.zenmetor.ubiquitous.validation.DirectoryValidator;
import com.zenmetor.ubiquitous.validation.ValidatorRunner;
import com.zenmetor.ubiquitous.validation.TrustedHostValidator;
import com.zenmetor.ubiquitous.validation.DirectorySettingsValidator;
import com.zenmetor.ubiquitous.validation.NewDirectoryValidator;
import com.zenmetor.ubiquitous.validation.DirectoryPairValidator;
import com.zenmetor.ubiquitous.a.c.Authorized;
import com.zenmetor.ubiquitous.a.c.ConnectorSetupComplete;
import com.zenmetor.ubiquitous.a.c.DirectoryTester;
import com.zenmetor.ubiquitous.config.ConfigurationException;
import com.zenmetor.ubiquitous.config.UbiquitousConfig;
import com.zenmetor.ubiquitous.config.Directory;
import com.zenmetor.ubiquitous.config.FileEntry;
import com.zenmetor.ubiquitous.config.CustomFactor;
import com.zenmetor.ubiquitous.config.ActiveDirectoryConfiguration;
import com.zenmetor.ubiquitous.appliance.ByteSink;
import com.zenmetor.ubiquitous.appliance.ZoneClock;
import com.zenmetor.ubiquitous.appliance.SettingsStore;
import com.zenmetor.ubiquitous.appliance.ServiceFactory;
import com.zenmetor.ubiquitous.appliance.RateLimitStore;
import com.zenmetor.ubiquitous.appliance.RadiusClientProvider;
import com.zenmetor.ubiquitous.certificate.UuidGenerator;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;

@Authorized
@ConnectorSetupComplete
@Path("directories")
public class DirectoriesResource {
    
    @Context
    private SettingsStore configStore;
    
    @Context
    private ZoneClock clock;
    
    /**
     * Randomness source for the ids of new directories in createDirectory.
     */
    @Context
    private ByteSink random;
    
    /**
     * Both factories are handed to DirectoryValidator and DirectoryTester.
     */
    @Context
    private ServiceFactory ldapFactory;
    
    @Context
    private RadiusClientProvider radiusFactory;
    
    @Context
    private RateLimitStore rateLimitStore;
    
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public List<DirectoryConfiguration> listDirectories() {
        // One snapshot supplies both the directories and the endpoints matched to them below.
        var settings = configStore.getSettings();
        var now = clock.now();
        // Reads the store a second time for the configured time zone passed to each conversion.
        TimeZone timezone = clock.findZone(configStore.getSettings().getSettings().getTimeZone());
        // CustomFactor entries are left out of the listing.
        var directories = settings.getDirectories().stream()
                .filter(dir -> !(dir instanceof CustomFactor))
                .map(dir -> DirectoryConfiguration.fromConfiguration(dir, now, timezone))
                .collect(Collectors.toList());
        for (var dir : directories) {
            // Attaches every endpoint whose collected factors include this directory's id; e.g. 3
            // directories and 5 endpoints mean 15 factor lists are collected and scanned.
            dir.endpoints = settings.getEndpoints().stream()
                    .filter(b -> b.collectFactors().stream()
                    .map(Directory::getId).collect(Collectors.toList()).contains(dir.id))
                    .map(endpoint -> ApplicationBase.fromConfiguration(endpoint, now, timezone))
                    .collect(Collectors.toList());
        }
        return directories;
    }
    
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createDirectory(DirectoryConfiguration dto) throws ConfigurationException {
        var settings = configStore.getSettings();
        // Checks trusted host, settings and pairing against the current settings for the directory
        // and create groups; no DirectoryValidator runs here.
        var violations = new ValidatorRunner()
                .withConstraintValidator(new TrustedHostValidator(settings))
                .withConstraintValidator(new DirectorySettingsValidator(settings))
                .withConstraintValidator(new DirectoryPairValidator(settings))
                .validate(dto, DirectoryGroup.class, CreateGroup.class);
        if (violations.isEmpty()) {
            // The new id comes from UuidGenerator fed by the injected random source.
            var dir = dto.toNewConfiguration(settings, new UuidGenerator(random).nextUuid());
            configStore.setSettings(settings.withDirectory(dir));
        }
        // 201 on success and 400 otherwise; the body is the violation result in both cases.
        return Response.status(violations.isEmpty() ? Response.Status.CREATED : Response.Status.BAD_REQUEST)
                .entity(ApiResult.fromViolations(violations))
                .build();
    }
    
    @POST
    @Path("validations")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response validateNewDirectory(DirectoryConfiguration dto) {
        var settings = configStore.getSettings();
        // Runs the create checks plus NewDirectoryValidator, DirectoryValidator and the update
        // group; nothing is stored, so only the status and violations matter.
        var violations = new ValidatorRunner()
                .withConstraintValidator(new TrustedHostValidator(settings))
                .withConstraintValidator(new NewDirectoryValidator())
                .withConstraintValidator(new DirectorySettingsValidator(settings))
                .withConstraintValidator(new DirectoryPairValidator(settings))
                .withConstraintValidator(new DirectoryValidator(settings, ldapFactory, radiusFactory))
                .validate(dto, DirectoryGroup.class, CreateGroup.class, UpdateGroup.class);
        return Response.status(violations.isEmpty() ? Response.Status.OK : Response.Status.BAD_REQUEST)
                .entity(ApiResult.fromViolations(violations))
                .build();
    }
    
    @GET
    @Path("{directoryId}")
    @Produces(MediaType.APPLICATION_JSON)
    public DirectoryConfiguration getDirectory(@PathParam("directoryId") String id) {
        var settings = configStore.getSettings();
        var now = clock.now();
        TimeZone timezone = clock.findZone(configStore.getSettings().getSettings().getTimeZone());
        // An unknown id throws before conversion; unlike listDirectories, the endpoints field is
        // not filled here.
        return DirectoryConfiguration.fromConfiguration(findDirectory(settings, id), now, timezone);
    }
    
    @PUT
    @Path("{directoryId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateDirectory(@PathParam("directoryId") String id, DirectoryConfiguration modDto) throws ConfigurationException {
        var settings = configStore.getSettings();
        // Resolved before validation, so an unknown id gives 404 instead of a validation result.
        var oldDir = findDirectory(settings, id);
        // Each validator is given the existing directory; the groups are the connection and create
        // groups, not DirectoryGroup.
        var violations = new ValidatorRunner()
                .withConstraintValidator(new TrustedHostValidator(settings, oldDir))
                .withConstraintValidator(new DirectorySettingsValidator(settings, oldDir))
                .withConstraintValidator(new DirectoryPairValidator(settings, oldDir))
                .validate(modDto, ConnectionGroup.class, CreateGroup.class);
        if (violations.isEmpty()) {
            // Built by merging the request into the existing entry; withDirectory then takes it
            // just as it takes a newly created one.
            var dir = modDto.toExistingConfiguration(oldDir, settings);
            configStore.setSettings(settings.withDirectory(dir));
        }
        return Response.status(violations.isEmpty() ? Response.Status.OK : Response.Status.BAD_REQUEST)
                .entity(ApiResult.fromViolations(violations))
                .build();
    }
    
    @DELETE
    @Path("{directoryId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteDirectory(@PathParam("directoryId") String id) throws ConfigurationException {
        var settings = configStore.getSettings();
        var dir = findDirectory(settings, id);
        // Deletion is blocked if any other FileEntry or ActiveDirectoryConfiguration lists this
        // directory among its children.
        var usedByAnotherDirectory = settings.getDirectories().stream()
                .filter(v -> !v.getId().equals(id))
                .filter(v -> v instanceof FileEntry || v instanceof ActiveDirectoryConfiguration)
                .anyMatch(aggregator -> aggregator.getChildren().contains(dir));
        // Endpoints are scanned only when no directory uses it; membership here is by object
        // containment, whereas listDirectories matches by id.
        var usedByAnotherFactor = !usedByAnotherDirectory &&
                settings.getEndpoints().stream().anyMatch(b -> b.collectFactors().contains(dir));
        // Either conflict returns 409 with one of the two decoded messages and leaves the settings
        // unchanged; otherwise the directory is removed and the settings saved.
        return usedByAnotherDirectory ?
                Response.status(Response.Status.CONFLICT).entity(new ErrorMessageResult(decodedStrings[1])).build() :
                usedByAnotherFactor ? 
                        Response.status(Response.Status.CONFLICT).entity(new ErrorMessageResult(decodedStrings[0])).build() : 
                        updateResponse(settings.withoutDirectory(dir));
    }
    
    @POST
    @Path("{directoryId}/validations")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response validateDirectoryUpdate(@PathParam("directoryId") String directoryId, DirectoryConfiguration modDto) {
        var settings = configStore.getSettings();
        var oldDir = findDirectory(settings, directoryId);
        // Runs the same checks as the update save plus DirectoryValidator for the existing entry
        // and the update group; nothing is stored.
        var violations = new ValidatorRunner()
                .withConstraintValidator(new TrustedHostValidator(settings, oldDir))
                .withConstraintValidator(new DirectoryValidator(settings, oldDir, ldapFactory, radiusFactory))
                .withConstraintValidator(new DirectorySettingsValidator(settings, oldDir))
                .withConstraintValidator(new DirectoryPairValidator(settings, oldDir))
                .validate(modDto, ConnectionGroup.class, CreateGroup.class, UpdateGroup.class);
        return Response.status(violations.isEmpty() ? Response.Status.OK : Response.Status.BAD_REQUEST)
                .entity(ApiResult.fromViolations(violations))
                .build();
    }
    
    @POST
    @Path("{directoryId}/tests")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response testDirectory(@PathParam("directoryId") String id, PlainCredentials params) {
        var settings = configStore.getSettings();
        var dir = findDirectory(settings, id);
        // Tries the supplied username and password against the stored directory, not against
        // directory settings sent in the request.
        var result = new DirectoryTester(dir, ldapFactory, radiusFactory).test(params.username, params.password);
        // The tester's result is the body for both outcomes; its success flag picks 200 or 400.
        return Response.status(result.success ? Response.Status.OK : Response.Status.BAD_REQUEST)
                .entity(result)
                .build();
    }
    
    /**
     * Persists first; if the store throws ConfigurationException, no response is built and the
     * exception propagates.
     */
    private Response updateResponse(UbiquitousConfig newSettings) throws ConfigurationException {
        configStore.setSettings(newSettings);
        return Response.status(Response.Status.OK).entity(new EnabledDefaults()).build();
    }
    
    /**
     * Compares ids exactly; if two entries share an id, the first in stored order wins.
     */
    private Directory findDirectory(UbiquitousConfig settings, String id) {
        return settings.getDirectories().stream()
                .filter(v -> v.getId().equals(id))
                .findFirst()
                .orElseThrow(() -> new NotFoundException());
    }
    /**
     * Two entries, used as the 409 messages in deleteDirectory.
     */
    private static final String[] decodedStrings;
    
    // Decodes the string table used by this resource
    static {
        // Uses the same segment layout and seven-position XOR key cycle as ConnectorResource's
        // table, with its own first length and key values.
        String[] strings = new String[2];
        int count = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        // Length of the first segment; later lengths are read from the character after each
        // segment.
        char segmentLength = '2';
        int index = -1;
        while (true) {
            index++;
            char[] chars = encoded.substring(index, index + segmentLength).toCharArray();
            int pos = 0;
            do {
                int mask;
                switch (pos % 7) {
                    case 0:
                        mask = 60;
                        break;
                    case 1:
                        mask = 110;
                        break;
                    case 2:
                        mask = 82;
                        break;
                    case 3:
                        mask = 31;
                        break;
                    case 4:
                        mask = 122;
                        break;
                    case 5:
                        mask = 61;
                        break;
                    default:
                        mask = 126;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ (34 ^ mask));
                pos++;
            } while (pos < chars.length);
            strings[count++] = new String(chars).intern();
            if ((index += segmentLength) >= encodedLength) {
                break;
            }
            segmentLength = encoded.charAt(index);
        }
        decodedStrings = strings;
    }
}
