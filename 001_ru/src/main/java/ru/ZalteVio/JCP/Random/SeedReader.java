/*
 * Reads the stored CertifiedRandom seed bytes from user preferences as a privileged action,
 * passing null as the default.
 */
package ru.ZalteVio.JCP.Random;

import java.security.PrivilegedAction;

import ru.ZalteVio.JCP.pref.JCPPref;

final class SeedReader implements PrivilegedAction
{ public Object run()
  { JCPPref pref = JCPPref.getUser( CertifiedRandom.class );
    return pref.getByteArraySilent( "CertifiedRandom_class_RandomSeed", null );
  }
}
