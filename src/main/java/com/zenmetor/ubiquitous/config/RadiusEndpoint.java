package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

@XmlRootElement(name = "radiusEndpoint")
@XmlAccessorType(XmlAccessType.NONE)
public final class RadiusEndpoint extends Endpoint
{
   private final static String label;
   @XmlElement(name = "client")
   private final RadiusEndpointClientConfiguration client;
   private final static String[] labels;

   static
   {
      // Decodes the packed label strings chunk by chunk
      String[] str = new String[2];
      int count = 0;
      String packed = "";
      int packedLength = "".length();
      char chunkLength = '\u000e';
      int position = -1;
      while (true)
      {
         position++;
         char[] arrc = packed.substring(position, position + chunkLength).toCharArray();
         int index = 0;
         do
         {
            int mask;
            switch (index % 7)
            {
               case 0:
                  mask = 13;
                  break;
               case 1:
                  mask = 82;
                  break;
               case 2:
                  mask = 28;
                  break;
               case 3:
                  mask = 6;
                  break;
               case 4:
                  mask = 66;
                  break;
               case 5:
                  mask = 33;
                  break;
               default:
                  mask = 30;
                  break;
            }
            arrc[index] = (char) (arrc[index] ^ (60 ^ mask));
            index++;
         }
         while (index < arrc.length);
         str[count++] = new String(arrc).intern();
         position += chunkLength;
         if (position < packedLength)
         {
            chunkLength = packed.charAt(position);
         }
         else
         {
            break;
         }
      }
      labels = str;
      label = labels[0];
   }

   private RadiusEndpoint()
   {
      this.client = null;
   }

   private RadiusEndpoint(CredentialPair id,
                          String name,
   ApplicationConfiguration applicationConfig, AuthenticationSource authentication, UserSource challengeStrategy, RadiusEndpointClientConfiguration client)
   {
      super(id, name, applicationConfig, authentication, challengeStrategy);
      this.client = client;
   }

   public RadiusEndpoint(String id,
                         String name,
   ApplicationConfiguration applicationConfig, AuthenticationSource authentication, UserSource challengeStrategy, RadiusEndpointClientConfiguration client)
   {
      super(new CredentialPair(labels[1], id),
            name, applicationConfig,
            authentication, challengeStrategy);
      this.client = client;
   }

   @Override
   public Set<Directory> collectFactors()
   {
      return Stream
         .concat(this.authentication.getFactors().stream(),
                 this.challengeStrategy.getFactors().stream())
         .collect(Collectors.toSet());
   }

   @Override
   public RadiusEndpoint withName(String name)
   {
      return new RadiusEndpoint(this.id,
                              name,
                              this.applicationConfig,
                              this.authentication,
                              this.challengeStrategy,
                              this.client);
   }

   @Override
   public Endpoint withApplicationConfig(ApplicationConfiguration repl)
   {
      return new RadiusEndpoint(this.id,
                              this.name,
                              repl,
                              this.authentication,
                              this.challengeStrategy,
                              this.client);
   }

   @Override
   public RadiusEndpoint withChallengeStrategy(UserSource replCS)
   {
      return new RadiusEndpoint(this.id,
                              this.name,
                              this.applicationConfig,
                              this.authentication,
                              replCS,
                              this.client);
   }

   @Override
   public RadiusEndpoint withAuthentication(AuthenticationSource repl)
   {
      return new RadiusEndpoint(this.id,
                              this.name,
                              this.applicationConfig,
                              repl,
                              this.challengeStrategy,
                              this.client);
   }

   public RadiusEndpoint withClient(RadiusEndpointClientConfiguration repl)
   {
      return new RadiusEndpoint(this.id,
                              this.name,
                              this.applicationConfig,
                              this.authentication,
                              this.challengeStrategy,
                              repl);
   }

   public RadiusEndpointClientConfiguration getClient()
   {
      return this.client;
   }

   public boolean hasCustomFactor()
   {
      return collectFactors().stream().anyMatch(e -> e instanceof CustomFactor);
   }  
}
