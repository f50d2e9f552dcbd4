/*
 * Generates single-use key pairs. It reuses its parent's constructor and default parameters but
 * keeps exportable off, remaps two OIDs in initialize, and draws each private key straight from a
 * fresh CPRandom without the parent's seeding and statistics test. generateKeyPair reads the
 * shared params field whether or not initialize was called.
 */
package ru.ZalteVio.Crypto.Key;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.KeyPair;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;

import ru.ZalteVio.JCP.Key.GostExchPrivateKey;
import ru.ZalteVio.JCP.Key.GostPrivateKey;
import ru.ZalteVio.JCP.Key.GostPublicKey;
import ru.ZalteVio.JCP.Key.PrivateKeyInterface;
import ru.ZalteVio.JCP.Key.PrivateKeySpec;
import ru.ZalteVio.JCP.Key.PublicKeyInterface;
import ru.ZalteVio.JCP.Random.CPRandom;
import ru.ZalteVio.JCP.params.AlgIdInterface;
import ru.ZalteVio.JCP.params.AlgIdSpec;
import ru.ZalteVio.JCP.params.ExportableParameterInterface;
import ru.ZalteVio.JCP.tools.JCPLogger;

public class GostEphKeyPairGenerator
    extends GostExchKeyPairGenerator
{

  //*********************************  GostKeyPairGenerator **********************//

  public GostEphKeyPairGenerator()
  {
    // Runs after the parent constructor has set default parameters; exportable is forced off here
    // and initialize never turns it back on.
    exportable = false;
  } // GostEphKeyPairGenerator

  // Initialize
  @Override
  public void initialize( AlgorithmParameterSpec _params )
                                        throws InvalidAlgorithmParameterException
  {
    JCPLogger.enter();
    boolean init = false;
    if ( _params instanceof ExportableParameterInterface )
    {
      // A parameter of this kind only counts as valid input; its contents are not read and
      // exportable stays false.
      exportable = false;
      init = true;
    }
    if ( _params instanceof AlgIdInterface )
    {
      AlgIdInterface algid = (AlgIdInterface) _params;
      // OID_19 becomes OID_98 and OID_20 becomes OID_99, copying the sign, digest and crypt
      // parameter OIDs; any other identifier is stored as given, with no elliptic check, unlike
      // the parent.
      if ( algid.getOID().equals(AlgIdSpec.OID_19) )
        params = new AlgIdSpec(AlgIdSpec.OID_98,
                               algid.getSignParams().getOID(),
                               algid.getDigestParams().getOID(),
                               algid.getCryptParams().getOID() );
      else
        if ( algid.getOID().equals(AlgIdSpec.OID_20) )
          params = new AlgIdSpec( AlgIdSpec.OID_99,
                                  algid.getSignParams().getOID(),
                                  algid.getDigestParams().getOID(),
                                  algid.getCryptParams().getOID() );
        else
          params = algid;
      init = true;
    }
    // Reached when the argument matched neither interface, including null, since instanceof is
    // false for null.
    if ( !init )
    {
      InvalidAlgorithmParameterException e = new InvalidAlgorithmParameterException(
                                                                                  GostPrivateKey.bundle.getString("NotGostParam"));
      JCPLogger.error(e.getMessage(), e);
      throw e;
    }
    JCPLogger.exit();
  } // initialize

  // Generate
  @Override
  public KeyPair generateKeyPair()
  {
    JCPLogger.enter();
    KeyPair            keyPair = null;
    CPRandom           random  = new CPRandom();
    PrivateKeyInterface key;
    PublicKeyInterface  pubKey;

    // Up to five attempts; the same random source is reused across them.
    for (int i = 0; i < 5; i++)
    {
      try
      {
        key    = new PrivateKeySpec(params, random);
        pubKey = key.generatePublic();

        if (!pubKey.checkPublic())
          throw new InvalidKeyException(GostPrivateKey.bundle.getString("InvalidPublic"));

        keyPair = new KeyPair(new GostPublicKey(pubKey), new GostExchPrivateKey(key));
        // Only reached once both keys have passed their checks and been wrapped, so a rejected
        // attempt's key is never marked.
        key.setNotWriteAvailable();
        break;
      }
      catch (InvalidKeyException e)
      {
        // Failures on attempts 0 to 3 are logged and retried; only the fifth is handed to throwEx.
        if (i == 4)
          throwEx(e);
        else
          JCPLogger.thrown(e);
      }
      catch (InvalidKeySpecException e)
      {
        if (i == 4)
          throwEx(e);
        else
          JCPLogger.thrown(e);
      }
    } // for
    JCPLogger.exit();
    return keyPair;
  } // generateKeyPair

} // GostEphKeyPairGenerator
