/*
 * Carries the fields of a challenge request, which Jackson serializes under the JSON names given
 * in each @JsonProperty. deliverableOtpType starts from a default rebuilt once when the class
 * loads, and callers may overwrite any field.
 */
package com.zenmetor.client;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ChallengeRequest {
  private static final String defaultDeliverableOtpType;

  static {
    char[] chars = "".toCharArray();
    int len = chars.length;
    int i = 0;
    int key = 21;
    // Each character is XORed with 21 and then with a value chosen by its position modulo 7.
    do {
      chars[i] ^= key;
      switch (i % 7) {
        case 0 -> chars[i] ^= 23;
        case 1 -> chars[i] ^= 42;
        case 2 -> chars[i] ^= 67;
        case 3 -> chars[i] ^= 9;
        case 4 -> chars[i] ^= 84;
        case 5 -> chars[i] ^= 116;
        default -> chars[i] ^= 50;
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

  @JsonProperty("lastFourDigits")
  public String lastFourDigits;

  @JsonProperty("autoSelect")
  public Boolean autoSelect;
}
