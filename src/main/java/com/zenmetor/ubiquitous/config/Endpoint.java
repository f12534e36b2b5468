/*
 * Base for RadiusEndpoint and LdapEndpoint, which share an id, name, application settings, an
 * authentication source and a challenge strategy, all bound to XML by JAXB. The id is a
 * CredentialPair written as the XML ID attribute through EndpointIdAdapter, so other elements can
 * refer to an endpoint by it. The id alone decides equality and hash code. Fields are final, so
 * subclasses provide with-methods that return a new endpoint with one part replaced.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlID;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.util.Objects;
import java.util.Set;

public abstract sealed class Endpoint permits RadiusEndpoint, LdapEndpoint {
  @XmlID
  @XmlJavaTypeAdapter(value = EndpointIdAdapter.class, type = CredentialPair.class)
  @XmlAttribute(name = "id")
  protected final CredentialPair id;
  
  @XmlElement(name = "name")
  protected final String name;
  
  @XmlElement(name = "logintc")
  protected final ApplicationConfiguration applicationConfig;
  
  @XmlElement(name = "authentication")
  @XmlJavaTypeAdapter(AuthenticationSourceAdapter.class)
  protected final AuthenticationSource authentication;

  @XmlElement(name = "challengeStrategy")
  @XmlJavaTypeAdapter(ChallengeStrategyAdapter.class)
  protected final UserSource challengeStrategy;
  
  /**
   * Shared by all endpoints; it starts null, and the static block replaces it only when it is
   * already non-null.
   */
  private static Directory[] guard;

  static
  {
    if (getGuard() != null)
    {
      setGuard(new Directory[1]);
    }
  }

  /**
   * For JAXB, which fills the final fields from XML after this no-argument constructor runs.
   */
  protected Endpoint() {
    this.id = null;
    this.name = null;
    this.applicationConfig = null;
    this.authentication = null;
    this.challengeStrategy = null;
  }
  
  public Endpoint(CredentialPair id, 
                  String name,
                  ApplicationConfiguration applicationConfig, 
                  AuthenticationSource authentication, 
                  UserSource challengeStrategy) {
    this.id = Objects.requireNonNull(id);
    this.name = Objects.requireNonNull(name);
    this.applicationConfig = Objects.requireNonNull(applicationConfig);
    this.authentication = Objects.requireNonNull(authentication);
    this.challengeStrategy = Objects.requireNonNull(challengeStrategy);
  }
  
  public String getName() {
    return name;
  }
  
  /**
   * Returns the string from the CredentialPair's getValue(), not the pair itself.
   */
  public String getId() {
    return id.getValue();
  }
  
  public UserSource getChallengeStrategy() {
    return challengeStrategy;
  }
  
  public ApplicationConfiguration getApplicationConfig() {
    return applicationConfig;
  }
  
  public abstract Set<Directory> collectFactors();
  public abstract Endpoint withName(String name);
  public abstract Endpoint withApplicationConfig(ApplicationConfiguration applicationConfig);
  public abstract Endpoint withAuthentication(AuthenticationSource authentication);
  public abstract Endpoint withChallengeStrategy(UserSource challengeStrategy);
  
  @Override
  public int hashCode() {
    return Objects.hash(id);
  }

  @Override
  public boolean equals(Object obj) {
    // The identity shortcut applies only while UbiquitousConfig.getGuard() is null; otherwise even
    // an endpoint compared with itself goes through id.equals.
    if (UbiquitousConfig.getGuard() == null)
    {
      if (this == obj) {
        return true;
      }
    }
    if (!(obj instanceof Endpoint)) {
      return false;
    }
    return id.equals(((Endpoint) obj).id);
  }

  public AuthenticationSource getAuthentication() {
    return authentication;
  }

  public static void setGuard(Directory[] guard) {
    Endpoint.guard = guard;
  }

  public static Directory[] getGuard() {
    return guard;
  }
}
