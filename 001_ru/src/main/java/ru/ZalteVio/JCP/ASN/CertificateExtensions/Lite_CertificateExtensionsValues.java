package ru.ZalteVio.JCP.ASN.CertificateExtensions;

import ru.ZalteVio.JCP.ASN.PKIX1Explicit88.EXTENSION_CLASS;

/**
 * Reduced variant: it names only the keyUsage and privateKeyUsagePeriod OIDs and builds no
 * EXTENSION_CLASS, so both arrays below are empty.
 */
public class Lite_CertificateExtensionsValues
{
  /* id-ce-keyUsage OBJECT IDENTIFIER ::= { id-ce 15 } */
  public static final int[] id_ce_keyUsage = {2,5,29,15};
  
  /* id-ce-privateKeyUsagePeriod OBJECT IDENTIFIER ::=  { id-ce 16 } */
  public static final int[] id_ce_privateKeyUsagePeriod = {2,5,29,16};
  
  /*  
  ** Так для поддержки на уровне Lite Reader
  ** достаточно определить только эти два значения.
  ** Все содержимое массивов может быть извлечено в виде DER/BER
  ** в декодированном объекте сертификата.
  */
  
  public static final EXTENSION_CLASS[] ExtensionSet =
    new EXTENSION_CLASS[] {};
  
  public static final CERT_POLICY_QUALIFIER[] SupportedPolicyQualifiers =
    new CERT_POLICY_QUALIFIER[] {};
}
