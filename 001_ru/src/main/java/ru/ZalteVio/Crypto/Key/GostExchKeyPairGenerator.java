/*
 * Builds elliptic key pairs for key exchange, defaulting to the DH parameter set and rejecting
 * non-elliptic signature parameters in initialize. generateKeyPair reseeds one random source
 * before each of up to five attempts and runs a statistical test on it. Only after that test does
 * it derive a private key and its public key, then check the public key. The shared params field
 * carries the choice from initialize, or the constructor default, into generation.
 */
package ru.ZalteVio.Crypto.Key;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.KeyPair;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;

import ru.ZalteVio.Crypto.Starter;
import ru.ZalteVio.JCP.Key.GostExchPrivateKey;
import ru.ZalteVio.JCP.Key.GostKeyPairGenerator;
import ru.ZalteVio.JCP.Key.GostPrivateKey;
import ru.ZalteVio.JCP.Key.GostPublicKey;
import ru.ZalteVio.JCP.Key.PrivateKeyInterface;
import ru.ZalteVio.JCP.Key.PrivateKeySpec;
import ru.ZalteVio.JCP.Key.PublicKeyInterface;
import ru.ZalteVio.JCP.Random.AbstractBioRandom;
import ru.ZalteVio.JCP.Random.CPRandom;
import ru.ZalteVio.JCP.Random.CertifiedRandom;
import ru.ZalteVio.JCP.Random.RandomInterface;
import ru.ZalteVio.JCP.Random.RandomRefuseException;
import ru.ZalteVio.JCP.params.AlgIdInterface;
import ru.ZalteVio.JCP.params.AlgIdSpec;
import ru.ZalteVio.JCP.params.EllipticParamsInterface;
import ru.ZalteVio.JCP.params.ExportableParameterInterface;
import ru.ZalteVio.JCP.tools.JCPLogger;

public class GostExchKeyPairGenerator
  extends GostKeyPairGenerator
{

  //*********************************  GostKeyPairGenerator **********************//

  public GostExchKeyPairGenerator()
  {
    // Default parameters are set first, so generateKeyPair works even if initialize is never
    // called.
    super(new AlgIdSpec(AlgIdSpec.getDHDefault()));
    Starter.check( GostExchKeyPairGenerator.class);
  } // GostExchKeyPairGenerator

  // Initialize
  @Override
  public void initialize(AlgorithmParameterSpec _params)
      throws InvalidAlgorithmParameterException
  {
    JCPLogger.enter();
    boolean init = false;
    if (_params instanceof ExportableParameterInterface)
    {
      exportable = false;
      init       = true;
    }
    if (_params instanceof AlgIdInterface)
    {
      // Checked before params is touched, so a rejected argument leaves the current parameters as
      // they were.
      if ( !(((AlgIdInterface) _params).getSignParams() instanceof EllipticParamsInterface) )
      {
        InvalidAlgorithmParameterException e = new InvalidAlgorithmParameterException(
          GostPrivateKey.bundle.getString("NotEllipticParam"));
        JCPLogger.error(e.getMessage(), e);
        throw e;
      }
      // Only OID_19 is remapped, to OID_98 with the same sign, digest and crypt OIDs; the subclass
      // also maps OID_20.
      if (((AlgIdInterface) _params).getOID().equals(AlgIdSpec.OID_19))
      {
        params = new AlgIdSpec(AlgIdSpec.OID_98,
            ((AlgIdInterface) _params).getSignParams().getOID(),
            ((AlgIdInterface) _params).getDigestParams().getOID(),
            ((AlgIdInterface) _params).getCryptParams().getOID());
      }
      else
        params = (AlgIdInterface) _params;
      init = true;
    }
    if (!init)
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
    KeyPair keyPair = null;
    RandomInterface random = new CPRandom();
    PrivateKeyInterface key;
    PublicKeyInterface pubKey;
    for (int i = 0; i < 5; i++)
    {
      // A fresh 44 bytes of seed each pass, so a retry after a failed test or a rejected key uses
      // new input.
      random.setRandomSeed(AbstractBioRandom.getBioRandomObject().getBioRandom(44));
      // A failed test on attempts 0 to 3 is only logged and the loop moves on; on the fifth it is
      // thrown, skipping key generation.
      if (!CertifiedRandom.getPRSGStatistics(random))
      {
        RandomRefuseException e = new RandomRefuseException();
        JCPLogger.thrown(e);
        if (i == 4)
          throw e;
      }
      else
      {
        try
        {
          key = new PrivateKeySpec(params, random);
          pubKey = key.generatePublic();
          // A public key that fails its check is turned into InvalidKeyException, so it takes the
          // same retry path as a bad spec.
          if (!pubKey.checkPublic())
            throw new InvalidKeyException(GostPrivateKey.bundle.getString("InvalidPublic"));
          keyPair = new KeyPair(new GostPublicKey(pubKey), new GostExchPrivateKey(key));
          // Leaves the loop at the first good pair; keyPair is null until this point.
          break;
        }
        catch (InvalidKeyException e)
        {
          // Key errors are retried like the statistics failure, but the fifth is passed to throwEx
          // rather than thrown directly.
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
      } // Statistics
    } // for
    JCPLogger.exit();
    return keyPair;
  } // generateKeyPair

} // GostExchKeyPairGenerator
