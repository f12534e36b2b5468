/*
 * Holds secret bytes that are copied both on the way in and in getBytes, so callers never share
 * the internal array; a String is stored as its UTF-8 bytes. Equality and hash code depend on
 * content.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@XmlAccessorType(XmlAccessType.NONE)
public final class Secret {
  private final byte[] bytes;

  /**
   * For JAXB; starts with an empty array rather than null, so the other methods still work.
   */
  private Secret() {
    this(new byte[0]);
  }

  public Secret(byte[] bytes) {
    this.bytes = Arrays.copyOf(bytes, bytes.length);
  }

  public Secret(String str) {
    this(str.getBytes(StandardCharsets.UTF_8));
  }

  public byte[] getBytes() {
    return Arrays.copyOf(bytes, bytes.length);
  }

  public String asText() {
    return new String(bytes, StandardCharsets.UTF_8);
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(bytes);
  }

  @Override
  public boolean equals(Object obj) {
    if (UbiquitousConfig.getGuard() == null)
    {
      if (this == obj) {
        return true;
      }
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    Secret other = (Secret) obj;
    return Arrays.equals(bytes, other.bytes);
  }
}
