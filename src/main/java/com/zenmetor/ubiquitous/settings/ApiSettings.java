/*
 * Holds the API host and key submitted as JSON, checked under ApiDetailsGroup, and turns them into
 * a new LogintcConfiguration with the key wrapped in a Secret. A static initializer fills a
 * two-entry string table. The public DEFAULT_API_HOST constant and the constructor's fallback for
 * a missing host both come from that table.
 */
package com.zenmetor.ubiquitous.settings;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenmetor.ubiquitous.config.dto.validation.HostnameValid;
import com.zenmetor.ubiquitous.config.dto.group.ApiDetailsGroup;
import com.zenmetor.ubiquitous.config.LogintcConfiguration;
import com.zenmetor.ubiquitous.config.Secret;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;

public class ApiSettings implements Configurable {

  public static final String DEFAULT_API_HOST;
  private static final String[] STRINGS;
  static {
    // Decodes the class's string table.
    String[] decoded = new String[2];
    int count = 0;
    String encoded = "";
    int encodedLength = "".length();
    // The first chunk's length is fixed here. Each later chunk's length is read from the character
    // that follows the previous chunk.
    char chunkLength = '\u0011';
    int position = -1;
    while (true) {
      position++;
      char[] chunk = encoded.substring(position, position + chunkLength).toCharArray();
      int key = 101;
      int offset = 0;
      do {
        int mask;
        switch (offset % 7) {
          case 0:
            mask = 76;
            break;
          case 1:
            mask = 27;
            break;
          case 2:
            mask = 35;
            break;
          case 3:
            mask = 89;
            break;
          case 4:
            mask = 7;
            break;
          case 5:
            mask = 25;
            break;
          default:
            mask = 64;
            break;
        }
        // Each character is XORed with the key combined with a mask picked by its position modulo
        // 7, so the masks repeat every seven characters.
        chunk[offset] = (char) (chunk[offset] ^ (key ^ mask));
        offset++;
      } while (offset < chunk.length);
      // Interning makes each decoded entry share one instance with any equal string literal.
      decoded[count++] = new String(chunk).intern();
      if ((position += chunkLength) >= encodedLength) {
        break;
      }
      chunkLength = encoded.charAt(position);
    }
    STRINGS = decoded;
    DEFAULT_API_HOST = STRINGS[0];
  }

  @Pattern(regexp = ".*\\S+.*", message = "Host must not be empty", groups = ApiDetailsGroup.class)
  @HostnameValid(message = "Host must be a valid hostname or IPv4 address", groups = ApiDetailsGroup.class)
  public String apiHost;

  @NotNull(message = "API key is required", groups = ApiDetailsGroup.class)
  @Pattern(regexp = "[0-9A-Za-z]{64}", message = "API key is invalid", groups = ApiDetailsGroup.class)
  public String apiKey;

  @JsonCreator
  public ApiSettings(@JsonProperty("apiHost") String apiHost, @JsonProperty("apiKey") String apiKey) {
    // A null host takes the table's second entry, while DEFAULT_API_HOST holds the first. Any
    // supplied host, even a blank one, is kept for validation to judge.
    this.apiHost = apiHost == null ? STRINGS[1] : apiHost;
    this.apiKey = apiKey;
  }

  public LogintcConfiguration toNewLoginTCConfiguration() {
    // Nothing is checked here. The constraints above only apply when a validator is run with
    // ApiDetailsGroup before this call.
    LogintcConfiguration loginTCConfiguration = new LogintcConfiguration(apiHost, new Secret(apiKey));
    return loginTCConfiguration;
  }

}
