/*
 * Handles authorized POST requests on the support path by checking a SupportRequest against the
 * SupportRequestGroup constraints, building a map of request details, and posting it through a
 * LoginTCClient made with the stored HTTP proxy and HTTPS trust settings. buildRequestDetails adds
 * health figures, the appliance version and a settings snapshot only when the matching flags on
 * the request are set. Validation failures give 400 with the violations, client failures give 500,
 * and success gives 200 with an EnabledDefaults body. All labels and format strings are read by
 * fixed index from the messages table filled in the static initializer.
 */
package com.zenmetor.ubiquitous.connectorimport;

import com.zenmetor.client.LoginTCClient;
import com.zenmetor.client.LoginTCClientException;
import com.zenmetor.ubiquitous.settings.ApiResult;
import com.zenmetor.ubiquitous.settings.EnabledDefaults;
import com.zenmetor.ubiquitous.settings.SupportRequest;
import com.zenmetor.ubiquitous.settings.HealthStatus;
import com.zenmetor.ubiquitous.config.dto.group.SupportRequestGroup;
import com.zenmetor.ubiquitous.validation.ValidatorRunner;
import com.zenmetor.ubiquitous.web.health.HealthCollector;
import com.zenmetor.ubiquitous.a.c.Authorized;
import com.zenmetor.ubiquitous.a.c.ConnectorSetupComplete;
import com.zenmetor.ubiquitous.config.HttpProxy;
import com.zenmetor.ubiquitous.config.HttpTrust;
import com.zenmetor.ubiquitous.config.Settings;
import com.zenmetor.ubiquitous.config.SyslogConfig;
import com.zenmetor.ubiquitous.appliance.ByteSink;
import com.zenmetor.ubiquitous.appliance.SettingsStore;
import com.zenmetor.ubiquitous.appliance.ClientFactory;
import com.zenmetor.ubiquitous.appliance.Appliance;

import jakarta.validation.ConstraintViolation;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

@Authorized
@ConnectorSetupComplete
@Path("support")
public class SupportResource {

  /**
   * Handed to postSupportRequest together with the detail map.
   */
  @Context private ByteSink random;

  @Context private SettingsStore configStore;

  @Context private ClientFactory clientFactory;

  @Context private Appliance applianceService;

  /**
   * Every index used below is a fixed position in this table, so changing the decoded order or
   * count shifts what each lookup returns.
   */
  private static final String[] messages;

  // Decodes the packed message table once when the class is loaded
  static {
    // Both blocks together fill these 24 slots in order, and count must not exceed the array
    // length.
    String[] decoded = new String[24];
    int count = 0;
    String packed = "";
    int packedLength = packed.length();
    char partLength = '\u0012';
    int offset = -1;
    int seed = 87;
    boolean lastBlock = false;
    while (true) {
      offset++;
      // A part is partLength chars long; offset starts at -1 and is incremented here, so it skips
      // the single length char that precedes each part.
      char[] chars = packed.substring(offset, offset + partLength).toCharArray();
      int index = 0;
      do {
        int key;
        // The key repeats every 7 chars and is XORed with the block's seed, so the same position
        // uses a different mask in each block.
        switch (index % 7) {
          case 0:
            key = 64;
            break;
          case 1:
            key = 27;
            break;
          case 2:
            key = 75;
            break;
          case 3:
            key = 92;
            break;
          case 4:
            key = 51;
            break;
          case 5:
            key = 96;
            break;
          default:
            key = 84;
            break;
        }
        // XOR with the same mask is its own inverse, so one pass restores each char.
        chars[index] = (char) (chars[index] ^ (seed ^ key));
        index++;
      } while (index < chars.length);
      decoded[count++] = new String(chars).intern();
      // After a part, the char at the new offset holds the length of the next part.
      if ((offset += partLength) < packedLength) {
        partLength = packed.charAt(offset);
        continue;
      }
      // The loop ends only after the second block is also used up.
      if (lastBlock) {
        break;
      }
      // The remaining entries are packed in a second block with its own seed
      lastBlock = true;
      packed = "";
      packedLength = packed.length();
      partLength = '\n';
      offset = -1;
      seed = 60;
    }
    messages = decoded;
  }

