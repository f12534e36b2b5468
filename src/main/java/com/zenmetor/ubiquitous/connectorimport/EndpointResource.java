/*
 * Serves the JAX-RS "endpoints" resource, which lists, creates, edits and deletes the RADIUS and
 * LDAP endpoints kept in the settings store, and lists or removes the blocked IP entries of RADIUS
 * endpoints. Each write method reads one settings snapshot, runs a ValidatorRunner with constraint
 * validators bound to that snapshot, and only when no violations result stores a new snapshot
 * built with withEndpoint or withoutEndpoint. The paired ".../validations" methods run the same
 * checks and save nothing, so input can be checked before it is submitted. Read methods build
 * views through toEndpointView, which calls the remote application API for every endpoint it
 * renders.
 */
package com.zenmetor.ubiquitous.connectorimport;

import com.zenmetor.client.LoginTCApplicationClientException;
import com.zenmetor.ubiquitous.settings.AuthenticationMethod;
import com.zenmetor.ubiquitous.settings.IntegrationConfig;
import com.zenmetor.ubiquitous.config.dto.group.ApplicationCreateValidation;
import com.zenmetor.ubiquitous.config.dto.group.ApplicationValidation;
import com.zenmetor.ubiquitous.config.dto.group.ChallengeValidation;
import com.zenmetor.ubiquitous.config.dto.group.UpdateValidation;
import com.zenmetor.ubiquitous.config.dto.group.CreateValidation;
import com.zenmetor.ubiquitous.settings.ApiResult;
import com.zenmetor.ubiquitous.settings.EnabledDefaults;
import com.zenmetor.ubiquitous.settings.RadiusGroups;
import com.zenmetor.ubiquitous.settings.ClientConfiguration;
import com.zenmetor.ubiquitous.settings.IpAddressPage;
import com.zenmetor.ubiquitous.settings.RadiusClientSettings;
import com.zenmetor.ubiquitous.settings.ApplicationSummary;
import com.zenmetor.ubiquitous.settings.ApplicationBase;
import com.zenmetor.ubiquitous.settings.LdapAuthSource;
import com.zenmetor.ubiquitous.settings.RadiusAuthSource;
import com.zenmetor.ubiquitous.settings.AuthenticationConfig;
import com.zenmetor.ubiquitous.settings.EndpointName;
import com.zenmetor.ubiquitous.settings.BlockStatus;
import com.zenmetor.ubiquitous.validation.ApplicationValidator;
import com.zenmetor.ubiquitous.validation.ValidatorRunner;
import com.zenmetor.ubiquitous.validation.RadiusConstraintValidator;
import com.zenmetor.ubiquitous.validation.ConfigEntryTypeValidator;
import com.zenmetor.ubiquitous.validation.LdapConstraintValidator;
import com.zenmetor.ubiquitous.validation.RadiusEndpointValidator;
import com.zenmetor.ubiquitous.a.c.Authorized;
import com.zenmetor.ubiquitous.a.c.ConnectorSetupComplete;
import com.zenmetor.ubiquitous.a.c.PageIntegerQueryParam;
import com.zenmetor.ubiquitous.config.ConfigurationException;
import com.zenmetor.ubiquitous.config.LogintcConfiguration;
import com.zenmetor.ubiquitous.config.Secret;
import com.zenmetor.ubiquitous.config.Endpoint;
import com.zenmetor.ubiquitous.config.LdapEndpoint;
import com.zenmetor.ubiquitous.config.RadiusEndpoint;
import com.zenmetor.ubiquitous.config.ApplicationConfiguration;
import com.zenmetor.ubiquitous.config.LdapAuthenticationSource;
import com.zenmetor.ubiquitous.config.UbiquitousConfig;
import com.zenmetor.ubiquitous.appliance.ByteSink;
import com.zenmetor.ubiquitous.appliance.ZoneClock;
import com.zenmetor.ubiquitous.appliance.SettingsStore;
import com.zenmetor.ubiquitous.appliance.ClientFactory;
import com.zenmetor.ubiquitous.appliance.RateLimitStore;
import com.zenmetor.ubiquitous.appliance.RateLimitBucket;
import com.zenmetor.ubiquitous.certificate.UuidGenerator;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

/**
 * Endpoints are looked up by id through findEndpoint, findRadiusEndpoint or findLdapEndpoint, so
 * an unknown id, or an id of the wrong endpoint kind, ends the request with 404 before any
 * validation runs.
 */
@Authorized
@ConnectorSetupComplete
@Path("endpoints")
public class EndpointResource {
	/**
	 * Every request reads the settings through getSettings and replaces them with setSettings.
	 * Methods keep the snapshot in a local variable so that validation and the stored update work
	 * from the same state.
	 */
	@Context
	private SettingsStore configurationRepository;
	/**
	 * Builds remote application clients from the configured API host, application id, API key,
	 * proxy and trust settings; used by toEndpointView, by the create callback and by
	 * ApplicationValidator.
	 */
	@Context
	private ClientFactory clientFactory;
	/**
	 * Feeds the UuidGenerator that gives each new endpoint its id in createEndpoint.
	 */
	@Context
	private ByteSink random;
	/**
	 * Holds the rate-limit buckets of each RADIUS endpoint; read for counts and listings, and
	 * cleared per address by deleteBlockedIpAddress.
	 */
	@Context
	private RateLimitStore blockedIpService;
	/**
	 * Provides the current instant and resolves the configured time zone name, so that timestamps
	 * in views are rendered in the appliance's zone.
	 */
	@Context
	private ZoneClock clock;

