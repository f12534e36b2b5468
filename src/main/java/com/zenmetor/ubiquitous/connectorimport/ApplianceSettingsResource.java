/*
 * Serves the appliance's RADIUS, LDAP and NTP service settings as JSON under appliance/settings
 * and lets the NTP settings be checked and replaced. The read endpoints build settings DTOs from
 * the injected Appliance. The NTP PUT and the validation POST both run the NtpGroup validation
 * group and return an ApiResult built from the violations: 200 when there are none and 400
 * otherwise. Only the PUT writes back to the appliance, and only after validation passes.
 */
package com.zenmetor.ubiquitous.connectorimport;

import com.zenmetor.ubiquitous.settings.ExternalServices;
import com.zenmetor.ubiquitous.settings.LdapServer;
import com.zenmetor.ubiquitous.settings.NtpSettings;
import com.zenmetor.ubiquitous.settings.RadiusServer;
import com.zenmetor.ubiquitous.config.dto.group.NtpGroup;
import com.zenmetor.ubiquitous.settings.ApiResult;
import com.zenmetor.ubiquitous.validation.ValidatorRunner;
import com.zenmetor.ubiquitous.a.c.Authorized;
import com.zenmetor.ubiquitous.a.c.ConnectorSetupComplete;
import com.zenmetor.ubiquitous.a.c.RequiresAppliance;
import com.zenmetor.ubiquitous.appliance.HostGroup;
import com.zenmetor.ubiquitous.appliance.Appliance;

import jakarta.validation.ConstraintViolation;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Set;

@Authorized
@ConnectorSetupComplete
@RequiresAppliance
@Path("appliance/settings")
public class ApplianceSettingsResource {

	@Context
	private Appliance applianceService;

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public ExternalServices getSettings() {
		// RADIUS and LDAP are both reported at the appliance's own hostname, each with a plain
		// port and a TLS port.
		var radius = new RadiusServer(applianceService.getHostname());
		radius.port = applianceService.getRadiusPort();
		radius.portTls = applianceService.getRadiusTlsPort();

		var ldap = new LdapServer(applianceService.getHostname());
		ldap.port = applianceService.getLdapPort();
		ldap.portTls = applianceService.getLdapTlsPort();

		var hostGroup = applianceService.getNtpSettings();
		// The stored HostGroup is converted into the NtpSettings DTO, its enabled flag and host
		// list carried over as they are.
		var ntp = new NtpSettings(hostGroup.isEnabled(), hostGroup.getHosts());
		return new ExternalServices(radius, ldap, ntp);
	}

	@GET
	@Path("ntp")
	@Produces(MediaType.APPLICATION_JSON)
	public NtpSettings getNtpSettings() {
		var hostGroup = applianceService.getNtpSettings();
		return new NtpSettings(hostGroup.isEnabled(), hostGroup.getHosts());
	}

	@PUT
	@Path("ntp")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response updateNtpSettings(NtpSettings settings) {
		// A null body keeps this empty violation set, so it counts as valid and leads to NTP being
		// stored as disabled.
		var violations = Set.<ConstraintViolation<NtpSettings>> of();
		if(settings != null) {
			violations = new ValidatorRunner().validate(settings, NtpGroup.class);
		}

		if (violations.isEmpty()) {
			HostGroup hostGroup;
			// When settings are null or enabled is false, an empty host list is stored, so servers
			// sent with enabled=false are discarded.
			if (settings != null && settings.enabled) {
				hostGroup = new HostGroup(true, settings.servers);
			} else {
				hostGroup = new HostGroup(false, List.of());
			}
			applianceService.setNtpSettings(hostGroup);
		}

		// The ApiResult is built from the violation set in both outcomes; on success that set is
		// empty.
		return Response.status(violations.isEmpty() ? Response.Status.OK : Response.Status.BAD_REQUEST).entity(ApiResult.fromViolations(violations)).build();
	}

	@POST
	@Path("ntp/validations")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response validateNtpSettings(NtpSettings settings) {
		// Runs the same check as the PUT but never stores anything, and a null body again yields
		// 200.
		var violations = Set.<ConstraintViolation<NtpSettings>> of();
		if(settings != null) {
			violations = new ValidatorRunner().validate(settings, NtpGroup.class);
		}
		return Response.status(violations.isEmpty() ? Response.Status.OK : Response.Status.BAD_REQUEST).entity(ApiResult.fromViolations(violations)).build();
	}
}
