package com.zenmetor.ubiquitous.connectorimport;

import com.zenmetor.client.LoginTCClient;
import com.zenmetor.client.LoginTCClientException;
import com.zenmetor.ubiquitous.settings.EnabledDefaults;
import com.zenmetor.ubiquitous.settings.ErrorMessageResult;
import com.zenmetor.ubiquitous.settings.LatestVersionResponse;
import com.zenmetor.ubiquitous.settings.UpgradeStatus;
import com.zenmetor.ubiquitous.a.c.Authorized;
import com.zenmetor.ubiquitous.a.c.RequiresAppliance;
import com.zenmetor.ubiquitous.config.UbiquitousConfig;
import com.zenmetor.ubiquitous.appliance.ApplianceService.InvalidUpgradePackageException;
import com.zenmetor.ubiquitous.appliance.Appliance;
import com.zenmetor.ubiquitous.appliance.ClientFactory;
import com.zenmetor.ubiquitous.appliance.SettingsStore;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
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

import org.apache.maven.artifact.versioning.ComparableVersion;
import org.jboss.resteasy.plugins.providers.multipart.InputPart;
import org.jboss.resteasy.plugins.providers.multipart.MultipartFormDataInput;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Authorized
@Path("setup/upgrade")
public class UpgradeResource {
  private static final Logger log = LoggerFactory.getLogger(UpgradeResource.class);

  @Context private Appliance applianceService;

  @Context private SettingsStore configStore;

  @Context private ClientFactory clientFactory;

  private static final String[] messages;

  // Decodes the packed message table once when the class is loaded
  static {
    String[] decoded = new String[3];
    int count = 0;
    String packed = "";
    int packedLength = packed.length();
    char partLength = '\u000b';
    int offset = -1;
    while (true) {
      offset++;
      char[] chars = packed.substring(offset, offset + partLength).toCharArray();
      int index = 0;
      do {
        int key;
        switch (index % 7) {
          case 0:
            key = 116;
            break;
          case 1:
            key = 117;
            break;
          case 2:
            key = 35;
            break;
          case 3:
            key = 52;
            break;
          case 4:
            key = 86;
            break;
          case 5:
            key = 33;
            break;
          default:
            key = 112;
            break;
        }
        chars[index] = (char) (chars[index] ^ (95 ^ key));
        index++;
      } while (index < chars.length);
      decoded[count++] = new String(chars).intern();
      if ((offset += partLength) >= packedLength) {
        break;
      }
      partLength = packed.charAt(offset);
    }
    messages = decoded;
  }

  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public Response getUpgradeStatus() {
    UpgradeStatus upgradeStatus =
        new UpgradeStatus(
            applianceService.isReady(),
            applianceService.getVersion(),
            applianceService.isReady() ? applianceService.getLastError().orElse(null) : null
        );
    return Response.status(Response.Status.OK).entity(upgradeStatus).build();
  }

  @RequiresAppliance
  @POST
  @Path("staged")
  @Consumes(MediaType.MULTIPART_FORM_DATA)
  @Produces(MediaType.APPLICATION_JSON)
  public Response stageUpgrade(MultipartFormDataInput input) throws IOException {
    try {
      Map<String, List<InputPart>> uploadForm = input.getFormDataMap();

      List<InputPart> inputParts = uploadForm.get(messages[0]);

      InputPart inputPart = inputParts.get(0);

      InputStream inputStream = inputPart.getBody(InputStream.class, null);

      applianceService.installUpgrade(inputStream);

      return Response.status(Response.Status.OK).entity(new EnabledDefaults()).build();
    } catch (InvalidUpgradePackageException e) {
      return Response.status(Response.Status.BAD_REQUEST)
          .entity(new ErrorMessageResult(e.getMessage()))
          .build();
    } finally {
      input.close();
    }
  }

  @RequiresAppliance
  @DELETE
  @Path("staged")
  @Produces(MediaType.APPLICATION_JSON)
  public Response removeStagedUpgrade() {

    applianceService.removeStagedUpgrade();

    return Response.status(Response.Status.OK).entity(new EnabledDefaults()).build();
  }

  @RequiresAppliance
  @POST
  @Path("staged/upgrade")
  @Produces(MediaType.APPLICATION_JSON)
  public Response applyStagedUpgrade() {

    applianceService.applyStagedUpgrade();

    return Response.status(Response.Status.OK).entity(new EnabledDefaults()).build();
  }

  @GET
  @Path("latest-version")
  @Produces(MediaType.APPLICATION_JSON)
  public Response getLatestVersion() {

    UbiquitousConfig config = configStore.getSettings();

    LoginTCClient loginTCClient =
        clientFactory.create(
            messages[1],
            config.getSettings().getHttpProxy().orElse(null),
            config.getSettings().getHttpsTrust().orElse(null));

    try {

      String latestVersion = loginTCClient.getLatestVersion().strip();

      ComparableVersion currentVersion = new ComparableVersion(applianceService.getVersion());

      ComparableVersion otherVersion = new ComparableVersion(latestVersion);

      LatestVersionResponse latestVersionResponse =
          new LatestVersionResponse(otherVersion.compareTo(currentVersion) > 0, latestVersion);

      return Response.status(Response.Status.OK).entity(latestVersionResponse).build();

    } catch (LoginTCClientException | IOException | InterruptedException e) {
      log.warn(messages[2], e);
      return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
    }
  }
}
