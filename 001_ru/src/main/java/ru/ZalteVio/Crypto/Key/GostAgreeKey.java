/*
 * Wraps a secret key together with a caller-supplied byte array, which is stored by reference and
 * returned unchanged by getUkm.
 */
package ru.ZalteVio.Crypto.Key;

import ru.ZalteVio.JCP.Key.SecretKeyInterface;

public class GostAgreeKey
    extends GostSecretKey
{
  private byte[]  ukm;

  public GostAgreeKey( SecretKeyInterface key,
                       byte[]             ukm )
  {
    super( key );
    this.ukm = ukm;
  } // GostAgreeKey

  public byte[] getUkm()
  {
    return ukm;
  } // getUkm

} // GostAgreeKey