	/**
	 * Rows per page of blocked addresses. The page count is a ceiling division, so 51 matches give
	 * 51 / 25 = 2 plus 1 for the remainder, which is 3 pages.
	 */
	public static final int PAGE_SIZE = 25;

	/**
	 * Eight interned strings filled once by the static block below. Methods read them by index,
	 * either to choose a default RADIUS IP attribute name or as format patterns for the image
	 * data.
	 */
	private static final String[] STRINGS;

	// decodes the string table from its packed form
	static {
		// Entries are stored in order of decoding. The count carries on across both packed
		// sources, so entries of the second source follow those of the first.
		final String[] strings = new String[8];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		// Length of the first chunk only. Every later length is read from the character that
		// directly follows the previous chunk.
		char chunkLength = '\u0012';
		int key = 101;
		boolean firstPacked = true;
		// Starts at -1 because the loop increments before it reads. The same increment later steps
		// over the length character that separates chunks.
		int offset = -1;
		while (true) {
			offset++;
			final char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
			int position = 0;
			// Each character of the chunk is XORed with the key combined with a mask. The mask is
			// chosen by position modulo 7, so the mask pattern repeats every seven characters and
			// restarts at the beginning of every chunk.
			do {
				int mask;
				switch (position % 7) {
				case 0:
					mask = 60;
					break;
				case 1:
					mask = 31;
					break;
				case 2:
					mask = 44;
					break;
				case 3:
					mask = 120;
					break;
				case 4:
					mask = 63;
					break;
				case 5:
					mask = 71;
					break;
				default:
					mask = 104;
					break;
				}
				chars[position] = (char) (chars[position] ^ (key ^ mask));
				position++;
			} while (position < chars.length);
			// Interning makes all references to one decoded value share a single String instance.
			strings[count++] = new String(chars).intern();
			offset += chunkLength;
			// More data remains in the current source, so the next character gives the length of
			// the next chunk and the loop continues.
			if (offset < packedLength) {
				chunkLength = packed.charAt(offset);
				continue;
			}
			// When the first source is exhausted, decoding switches to the second source with its
			// own key and first chunk length. When the second source is also exhausted, the loop
			// ends.
			if (!firstPacked) {
				break;
			}
			firstPacked = false;
			packed = "";
			packedLength = packed.length();
			chunkLength = '\u0018';
			key = 19;
			offset = -1;
		}
		STRINGS = strings;
	}

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public List<ApplicationBase> listEndpoints() throws InterruptedException {
		// Views keep the order of the configured endpoints. Each view makes remote calls in
		// toEndpointView, so the time this takes grows with the number of endpoints, and an
		// InterruptedException stops the whole listing.
		final var configuration = configurationRepository.getSettings();
		final var now = clock.now();
		final var timeZone = clock.findZone(
				configurationRepository.getSettings().getSettings().getTimeZone());
		final List<ApplicationBase> list = new ArrayList<ApplicationBase>();
		for (final Endpoint endpoint : configuration.getEndpoints()) {
			list.add(toEndpointView(endpoint, now, timeZone));
		}
		return list;
	}

	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response createEndpoint(final ApplicationBase view) throws ConfigurationException {
		final var configuration = configurationRepository.getSettings();
		// Missing timeouts get the class default before validation, so validators and the stored
		// configuration never see a null timeout.
		if (view.application.requestTimeout == null) {
			view.application.requestTimeout = IntegrationConfig.DEFAULT_REQUEST_TIMEOUT;
		}
		// Only an explicitly empty name is replaced; a null name stays null because
		// "".equals(null) is false. The default depends on whether the type matches table entry 1:
		// entry 4 if it does, entry 5 otherwise.
		if ("".equals(view.application.radiusIpAddressAttributeName)) {
			view.application.radiusIpAddressAttributeName = STRINGS[1].equals(view.application.type)
					? STRINGS[4]
					: STRINGS[5];
		}
		// Applies the same three validators as validateRadiusCreate, run here against the whole
		// create request under the CreateValidation group.
		final var validations = new ValidatorRunner()
				.withConstraintValidator(new RadiusConstraintValidator(configuration))
				.withConstraintValidator(new LdapConstraintValidator(configuration))
				.withConstraintValidator(new RadiusEndpointValidator()).validate(view,
						CreateValidation.class);
		if (validations.isEmpty()) {
			// The new endpoint gets a fresh UUID. The callback gives toNewConfiguration the
			// application type display string by building a client for the given id and key.
			// Client and interrupt failures there are wrapped in RuntimeException, so they escape
			// the request instead of becoming a 400 response.
			final var endpoint = view.toNewConfiguration(
					configuration, new UuidGenerator(random).nextUuid(),
					(applicationId, apiKey) -> {
						try {
							return clientFactory.create(configurationRepository.getSettings()
									.getLoginTc().orElseThrow().getApiHost(), applicationId, apiKey,
									configurationRepository.getSettings().getSettings().getHttpProxy()
											.orElse(null),
									configurationRepository.getSettings().getSettings().getHttpsTrust()
											.orElse(null))
									.getApplication().getTypeDisplayString();
						} catch (LoginTCApplicationClientException | InterruptedException e) {
							throw new RuntimeException(e);
						}
					});
			// Stored only after validation succeeds; a rejected request leaves the settings
			// unchanged.
			configurationRepository.setSettings(configuration.withEndpoint(endpoint));
		}
		// Both outcomes use an ApiResult built from the violations. On success the set is empty
		// and the status is 201; otherwise the status is 400.
		return Response.status(validations.isEmpty() ? Response.Status.CREATED
				: Response.Status.BAD_REQUEST).entity(ApiResult.fromViolations(validations)).build();
	}

