package com.zenmetor.ubiquitous.settings;

import com.zenmetor.ubiquitous.config.VariantType;

// Ordinal lookup tables for switches over the LDAP directory variants.
class LdapVariantSwitchMap {

  static final int[] $SwitchMap$com$logintc$ubiquitous$administration$dto$LdapDirectory$Variant;
  static final int[] $SwitchMap$com$logintc$ubiquitous$configuration$LdapDirectoryConfiguration$Variant = new int[VariantType.values().length];

  static {
    try {
      $SwitchMap$com$logintc$ubiquitous$configuration$LdapDirectoryConfiguration$Variant[VariantType.MSAD.ordinal()] = 1;
    } catch (NoSuchFieldError e) {
    }
    try {
      $SwitchMap$com$logintc$ubiquitous$configuration$LdapDirectoryConfiguration$Variant[VariantType.GENERIC.ordinal()] = 2;
    } catch (NoSuchFieldError e) {
    }
    $SwitchMap$com$logintc$ubiquitous$administration$dto$LdapDirectory$Variant = new int[LdapDirectory.Variant.values().length];
    try {
      $SwitchMap$com$logintc$ubiquitous$administration$dto$LdapDirectory$Variant[LdapDirectory.Variant.MSAD.ordinal()] = 1;
    } catch (NoSuchFieldError e) {
    }
    try {
      $SwitchMap$com$logintc$ubiquitous$administration$dto$LdapDirectory$Variant[LdapDirectory.Variant.GENERIC.ordinal()] = 2;
    } catch (NoSuchFieldError e) {
    }
  }

}
