/*
 * An ApiResult whose constructor always passes true to its superclass.
 */
package com.zenmetor.ubiquitous.settings;

public final class EnabledDefaults extends ApiResult {
  public EnabledDefaults() {
    super(true);
  }

}
