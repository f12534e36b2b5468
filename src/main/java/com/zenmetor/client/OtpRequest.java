/*
 * Jackson-serialized OTP request with the same username, locale, IP address and OTP type fields as
 * ChallengeRequest, but without lastFourDigits or autoSelect. The default OTP type is rebuilt once
 * when the class loads.
 */
package com.zenmetor.client;

import com.fasterxml.jackson.annotation.JsonProperty;

public class OtpRequest {
  private static final String defaultDeliverableOtpType;

  static {
    char[] chars = "".toCharArray();
    int len = chars.length;
    int i = 0;
    int key = 118;
    // Uses the same scheme as ChallengeRequest but with key 118 and a different seven-value cycle.
    do {
      chars[i] ^= key;
      switch (i % 7) {
        case 0 -> chars[i] ^= 11;
        case 1 -> chars[i] ^= 65;
        case 2 -> chars[i] ^= 68;
        case 3 -> chars[i] ^= 100;
        case 4 -> chars[i] ^= 99;
        case 5 -> chars[i] ^= 72;
        default -> chars[i] ^= 116;
      }
      i++;
    } while (i < len);

    defaultDeliverableOtpType = new String(chars).intern();
  }

  @JsonProperty("username")
  public String username;

  @JsonProperty("localeStr")
  public String localeStr;

  @JsonProperty("ipAddress")
  public String ipAddress;

  @JsonProperty("deliverableOTPType")
  public String deliverableOtpType = defaultDeliverableOtpType;
}
