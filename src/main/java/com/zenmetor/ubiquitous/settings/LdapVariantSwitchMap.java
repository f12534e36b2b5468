package com.zenmetor.ubiquitous.settings;

import com.zenmetor.ubiquitous.config.LdapDirectoryConfigurationVariant;

// Ordinal lookup tables for switches over the LDAP directory variants.
class LdapVariantSwitchMap {

  static final int[] $SwitchMap$com$logintc$ubiquitous$administration$dto$LdapDirectory$Variant;
  static final int[] $SwitchMap$com$logintc$ubiquitous$configuration$LdapDirectoryConfiguration$Variant = new int[LdapDirectoryConfigurationVariant.values().length];

  static {
    try {
      $SwitchMap$com$logintc$ubiquitous$configuration$LdapDirectoryConfiguration$Variant[LdapDirectoryConfigurationVariant.MSAD.ordinal()] = 1;
    } catch (NoSuchFieldError e) {
    }
    try {
      $SwitchMap$com$logintc$ubiquitous$configuration$LdapDirectoryConfiguration$Variant[LdapDirectoryConfigurationVariant.GENERIC.ordinal()] = 2;
    } catch (NoSuchFieldError e) {
    }
    $SwitchMap$com$logintc$ubiquitous$administration$dto$LdapDirectory$Variant = new int[LdapDirectoryVariant.values().length];
    try {
      $SwitchMap$com$logintc$ubiquitous$administration$dto$LdapDirectory$Variant[LdapDirectoryVariant.MSAD.ordinal()] = 1;
    } catch (NoSuchFieldError e) {
    }
    try {
      $SwitchMap$com$logintc$ubiquitous$administration$dto$LdapDirectory$Variant[LdapDirectoryVariant.GENERIC.ordinal()] = 2;
    } catch (NoSuchFieldError e) {
    }
  }

}
