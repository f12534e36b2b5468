/*
 * Checks that the remote service accepts an integration configuration, so Jakarta Validation can
 * reject bad application credentials. isValid builds two clients: an admin client from the shared
 * host, key, proxy and trust settings, and an application client from the candidate's own id and
 * key. It then fetches the application through each client. Any failure becomes two violations
 * whose texts come from a table filled once at class load.
 */
package com.zenmetor.ubiquitous.validation;

import com.zenmetor.client.LoginTCApplicationClientException;
import com.zenmetor.client.LoginTCClientException;
import com.zenmetor.ubiquitous.config.dto.validation.ApplicationConstraint;
import com.zenmetor.ubiquitous.settings.IntegrationConfig;
import com.zenmetor.ubiquitous.config.UbiquitousConfig;
import com.zenmetor.ubiquitous.appliance.ClientFactory;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

public class ApplicationValidator implements ConstraintValidator<ApplicationConstraint, IntegrationConfig> {

    private final UbiquitousConfig configuration;
    private final ClientFactory loginTCService;

    public ApplicationValidator(
        UbiquitousConfig configuration,
        ClientFactory loginTCService) {
            
        this.configuration = configuration;
        this.loginTCService = loginTCService;
    }

    @Override
    public boolean isValid(IntegrationConfig value, ConstraintValidatorContext context) {
      
      // orElseThrow throws if the service section is absent; that exception is not caught below
      // and propagates out of isValid.
      var apiHost = configuration.getLoginTc().orElseThrow().getApiHost();
      var apiKey = configuration.getLoginTc().orElseThrow().getApiKey().asText();
      // Proxy and trust are optional and are passed as null to both clients when unset.
      var proxy = configuration.getSettings().getHttpProxy().orElse(null);
      var trust = configuration.getSettings().getHttpsTrust().orElse(null);
      var adminClient = loginTCService.create(apiHost, apiKey, proxy, trust);
      var appClient = loginTCService.create(apiHost, value.id, value.apiKey, proxy, trust);

      try {
          // The admin lookup runs first, so if it fails the application-key call is never made.
          adminClient.getApplication(value.id);
          appClient.getApplication();
          return true;
      } catch (LoginTCClientException | LoginTCApplicationClientException | InterruptedException ex) {
          // Catching InterruptedException clears the thread's interrupt flag, so it is set again
          // here for callers to see.
          if (ex instanceof InterruptedException) {
              Thread.currentThread().interrupt();
          }
          // Replaces the default message so only the two property-specific violations below are
          // reported.
          context.disableDefaultConstraintViolation();
          // get application failed
          context
              .buildConstraintViolationWithTemplate(messages[0])
              .addPropertyNode(messages[1])
              .addConstraintViolation();
          context
              .buildConstraintViolationWithTemplate(messages[0])
              .addPropertyNode(messages[2])
              .addConstraintViolation();
          return false;
      }
    }
    /**
     * Holds three strings: index 0 is the violation template, and 1 and 2 are the property names
     * it is attached to.
     */
    private static final String[] messages;
    // decodes the message table: length-prefixed chunks, each xor-ed with a rotating key
    static {
        String decode;
        decode = ""
        ;
        int n = ""
        .length();
        char c = ' ';
        int index = -1;
        int count = 0;
        String[] array = new String[3];
        while (true) {
            ++index;
            char[] charArray = decode.substring(index, index + c)
                .toCharArray();
            int position = 0;
            do {
                char key;
                switch (position % 7) {
                    case 0:
                        key = 'p';
                        break;
                    case 1:
                        key = '\t';
                        break;
                    case 2:
                        key = '\u001e';
                        break;
                    case 3:
                        key = ')';
                        break;
                    case 4:
                        key = 'r';
                        break;
                    case 5:
                        key = 'R';
                        break;
                    default:
                        key = 'R';
                        break;
                }
                // Each char is xor-ed with a fixed char combined with a key chosen by position
                // modulo seven; positions 5 and 6 share the same key.
                charArray[position] = (char) (charArray[position] ^ ('"' ^ key));
                position++;
            } while (position < charArray.length);
            array[count++] = new String(charArray).intern();
            // After each chunk, the char at the new index gives the next chunk's length, and the
            // loop stops once the index reaches the table's end.
            if ((index += c) < n) {
                c = decode.charAt(index);
                continue;
            }
            break;
        }
        messages = array;
    }
}
