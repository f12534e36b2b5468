/*
 * Lets JAXB map a UserSource field through UserSourceHolder. Reading unwraps the holder, and
 * writing wraps the value in a new holder.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

final class ChallengeStrategyAdapter extends XmlAdapter<UserSourceHolder, UserSource> {
  @Override
  public UserSource unmarshal(UserSourceHolder v) {
    return v.getUserSource();
  }

  @Override
  public UserSourceHolder marshal(UserSource v) {
    return new UserSourceHolder(v);
  }
}
