/*
 * Stores the given seed bytes under the same user-preference key that SeedReader reads, as a
 * privileged action that returns null.
 */
package ru.ZalteVio.JCP.Random;

import java.security.PrivilegedAction;

import ru.ZalteVio.JCP.pref.JCPPref;

final class SeedWriter implements PrivilegedAction
{ final byte[] seed;
  
  SeedWriter( byte[] seed ){ this.seed = seed; }
  
  public Object run()
  { JCPPref.getUser( CertifiedRandom.class )
                           .putByteArray( "CertifiedRandom_class_RandomSeed", seed );
    return null;
  }
}
