/*
 * Support request form: three flags, an unchecked phone number, and an issue, description and
 * email that must be non-blank, with the email also well formed, when the support request group is
 * validated.
 */
package com.zenmetor.ubiquitous.settings;

import com.zenmetor.ubiquitous.config.dto.group.SupportRequestGroup;

import jakarta.validation.constraints.Email;
import jakarta.validation.constraints.NotBlank;

public class SupportRequest implements Configurable {

    /**
     * The flags default to false when omitted.
     */
    public boolean status;

    public boolean version;

    public boolean supportSnapshot;

    public String phoneNumber;

    @NotBlank(message = "Issue is required", groups = SupportRequestGroup.class)
    public String issue;

    @NotBlank(message = "Description is required", groups = SupportRequestGroup.class)
    public String description;

    @NotBlank(message = "Email is required", groups = SupportRequestGroup.class)
    @Email(message = "Email must be a valid email address", groups = SupportRequestGroup.class)
    public String email;
}