  @POST
  @Path("/")
  @Produces(MediaType.APPLICATION_JSON)
  public Response submitSupportRequest(SupportRequest supportRequest) {

    HttpProxy httpProxy;

    HttpTrust trustedCertificates;

    // Only constraints in SupportRequestGroup are checked, and any violation stops the request
    // before a client is created.
    Set<ConstraintViolation<SupportRequest>> constraintViolations =
        new ValidatorRunner().validate(supportRequest, SupportRequestGroup.class);

    if (!constraintViolations.isEmpty()) {
      return Response.status(Response.Status.BAD_REQUEST)
              .entity(ApiResult.fromViolations(constraintViolations))
              .build();
    }

    // An absent proxy or trust setting is passed to the factory as null.
    httpProxy = configStore.getSettings().getSettings().getHttpProxy().orElse(null);

    trustedCertificates = configStore.getSettings().getSettings().getHttpsTrust().orElse(null);

    LoginTCClient loginTCClient = clientFactory.create(messages[7], httpProxy, trustedCertificates);

    try {
      loginTCClient.postSupportRequest(buildRequestDetails(supportRequest), random);
    } catch (LoginTCClientException | IOException | InterruptedException e) {
      return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
              .entity(messages[19])
              .build();
    }

    return Response.status(Response.Status.OK).entity(new EnabledDefaults()).build();
  }

  private Map<String, String> buildRequestDetails(SupportRequest supportRequest) {
    HealthStatus systemStatus = null;

    // Kept as the status entry when the request does not ask for status.
    String statusDetails = messages[10];

    if (supportRequest.status) {
      // orElseThrow throws NoSuchElementException when no login settings are stored.
      String apiHost = configStore.getSettings().getLoginTc().orElseThrow().getApiHost();

      systemStatus = HealthCollector.collect(configStore, clientFactory, applianceService);

      StringBuilder builder = new StringBuilder();

      builder
          .append(String.format(messages[18], apiHost, systemStatus.connectivity.nominal))
          .append("\n");

      // cpu, memory and disk may be null and fall back to placeholder text, where memory and disk
      // share messages[6] while cpu uses messages[15].
      builder
          .append(
              String.format(
                  messages[14],
                  systemStatus.cpu == null ? messages[15] : systemStatus.cpu.nominal))
          .append("\n");

      builder
          .append(
              String.format(
                  messages[23],
                  systemStatus.memory == null ? messages[6] : systemStatus.memory.nominal))
          .append("\n");

      // The disk line is last and gets no trailing newline.
      builder
          .append(
              String.format(
                  messages[2],
                  systemStatus.disk == null ? messages[6] : systemStatus.disk.nominal));

      statusDetails = builder.toString();
    }

    // Version and phone number start from the same default string, messages[5].
    String version = messages[5];

    if (supportRequest.version) {
      version = String.format(messages[17], applianceService.getVersion());
    }

    String phoneNumber = messages[5];

    // A null or blank phone number keeps the default.
    if (supportRequest.phoneNumber != null) {
      if (!supportRequest.phoneNumber.isBlank()) {
        phoneNumber = supportRequest.phoneNumber;
      }
    }

    // Six entries are always present, and a seventh is added only when a snapshot is requested.
    Map<String, String> requestDetails = new HashMap<>();

    requestDetails.put(messages[11], supportRequest.issue);
    requestDetails.put(messages[16], supportRequest.description);
    requestDetails.put(messages[13], statusDetails);
    requestDetails.put(messages[9], version);
    requestDetails.put(messages[3], supportRequest.email);
    requestDetails.put(messages[21], phoneNumber);

    if (supportRequest.supportSnapshot) {
      Settings settings = configStore.getSettings().getSettings();

      StringBuilder builder = new StringBuilder();

      builder
          .append(
              String.format(
                  messages[0],
                  applianceService.isReady() ? messages[1] : messages[22]))
          .append("\n");

      builder
          .append(String.format(messages[8], settings.getSyslog().isPresent()))
          .append("\n");

      // The transport line appears only when a syslog config exists.
      if (settings.getSyslog().isPresent()) {
        SyslogConfig syslogConfig = settings.getSyslog().get();
        builder
            .append(String.format(messages[12], syslogConfig.getTransport()))
            .append("\n");
      }

      builder.append(
              String.format(messages[20], settings.getHttpProxy().isPresent()))
              .append("\n");

      // The serial number follows a blank line, and only when the appliance is ready.
      if (applianceService.isReady()) {
        builder.append("\n")
                .append(applianceService.getSerialNumber())
                .append("\n");
      }

      requestDetails.put(messages[4], builder.toString());
    }

    return requestDetails;
  }
}
