/*
 * Checked exception that wraps an underlying cause, with or without a message.
 */
package com.zenmetor.ubiquitous.config;

public final class ConfigurationException extends Exception {
  public ConfigurationException(String msg, Throwable e) {
    super(msg, e);
  }
  public ConfigurationException(Throwable e) {
    super(e);
  }
}
