/*
 * Gives GOST cipher parameter specs a public type in this package: each of its three constructors
 * passes its IV, raw bytes, parameter set or parameter OID unchanged to GostCipherSpecImpl.
 */
package ru.ZalteVio.Crypto.spec;

import javax.crypto.spec.IvParameterSpec;

import ru.ZalteVio.JCP.params.GostCipherSpecImpl;
import ru.ZalteVio.JCP.params.OID;
import ru.ZalteVio.JCP.params.ParamsInterface;

public class GostCipherSpec extends GostCipherSpecImpl
{
  public GostCipherSpec(IvParameterSpec ivps, ParamsInterface pi)
  {
    super(ivps, pi);
  }

  public GostCipherSpec(byte[] lbData, ParamsInterface pi)
  {
    super(lbData, pi);
  }

  public GostCipherSpec(byte[] lbData, OID paramsOID)
  {
    super(lbData, paramsOID);
  }
}