	@POST
	@Path("create-validations/application")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response validateApplicationCreate(final IntegrationConfig view) {
		final var configuration = configurationRepository.getSettings();
		if (view.requestTimeout == null) {
			view.requestTimeout = IntegrationConfig.DEFAULT_REQUEST_TIMEOUT;
		}
		if ("".equals(view.radiusIpAddressAttributeName)) {
			view.radiusIpAddressAttributeName = STRINGS[1].equals(view.type) ? STRINGS[4] : STRINGS[5];
		}
		final var validations = new ValidatorRunner()
				.withConstraintValidator(new ApplicationValidator(configuration, clientFactory))
				.validate(view, ApplicationValidation.class, ApplicationCreateValidation.class);
		return Response.status(
				validations.isEmpty() ? Response.Status.OK : Response.Status.BAD_REQUEST)
				.entity(ApiResult.fromViolations(validations)).build();
	}

	@POST
	@Path("create-validations/group-attribute")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response validateGroupAttributeCreate(final RadiusGroups view) {
		// A missing body counts as valid and yields 200 with no violations. The raw Set lets both
		// branches share one variable.
		final Set validations = view == null ? Collections.emptySet()
				: new ValidatorRunner().validate(view, CreateValidation.class);
		return Response.status(
				validations.isEmpty() ? Response.Status.OK : Response.Status.BAD_REQUEST)
				.entity(ApiResult.fromViolations(validations)).build();
	}

	@POST
	@Path("create-validations/challenge-strategy")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response validateChallengeStrategyCreate(final AuthenticationMethod view) {
		// Checks a proposed challenge strategy against the current settings under the create and
		// challenge groups, without storing it.
		final var configuration = configurationRepository.getSettings();
		final var validations = new ValidatorRunner()
				.withConstraintValidator(new ConfigEntryTypeValidator(configuration)).validate(view,
						CreateValidation.class, ChallengeValidation.class);
		return Response.status(
				validations.isEmpty() ? Response.Status.OK : Response.Status.BAD_REQUEST)
				.entity(ApiResult.fromViolations(validations)).build();
	}

	@POST
	@Path("create-validations/radius")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response validateRadiusCreate(final RadiusClientSettings view) {
		// Checks RADIUS client settings for a new endpoint. The validators are built without an
		// endpoint, so the checks have no existing endpoint to exclude.
		final var configuration = configurationRepository.getSettings();
		final var validations = new ValidatorRunner()
				.withConstraintValidator(new RadiusConstraintValidator(configuration))
				.withConstraintValidator(new LdapConstraintValidator(configuration))
				.withConstraintValidator(new RadiusEndpointValidator()).validate(view,
						CreateValidation.class);
		return Response.status(
				validations.isEmpty() ? Response.Status.OK : Response.Status.BAD_REQUEST)
				.entity(ApiResult.fromViolations(validations)).build();
	}

	@POST
	@Path("create-validations/ldap")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response validateLdapCreate(final ClientConfiguration view) {
		// Applies the same checks as validateRadiusCreate except RadiusEndpointValidator, which is
		// applied only to RADIUS input.
		final var configuration = configurationRepository.getSettings();
		final var validations = new ValidatorRunner()
				.withConstraintValidator(new RadiusConstraintValidator(configuration))
				.withConstraintValidator(new LdapConstraintValidator(configuration)).validate(view,
						CreateValidation.class);
		return Response.status(
				validations.isEmpty() ? Response.Status.OK : Response.Status.BAD_REQUEST)
				.entity(ApiResult.fromViolations(validations)).build();
	}

	@GET
	@Path("{endpointId}")
	@Produces(MediaType.APPLICATION_JSON)
	public ApplicationBase getEndpoint(@PathParam("endpointId") final String id)
			throws InterruptedException {
		// A missing LoginTC configuration gives 404 before the endpoint is looked up. Because the
		// view also needs the API host from that configuration, the order of the checks matters
		// only for which error is reported.
		final var now = clock.now();
		final var timeZone = clock.findZone(
				configurationRepository.getSettings().getSettings().getTimeZone());
		final var loginTc = configurationRepository.getSettings().getLoginTc()
				.orElseThrow(NotFoundException::new);
		final var endpoint = findEndpoint(configurationRepository.getSettings(), id);
		return toEndpointViewWithHost(endpoint, loginTc, now, timeZone);
	}

