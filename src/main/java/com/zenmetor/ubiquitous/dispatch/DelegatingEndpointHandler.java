/*
 * Handles both endpoint kinds by passing the config and endpoint to an AuthenticatorProvider and
 * returning the Verifier it creates. A static ready flag, shared by all instances, is set true
 * when the class loads. A constructor that finds the flag false calls Directory.setGuard with a
 * new four-element array.
 */
package com.zenmetor.ubiquitous.dispatch;

import com.zenmetor.ubiquitous.auth.AuthenticatorProvider;
import com.zenmetor.ubiquitous.auth.Verifier;
import com.zenmetor.ubiquitous.config.Directory;
import com.zenmetor.ubiquitous.config.LdapEndpoint;
import com.zenmetor.ubiquitous.config.RadiusEndpoint;
import com.zenmetor.ubiquitous.config.UbiquitousConfig;

public class DelegatingEndpointHandler implements EndpointHandler
{
   private final AuthenticatorProvider delegate;
   private static boolean ready;

   static
   {
      if (!getReady())
      {
         setReady(true);
      }
   }

   public DelegatingEndpointHandler(AuthenticatorProvider delegate)
   {
      // Read before the delegate is stored; the guard branch runs only if setReady(false) was
      // called earlier.
      boolean ready = getReady();

      this.delegate = delegate;

      if (!ready)
      {
         Directory.setGuard(new int[4]);
      }
   }

   @Override
   public Verifier handle(UbiquitousConfig config,
                          RadiusEndpoint radiusEndpoint)
   {
      return delegate.createVerifier(config, radiusEndpoint);
   }

   @Override
   public Verifier handle(UbiquitousConfig config, LdapEndpoint ldapEndpoint)
   {
      return delegate.createVerifier(config, ldapEndpoint);
   }

   public static void setReady(boolean ready)
   {
      DelegatingEndpointHandler.ready = ready;
   }

   public static boolean getReady()
   {
      return ready;
   }

   public static boolean isNotReady()
   {
      if (!getReady())
      {
         return true;
      }
      return false;
   }
}
