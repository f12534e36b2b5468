/*
 * Carries the failed-login blocking settings between the web layer and the stored
 * FailedLoginBlockConfiguration. Its Bean Validation rules run under both the create and update
 * groups. Objects come in through the positional factory or from a stored configuration, and go
 * back out through toConfiguration. Each of these is a field-by-field copy of the same six values
 * in the same order.
 */
package com.zenmetor.ubiquitous.settings;

import com.zenmetor.ubiquitous.config.dto.group.UpdateOnlyValidation;
import com.zenmetor.ubiquitous.config.dto.group.CreateOnlyValidation;
import com.zenmetor.ubiquitous.config.dto.validation.BlockPolicy;
import com.zenmetor.ubiquitous.config.dto.validation.RadiusAttributeValid;
import com.zenmetor.ubiquitous.config.dto.validation.ValidIpv4Address;
import com.zenmetor.ubiquitous.config.FailedLoginBlockConfiguration;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.List;

/**
 * The class-level BlockPolicy check runs in both groups; the three Integer fields carry no
 * constraints of their own in this class.
 */
@BlockPolicy(groups = { CreateOnlyValidation.class, UpdateOnlyValidation.class })
public class FailedLoginBlock {
	@NotNull(message = "RADIUS Attribute Name is invalid", groups = { CreateOnlyValidation.class, UpdateOnlyValidation.class })
	@RadiusAttributeValid(message = "RADIUS Attribute Name is invalid", groups = { CreateOnlyValidation.class, UpdateOnlyValidation.class })
	public String radiusAttributeName;
	public Integer failedLoginAttempts;
	public Integer blockTimeWindow;
	public Integer blockDuration;
	// Primitive, so it reads false when never set rather than null.
	public boolean ignoreEmptyPassword;
	// The list must be non-null and hold at most 25 entries, and each entry is checked by
	// ValidIpv4Address in both groups.
	@NotNull(message = "IP Address Allow List is invalid", groups = { CreateOnlyValidation.class, UpdateOnlyValidation.class })
	@Size(max = 25, message = "There must be at most 25 IPv4 addresses in the allow list", groups = { CreateOnlyValidation.class, UpdateOnlyValidation.class })
	public List<@ValidIpv4Address(message = "The allowed IP address must be a valid IPv4 address or IPv4 CIDR block", groups = { CreateOnlyValidation.class, UpdateOnlyValidation.class }) String> allowedIpAddresses;
	
	// Arguments map by position: block sets blockTimeWindow and duration sets blockDuration, so
	// with("attr", 5, 300, 600, true, ips) gives 5 attempts, a 300 window and a 600 duration; the
	// list reference is stored as given.
	public static FailedLoginBlock with(String name, Integer attempts, Integer block, Integer duration, boolean ignoreEmptyPassword, List<String> allowed) {
		FailedLoginBlock r = new FailedLoginBlock();
		r.radiusAttributeName = name;
		r.failedLoginAttempts = attempts;
		r.blockTimeWindow = block;
		r.blockDuration = duration;
		r.ignoreEmptyPassword = ignoreEmptyPassword;
		r.allowedIpAddresses = allowed;
		return r;
	}

	// A null config throws NullPointerException on the first getter call.
	public static FailedLoginBlock fromConfiguration(FailedLoginBlockConfiguration config) {
		FailedLoginBlock r = new FailedLoginBlock();
		r.radiusAttributeName = config.getRadiusAttributeName();
		r.failedLoginAttempts = config.getFailedLoginAttempts();
		r.blockTimeWindow = config.getBlockTimeWindow();
		r.blockDuration = config.getBlockDuration();
		r.ignoreEmptyPassword = config.isIgnoreEmptyPassword();
		r.allowedIpAddresses = config.getAllowedIpAddresses();
		return r;
	}
	
	public FailedLoginBlockConfiguration toConfiguration() {
		return new FailedLoginBlockConfiguration(radiusAttributeName, failedLoginAttempts, blockTimeWindow, blockDuration, ignoreEmptyPassword, allowedIpAddresses);
	}
}