	@DELETE
	@Path("{endpointId}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response deleteEndpoint(@PathParam("endpointId") final String id)
			throws ConfigurationException {
		// The id must exist, otherwise 404. The reply body is a fresh EnabledDefaults rather than
		// the removed endpoint.
		final var configuration = configurationRepository.getSettings();
		final var endpoint = findEndpoint(configuration, id);
		configurationRepository.setSettings(configuration.withoutEndpoint(endpoint));
		return Response.status(Response.Status.OK).entity(new EnabledDefaults()).build();
	}

	@PUT
	@Path("{endpointId}/name")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response updateEndpointName(final @PathParam("endpointId") String id,
			final EndpointName view) throws ConfigurationException {
		// A null name skips validation and leaves the endpoint unchanged, yet still answers 200
		// with an empty result.
		final var configuration = configurationRepository.getSettings();
		final var endpoint = findEndpoint(configuration, id);
		// LdapConstraintValidator is bound to the endpoint being renamed, under the
		// UpdateValidation group.
		final Set validations = view.name == null ? Set.of()
				: new ValidatorRunner()
						.withConstraintValidator(
								new LdapConstraintValidator(configuration, endpoint))
						.validate(view, UpdateValidation.class);
		if (view.name != null && validations.isEmpty()) {
			final var updatedEndpoint = endpoint.withName(view.name);
			configurationRepository.setSettings(configuration.withEndpoint(updatedEndpoint));
		}
		return Response.status(
				validations.isEmpty() ? Response.Status.OK : Response.Status.BAD_REQUEST)
				.entity(ApiResult.fromViolations(validations)).build();
	}

	@POST
	@Path("{endpointId}/name/validations")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response validateEndpointName(final @PathParam("endpointId") String id,
			final EndpointName view) {
		// Applies the same checks as updateEndpointName but stores nothing. An unknown id still
		// gives 404.
		final var configuration = configurationRepository.getSettings();
		final var endpoint = findEndpoint(configuration, id);
		final Set validations = view.name == null ? Set.of()
				: new ValidatorRunner()
						.withConstraintValidator(
								new LdapConstraintValidator(configuration, endpoint))
						.validate(view, UpdateValidation.class);
		return Response.status(
				validations.isEmpty() ? Response.Status.OK : Response.Status.BAD_REQUEST)
				.entity(ApiResult.fromViolations(validations)).build();
	}

	@PUT
	@Path("{endpointId}/application")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response updateApplication(@PathParam("endpointId") final String id,
			final IntegrationConfig view) throws ConfigurationException {
		// A blank or missing API key means the stored key is kept: it is read back from the
		// endpoint, so a client can update other fields without resending the secret. This lookup
		// also turns an unknown id into 404 before validation.
		final var configuration = configurationRepository.getSettings();
		if (view.apiKey == null || view.apiKey.isBlank()) {
			final var existingEndpoint = findEndpoint(configuration, id);
			view.apiKey = existingEndpoint.getApplicationConfig().getApplicationApiKey().asText();
		}
		if (view.requestTimeout == null) {
			view.requestTimeout = IntegrationConfig.DEFAULT_REQUEST_TIMEOUT;
		}
		if ("".equals(view.radiusIpAddressAttributeName)) {
			view.radiusIpAddressAttributeName = STRINGS[1].equals(view.type) ? STRINGS[4] : STRINGS[5];
		}
		// Uses the same groups as validateApplicationCreate, so an update must pass the
		// create-time application checks too.
		final var validations = new ValidatorRunner()
				.withConstraintValidator(new ApplicationValidator(configuration, clientFactory))
				.validate(view, ApplicationValidation.class, ApplicationCreateValidation.class);
		if (!validations.isEmpty()) {
			return Response.status(Response.Status.BAD_REQUEST)
					.entity(ApiResult.fromViolations(validations)).build();
		}
		// Replaces the whole application configuration with values from the view, including the
		// possibly reused key, wrapped in a new Secret. If a key was supplied, this lookup is the
		// first point where an unknown id gives 404.
		final var endpoint = findEndpoint(configuration, id)
				.withApplicationConfig(new ApplicationConfiguration(view.id,
						new Secret(view.apiKey), view.requestTimeout,
						view.radiusIpAddressAttributeName));
		configurationRepository.setSettings(configuration.withEndpoint(endpoint));
		return Response.status(Response.Status.OK).entity(new EnabledDefaults()).build();
	}

	@POST
	@Path("{endpointId}/application/validations")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response validateApplicationUpdate(@PathParam("endpointId") final String id,
			final IntegrationConfig view) {
		// Mirrors updateApplication without storing: a blank key is filled from the stored
		// endpoint before ApplicationValidator runs.
		final var configuration = configurationRepository.getSettings();
		if (view.apiKey == null || view.apiKey.isBlank()) {
			final var existingEndpoint = findEndpoint(configuration, id);
			view.apiKey = existingEndpoint.getApplicationConfig().getApplicationApiKey().asText();
		}
		// Unlike the other defaulting sites, this one tests the type against table entry 2 and
		// picks entry 7 or entry 0.
		if ("".equals(view.radiusIpAddressAttributeName)) {
			view.radiusIpAddressAttributeName = STRINGS[2].equals(view.type) ? STRINGS[7] : STRINGS[0];
		}
		if (view.requestTimeout == null) {
			view.requestTimeout = IntegrationConfig.DEFAULT_REQUEST_TIMEOUT;
		}
		final var validations = new ValidatorRunner()
				.withConstraintValidator(
						new ApplicationValidator(configuration, clientFactory))
				.validate(view, ApplicationValidation.class, ApplicationCreateValidation.class);
		return Response.status(
				validations.isEmpty() ? Response.Status.OK : Response.Status.BAD_REQUEST)
				.entity(ApiResult.fromViolations(validations)).build();
	}

	@PUT
	@Path("{endpointId}/challenge-strategy")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response updateChallengeStrategy(@PathParam("endpointId") final String id,
			final AuthenticationMethod view) throws ConfigurationException {
		final var configuration = configurationRepository.getSettings();
		// The endpoint is resolved before validation, so an unknown id gives 404 even when the
		// body would also be invalid.
		final var endpoint = findEndpoint(configuration, id);
		final var validations = new ValidatorRunner()
				.withConstraintValidator(new ConfigEntryTypeValidator(configuration)).validate(view,
						UpdateValidation.class, ChallengeValidation.class);
		if (validations.isEmpty()) {
			final var updatedEndpoint = endpoint
					.withChallengeStrategy(view.toConfiguration(configuration));
			configurationRepository.setSettings(configuration.withEndpoint(updatedEndpoint));
		}
		return Response.status(
				validations.isEmpty() ? Response.Status.OK : Response.Status.BAD_REQUEST)
				.entity(ApiResult.fromViolations(validations)).build();
	}

	@POST
	@Path("{endpointId}/challenge-strategy/validations")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response validateChallengeStrategyUpdate(final @PathParam("endpointId") String id,
			final AuthenticationMethod view) {
		final var configuration = configurationRepository.getSettings();
		// Called only for its 404 when the id is unknown; the endpoint itself is not needed for
		// the checks.
		findEndpoint(configuration, id);
		final var validations = new ValidatorRunner()
				.withConstraintValidator(new ConfigEntryTypeValidator(configuration)).validate(view,
						UpdateValidation.class, ChallengeValidation.class);
		return Response.status(
				validations.isEmpty() ? Response.Status.OK : Response.Status.BAD_REQUEST)
				.entity(ApiResult.fromViolations(validations)).build();
	}

	@PUT
	@Path("radius/{endpointId}/authentication")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response updateRadiusAuthentication(@PathParam("endpointId") final String id,
			final AuthenticationConfig view) throws ConfigurationException {
		final var configuration = configurationRepository.getSettings();
		// Only RADIUS endpoints match, so the id of an LDAP endpoint gives 404 here.
		final var endpoint = findRadiusEndpoint(configuration, id);
		final var validations = new ValidatorRunner()
				.withConstraintValidator(new ConfigEntryTypeValidator(configuration)).validate(view,
						UpdateValidation.class, ChallengeValidation.class);
		if (validations.isEmpty()) {
			final var updatedEndpoint = endpoint
					.withAuthentication(view.toConfiguration(configuration));
			configurationRepository.setSettings(configuration.withEndpoint(updatedEndpoint));
		}
		return Response.status(
				validations.isEmpty() ? Response.Status.OK : Response.Status.BAD_REQUEST)
				.entity(ApiResult.fromViolations(validations)).build();
	}

	@POST
	@Path("radius/{endpointId}/authentication/validations")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response validateRadiusAuthentication(final @PathParam("endpointId") String id,
			final AuthenticationConfig view) {
		final var configuration = configurationRepository.getSettings();
		// Called only to reject unknown ids and non-RADIUS endpoints with 404.
		findRadiusEndpoint(configuration, id);
		final var validations = new ValidatorRunner()
				.withConstraintValidator(new ConfigEntryTypeValidator(configuration)).validate(view,
						UpdateValidation.class, ChallengeValidation.class);
		return Response.status(
				validations.isEmpty() ? Response.Status.OK : Response.Status.BAD_REQUEST)
				.entity(ApiResult.fromViolations(validations)).build();
	}

	@PUT
	@Path("ldap/{endpointId}/authentication")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response updateLdapAuthentication(@PathParam("endpointId") final String id,
			final AuthenticationConfig view) throws ConfigurationException {
		final var configuration = configurationRepository.getSettings();
		// Only LDAP endpoints match, so the id of a RADIUS endpoint gives 404 here.
		final var endpoint = findLdapEndpoint(configuration, id);
		final var validations = new ValidatorRunner()
				.withConstraintValidator(new ConfigEntryTypeValidator(configuration)).validate(view,
						UpdateValidation.class, ChallengeValidation.class);
		if (validations.isEmpty()) {
			final var updatedEndpoint = endpoint
					.withAuthentication(view.toConfiguration(configuration));
			configurationRepository.setSettings(configuration.withEndpoint(updatedEndpoint));
		}
		return Response.status(
				validations.isEmpty() ? Response.Status.OK : Response.Status.BAD_REQUEST)
				.entity(ApiResult.fromViolations(validations)).build();
	}

	@POST
	@Path("ldap/{endpointId}/authentication/validations")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response validateLdapAuthentication(final @PathParam("endpointId") String id,
			final AuthenticationConfig view) {
		final var configuration = configurationRepository.getSettings();
		// Called only to reject unknown ids and non-LDAP endpoints with 404.
		findLdapEndpoint(configuration, id);
		final var validations = new ValidatorRunner()
				.withConstraintValidator(new ConfigEntryTypeValidator(configuration)).validate(view,
						UpdateValidation.class, ChallengeValidation.class);
		return Response.status(
				validations.isEmpty() ? Response.Status.OK : Response.Status.BAD_REQUEST)
				.entity(ApiResult.fromViolations(validations)).build();
	}

	@PUT
	@Path("radius/{endpointId}/authentication/group-attribute")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response updateRadiusGroupAttribute(@PathParam("endpointId") final String id,
			final RadiusGroups view) throws ConfigurationException {
		final var configuration = configurationRepository.getSettings();
		final var endpoint = findRadiusEndpoint(configuration, id);
		// Group attributes exist only when the RADIUS endpoint authenticates against an
		// LdapAuthenticationSource. Any other authentication gives 404, so the cast further down
		// always succeeds.
		if (!(endpoint.getAuthentication() instanceof LdapAuthenticationSource)) {
			throw new NotFoundException();
		}
		// A null body passes validation. The new source then keeps the existing source with a null
		// group configuration, which clears the groups.
		final Set validations = view == null ? Collections.emptySet()
				: new ValidatorRunner().validate(view, UpdateValidation.class);
		if (validations.isEmpty()) {
			final var authentication = (LdapAuthenticationSource) endpoint.getAuthentication();
			// A new LdapAuthenticationSource is built instead of mutating the current one. Only
			// the group part changes; getSource is carried over as it is.
			final var updatedEndpoint = endpoint.withAuthentication(new LdapAuthenticationSource(
					authentication.getSource(), view == null ? null : view.toConfiguration()));
			configurationRepository.setSettings(configuration.withEndpoint(updatedEndpoint));
		}
		return Response.status(
				validations.isEmpty() ? Response.Status.OK : Response.Status.BAD_REQUEST)
				.entity(ApiResult.fromViolations(validations)).build();
	}

	@POST
	@Path("radius/{endpointId}/authentication/group-attribute/validations")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response validateRadiusGroupAttribute(final @PathParam("endpointId") String id,
			final RadiusGroups view) {
		// Uses the same 404 rules as updateRadiusGroupAttribute, so a validation call fails for
		// exactly the endpoints an update would reject.
		final var endpoint = findRadiusEndpoint(configurationRepository.getSettings(), id);
		if (!(endpoint.getAuthentication() instanceof LdapAuthenticationSource)) {
			throw new NotFoundException();
		}
		final Set validations = view == null ? Collections.emptySet()
				: new ValidatorRunner().validate(view, UpdateValidation.class);
		return Response.status(
				validations.isEmpty() ? Response.Status.OK : Response.Status.BAD_REQUEST)
				.entity(ApiResult.fromViolations(validations)).build();
	}

	@PUT
	@Path("radius/{endpointId}/radius")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response updateRadiusConfiguration(@PathParam("endpointId") final String id,
			final RadiusClientSettings view) throws ConfigurationException {
		final var configuration = configurationRepository.getSettings();
		final var endpoint = findRadiusEndpoint(configuration, id);
		// Each validator is given the endpoint being edited, as opposed to the create-time
		// validators built without one.
		final var validations = new ValidatorRunner()
				.withConstraintValidator(new RadiusConstraintValidator(configuration, endpoint))
				.withConstraintValidator(new LdapConstraintValidator(configuration, endpoint))
				.withConstraintValidator(new RadiusEndpointValidator(endpoint)).validate(view,
						UpdateValidation.class);
		if (validations.isEmpty()) {
			// toExistingConfiguration builds on the current client configuration, so parts the
			// view does not carry come from existingClient.
			final var existingClient = endpoint.getClient();
			final var updatedEndpoint = endpoint
					.withClient(view.toExistingConfiguration(existingClient));
			configurationRepository.setSettings(configuration.withEndpoint(updatedEndpoint));
		}
		return Response.status(
				validations.isEmpty() ? Response.Status.OK : Response.Status.BAD_REQUEST)
				.entity(ApiResult.fromViolations(validations)).build();
	}

	@POST
	@Path("radius/{endpointId}/radius/validations")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response validateRadiusConfiguration(final @PathParam("endpointId") String id,
			final RadiusClientSettings view) {
		final var configuration = configurationRepository.getSettings();
		final var endpoint = findRadiusEndpoint(configuration, id);
		// Runs the same validators as updateRadiusConfiguration but stores nothing.
		final var validations = new ValidatorRunner()
				.withConstraintValidator(new RadiusConstraintValidator(configuration, endpoint))
				.withConstraintValidator(new LdapConstraintValidator(configuration, endpoint))
				.withConstraintValidator(new RadiusEndpointValidator(endpoint)).validate(view,
						UpdateValidation.class);
		return Response.status(
				validations.isEmpty() ? Response.Status.OK : Response.Status.BAD_REQUEST)
				.entity(ApiResult.fromViolations(validations)).build();
	}

	@PUT
	@Path("ldap/{endpointId}/ldap")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response updateLdapConfiguration(@PathParam("endpointId") final String id,
			final ClientConfiguration view) throws ConfigurationException {
		final var configuration = configurationRepository.getSettings();
		final var endpoint = findLdapEndpoint(configuration, id);
		// Uses the RADIUS and LDAP constraint validators, both bound to this endpoint.
		// RadiusEndpointValidator is not applied to LDAP input.
		final var validations = new ValidatorRunner()
				.withConstraintValidator(new RadiusConstraintValidator(configuration, endpoint))
				.withConstraintValidator(new LdapConstraintValidator(configuration, endpoint))
				.validate(view, UpdateValidation.class);
		if (validations.isEmpty()) {
			final var existingClient = endpoint.getClient();
			// Builds on the current client configuration, in the same way as the RADIUS update.
			final var updatedEndpoint = endpoint
					.withClient(view.toExistingConfiguration(existingClient));
			configurationRepository.setSettings(configuration.withEndpoint(updatedEndpoint));
		}
		return Response.status(
				validations.isEmpty() ? Response.Status.OK : Response.Status.BAD_REQUEST)
				.entity(ApiResult.fromViolations(validations)).build();
	}

	@POST
	@Path("ldap/{endpointId}/ldap/validations")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response validateLdapConfiguration(@PathParam("endpointId") final String id,
			final ClientConfiguration view) {
		final var configuration = configurationRepository.getSettings();
		// Runs the same checks as updateLdapConfiguration without storing anything.
		final var endpoint = findLdapEndpoint(configuration, id);
		final var validations = new ValidatorRunner()
				.withConstraintValidator(new RadiusConstraintValidator(configuration, endpoint))
				.withConstraintValidator(new LdapConstraintValidator(configuration, endpoint))
				.validate(view,
						UpdateValidation.class);
		return Response.status(
				validations.isEmpty() ? Response.Status.OK : Response.Status.BAD_REQUEST)
				.entity(ApiResult.fromViolations(validations)).build();
	}

	@GET
	@Path("{endpointId}/blocked-ip-addresses")
	@Produces(MediaType.APPLICATION_JSON)
	public Response listBlockedIpAddresses(@PathParam("endpointId") final String endpointId,
			@QueryParam("keywords") final String keywords,
			@QueryParam("page") @DefaultValue("1") final PageIntegerQueryParam page) throws InterruptedException {
		// Only RADIUS endpoints have blocked addresses; any other id gives 404.
		final var endpoint = findRadiusEndpoint(configurationRepository.getSettings(), endpointId);
		final var buckets = blockedIpService.findAll(endpoint);
		// A null keyword shows everything. Otherwise the filter keeps keys that contain the
		// keyword as a case-sensitive substring. The result is copied into an ArrayList because
		// the sort below changes the list, and stream toList returns an unmodifiable list.
		final List<RateLimitBucket> filteredBuckets = new ArrayList<>(keywords == null ? buckets
				: buckets.stream().filter(item -> item.key().contains(keywords)).toList());
		final long pageCount = filteredBuckets.size() / PAGE_SIZE + (filteredBuckets.size() % PAGE_SIZE == 0 ? 0 : 1);
		// Example: 60 matches give 3 pages, so a request for page 5 is clamped to page 3 and shows
		// rows 50 to 59. With no matches, page 1 is used and the sublist below is empty.
		final int currentPage = (pageCount == 0 ? 1
				: (page.intValue() > pageCount ? (int) pageCount : page.intValue()));
		final var now = clock.now();
		final var timeZone = clock.findZone(
				configurationRepository.getSettings().getSettings().getTimeZone());
		// Sorts by blockedUntil in ascending order, so the blocks that end soonest come first.
		// Sorting happens before the page is cut, so paging follows this order.
		filteredBuckets.sort(Comparator.comparing(bucket -> bucket.blockedUntil()));
		// The start index is (page - 1) * 25. The end index is capped at the list size, so the
		// last page may have fewer rows.
		final var pageIpAddresses = filteredBuckets.subList((currentPage - 1) * PAGE_SIZE,
				Math.min(currentPage * PAGE_SIZE, filteredBuckets.size()));
		final IpAddressPage result = new IpAddressPage();
		result.ipAddresses = pageIpAddresses.stream()
				.map(bucket -> BlockStatus.fromRateLimitBucket(bucket, now, timeZone)).toList();
		result.currentPage = currentPage;
		result.pageSize = PAGE_SIZE;
		// Counts the addresses before the keyword filter, while filteredIpAddressesCount counts
		// the rows that match.
		result.allIpAddressesCount = buckets.size();
		result.filteredIpAddressesCount = filteredBuckets.size();
		result.pageCount = pageCount;
		result.keywords = keywords;
		return Response.status(Response.Status.OK).entity(result).build();
	}

	@DELETE
	@Path("{endpointId}/blocked-ip-addresses/{ipAddress}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response deleteBlockedIpAddress(@PathParam("endpointId") final String endpointId,
			@PathParam("ipAddress") final String ipAddress) throws ConfigurationException {
		// The endpoint must be a RADIUS endpoint, otherwise 404. The address is passed to unblock
		// as given in the path.
		final var endpoint = findRadiusEndpoint(configurationRepository.getSettings(), endpointId);
		blockedIpService.unblock(endpoint, ipAddress);
		return Response.status(Response.Status.OK).entity(new EnabledDefaults()).build();
	}

	/**
	 * Returns the first endpoint whose id equals the given id, of any kind; if none matches, the
	 * request ends with 404.
	 */
	private Endpoint findEndpoint(final UbiquitousConfig configuration, final String endpointId) {
		return configuration.getEndpoints().stream()
				.filter(endpoint -> endpoint.getId().equals(endpointId)).findFirst()
				.orElseThrow(NotFoundException::new);
	}

	/**
	 * Filters by kind before comparing ids, so an existing id of an LDAP endpoint also gives 404.
	 */
	private RadiusEndpoint findRadiusEndpoint(UbiquitousConfig configuration, String endpointId) {
		return configuration.getEndpoints().stream()
				.filter(endpoint -> endpoint instanceof RadiusEndpoint)
				.map(endpoint -> (RadiusEndpoint) endpoint)
				.filter(endpoint -> endpoint.getId().equals(endpointId)).findFirst()
				.orElseThrow(NotFoundException::new);
	}

	/**
	 * Same as findRadiusEndpoint, but for LDAP endpoints.
	 */
	private LdapEndpoint findLdapEndpoint(UbiquitousConfig configuration, String endpointId) {
		return configuration.getEndpoints().stream()
				.filter(endpoint -> endpoint instanceof LdapEndpoint)
				.map(endpoint -> (LdapEndpoint) endpoint)
				.filter(endpoint -> endpoint.getId().equals(endpointId)).findFirst()
				.orElseThrow(NotFoundException::new);
	}

	private ApplicationBase toEndpointView(final Endpoint endpoint, final Instant now,
			final TimeZone timeZone) throws InterruptedException {
		// The client uses the endpoint's stored application id and key. If no LoginTC
		// configuration is present, the Optional's orElseThrow throws NoSuchElementException,
		// which is not turned into 404.
		final var applicationConfig = endpoint.getApplicationConfig();
		final var client = clientFactory.create(configurationRepository.getSettings()
				.getLoginTc().orElseThrow().getApiHost(), applicationConfig.getApplicationId(),
				applicationConfig.getApplicationApiKey().asText(),
				configurationRepository.getSettings().getSettings().getHttpProxy().orElse(null),
				configurationRepository.getSettings().getSettings().getHttpsTrust().orElse(null));
		final ApplicationBase view;
		// A pattern switch without a default must be exhaustive, so these two cases cover every
		// Endpoint subtype. Adding a new kind of endpoint requires a new case here. RADIUS views
		// also carry the current count of blocked-address buckets.
		view = switch (endpoint) {
		case RadiusEndpoint radius -> RadiusAuthSource.fromConfigurationAndBlockedIpAddresses(
				radius, blockedIpService.findAll(radius).size(), now, timeZone);
		case LdapEndpoint ldap -> LdapAuthSource.fromConfiguration(ldap, now, timeZone);
		};
		// Application details come from the remote API. If it fails with
		// LoginTCApplicationClientException, the endpoint is still returned with its application
		// field unset, so one unreachable application does not break the listing.
		try {
			final var application = client.getApplication();
			final var item = new IntegrationConfig();
			item.id = application.getId();
			item.name = application.getName();
			item.type = application.getType();
			item.typeDisplayName = application.getTypeDisplayString();
			item.domain = new ApplicationSummary();
			item.domain.id = application.getDomainId();
			item.domain.name = application.getDomainName();
			// Timeout and attribute name come from the local configuration, not from the remote
			// application.
			item.requestTimeout = applicationConfig.getRequestTimeout();
			item.radiusIpAddressAttributeName = applicationConfig.getRadiusIpAttributeName();
			final var domainImage = client.getApplicationDomainImage();
			// The domain image bytes are Base64-encoded and inserted into the format pattern in
			// table entry 6.
			item.domain.image = String.format(STRINGS[6], Base64.getEncoder().encodeToString(domainImage));
			final var typeIconImage = client.getApplicationTypeIcon();
			// The type icon is optional. When it is absent, typeIconImage stays unset instead of
			// holding an empty image.
			if (typeIconImage.isPresent()) {
				item.typeIconImage = String.format(STRINGS[3],
						Base64.getEncoder().encodeToString(typeIconImage.get()));
			}
			item.docUrl = application.getDocUrl();
			item.docMessage = application.getDocMessage();
			view.application = item;
		} catch (LoginTCApplicationClientException applicationException) {
			// the application details stay unset
		}
		return view;
	}

	/**
	 * Used only by getEndpoint: the single-endpoint view also reports the API host of the LoginTC
	 * configuration, which list views leave out.
	 */
	private ApplicationBase toEndpointViewWithHost(final Endpoint endpoint, final LogintcConfiguration loginTc, final Instant now,  final TimeZone timeZone) throws InterruptedException {
		ApplicationBase endpointView = toEndpointView(endpoint, now, timeZone);
		endpointView.apiHost = loginTc.getApiHost();
		return endpointView;
	}
}
