/*
 * Converts an endpoint id between its XML string form and a CredentialPair using
 * CredentialPair.parse and format.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

public final class EndpointIdAdapter extends XmlAdapter<String, CredentialPair>
{
   @Override
   public CredentialPair unmarshal(String v) throws Exception
   {
      return CredentialPair.parse(v);
   }

   @Override
   public String marshal(CredentialPair v) throws Exception
   {
      return v.format();
   }
}
