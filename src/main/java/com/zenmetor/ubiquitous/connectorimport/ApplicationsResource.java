/*
 * Lists the applications known to the remote API as IntegrationConfig DTOs. Each request reads the
 * stored configuration and builds an ApiClient from the API host, the key text and the optional
 * proxy and trust settings. For every application it copies the descriptive fields and fetches the
 * domain image and the type icon. Each image is Base64-encoded and placed into a template from
 * formats, which decode fills once at class load.
 */
package com.zenmetor.ubiquitous.connectorimport;

import com.zenmetor.client.Application;
import com.zenmetor.client.LoginTCClientException;
import com.zenmetor.client.ApiClient;
import com.zenmetor.ubiquitous.settings.IntegrationConfig;
import com.zenmetor.ubiquitous.settings.ApplicationSummary;
import com.zenmetor.ubiquitous.a.c.Authorized;
import com.zenmetor.ubiquitous.a.c.ConnectorSetupComplete;
import com.zenmetor.ubiquitous.config.LogintcConfiguration;
import com.zenmetor.ubiquitous.config.UbiquitousConfig;
import com.zenmetor.ubiquitous.appliance.SettingsStore;
import com.zenmetor.ubiquitous.appliance.ClientFactory;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Optional;

@Authorized
@ConnectorSetupComplete
@Path("applications")
public class ApplicationsResource {

	@Context
	private SettingsStore configStore;

	@Context
	private ClientFactory clientFactory;

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public List<IntegrationConfig> listApplications() throws InterruptedException, LoginTCClientException {
		UbiquitousConfig config = configStore.getSettings();
		// orElseThrow throws NoSuchElementException when no LoginTC configuration is stored, so
		// the request fails instead of returning an empty list.
		LogintcConfiguration logintc = config.getLoginTc().orElseThrow();
		// A new client is built on each call from the current settings, so changed settings take
		// effect on the next request; an absent proxy or trust setting is passed as null.
		ApiClient client = clientFactory.create(
			logintc.getApiHost(),
			logintc.getApiKey().asText(),
			config.getSettings().getHttpProxy().orElse(null),
			config.getSettings().getHttpsTrust().orElse(null)
		);
		List<IntegrationConfig> applications = new ArrayList<>();
		for (Application a : client.getApplications()) {
			IntegrationConfig app = new IntegrationConfig();
			app.id = a.getId();
			app.name = a.getName();
			app.type = a.getType();
			app.typeDisplayName = a.getTypeDisplayString();
			app.domain = new ApplicationSummary();
			app.domain.id = a.getDomainId();
			app.domain.name = a.getDomainName();
			// Each application costs two extra remote calls; their checked exceptions are wrapped
			// in RuntimeException, so one failed image fetch aborts the whole listing.
			try {
				app.domain.image = String.format(formats[1],
						Base64.getEncoder().encodeToString(client.getApplicationDomainImage(app.id)));
				// The type icon is optional; when it is absent, typeIconImage is left unset.
				Optional<byte[]> icon = client.getApplicationTypeIcon(app.type);
				if (icon.isPresent()) {
					app.typeIconImage = String.format(formats[0], Base64.getEncoder().encodeToString(icon.get()));
				}
			} catch (LoginTCClientException | InterruptedException e) {
				throw new RuntimeException(e);
			}
			app.docUrl = a.getDocUrl();
			app.docMessage = a.getDocMessage();
			applications.add(app);
		}
		return applications;
	}

	/**
	 * Built once during class initialization; entry 0 templates the type icon and entry 1
	 * templates the domain image.
	 */
	private static final String[] formats = decode("", 24, 28, new int[] { 31, 105, 63, 49, 125, 36, 118 }, 2);

	// Splits the packed data into length-prefixed segments and unmasks each segment.
	private static String[] decode(String data, int length, int key, int[] table, int count) {
		String[] result = new String[count];
		int index = 0;
		int offset = 0;
		// The first segment's length is the length argument; after that, each segment is preceded
		// by one char whose code is that segment's length.
		while (true) {
			char[] chars = data.substring(offset, offset + length).toCharArray();
			int j = 0;
			do {
				// Each char at position j is XORed with key ^ table[j % 7], so the mask repeats
				// every seven characters within a segment.
				chars[j] = (char) (chars[j] ^ (key ^ table[j % 7]));
				j++;
			} while (j < chars.length);
			result[index++] = new String(chars).intern();
			offset += length;
			// Decoding stops when the offset reaches the end of data, so count must be at least
			// the number of segments or the array store throws.
			if (offset >= data.length()) {
				return result;
			}
			length = data.charAt(offset);
			offset++;
		}
	}
}
