/*
 * Form for the RADIUS group attribute and its list of groups, converted to and from
 * GroupAttribute. fromConfiguration copies both values. toConfiguration fills a missing attribute
 * from the class's string table before building a GroupAttribute. Unlike the other settings types
 * here, it does not implement Configurable.
 */
package com.zenmetor.ubiquitous.settings;

import com.zenmetor.ubiquitous.config.dto.validation.RadiusAttributeValid;
import com.zenmetor.ubiquitous.config.dto.group.UpdateOnlyValidation;
import com.zenmetor.ubiquitous.config.dto.group.CreateOnlyValidation;
import com.zenmetor.ubiquitous.config.GroupAttribute;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;

import java.util.List;

public class RadiusGroups {

  private static final String DEFAULT_ATTRIBUTE;
  private static final String[] STRINGS;
  static {
    // Decodes the class's string table.
    String[] decoded = new String[2];
    int count = 0;
    String encoded = "";
    int encodedLength = "".length();
    // The first chunk's length is fixed here, and each later length is read from the character
    // after the previous chunk.
    char chunkLength = '\t';
    int position = -1;
    while (true) {
      position++;
      char[] chunk = encoded.substring(position, position + chunkLength).toCharArray();
      int key = 121;
      int offset = 0;
      do {
        int mask;
        switch (offset % 7) {
          case 0:
            mask = 49;
            break;
          case 1:
            mask = 74;
            break;
          case 2:
            mask = 56;
            break;
          case 3:
            mask = 50;
            break;
          case 4:
            mask = 122;
            break;
          case 5:
            mask = 78;
            break;
          default:
            mask = 109;
            break;
        }
        // Each character is XORed with the key combined with a mask chosen by its position modulo
        // 7, repeating every seven characters.
        chunk[offset] = (char) (chunk[offset] ^ (key ^ mask));
        offset++;
      } while (offset < chunk.length);
      decoded[count++] = new String(chunk).intern();
      if ((position += chunkLength) >= encodedLength) {
        break;
      }
      chunkLength = encoded.charAt(position);
    }
    STRINGS = decoded;
    // DEFAULT_ATTRIBUTE takes the second table entry, while toConfiguration falls back to the
    // first.
    DEFAULT_ATTRIBUTE = STRINGS[1];
  }

  @RadiusAttributeValid(message = "RADIUS Group Attribute is invalid", groups = { CreateOnlyValidation.class, UpdateOnlyValidation.class })
  public String attribute;

  /**
   * The list must not be null, and each group must be non-blank with no space at either end.
   * "admins" passes, while " admins" and "admins " fail. The lookarounds test only for a literal
   * space, so a leading tab still passes.
   */
  @NotNull(message = "Groups are required", groups = { CreateOnlyValidation.class, UpdateOnlyValidation.class })
  public List<@NotBlank(message = "Group must not be empty", groups = { CreateOnlyValidation.class,
      UpdateOnlyValidation.class }) @Pattern(regexp = "^(?! ).*(?<! )$", message = "Group cannot start or end with space", groups = { CreateOnlyValidation.class,
          UpdateOnlyValidation.class }) String> groups;

  /**
   * Package-private. It copies the attribute and the groups list as the getters return them.
   */
  static RadiusGroups fromConfiguration(GroupAttribute groupAttribute) {
    RadiusGroups radiusGroups = new RadiusGroups();
    radiusGroups.attribute = groupAttribute.getAttribute();
    radiusGroups.groups = groupAttribute.getGroups();
    return radiusGroups;
  }

  public GroupAttribute toConfiguration() {
    String attributeToSet = attribute;
    // Only null triggers the fallback. An empty or blank attribute is passed through as it is.
    if (attributeToSet == null) {
      attributeToSet = STRINGS[0];
    }
    // The groups list is passed on without a null check, so the @NotNull rule holds only if
    // validation ran first.
    return new GroupAttribute(attributeToSet, groups);
  }

}
