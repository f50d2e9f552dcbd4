/*
 * Holds ASN.1 object identifiers as int arrays of arcs, one array per OID. Every array starts with
 * the five arcs of id_ZalteVio. Most arrays either add one arc under that root or add two more
 * arcs under id_ZalteVio_modules. Each field is a separate array except the alias noted below.
 * Code that compares them with == tests identity rather than content, so Arrays.equals is the
 * content check.
 */
package ru.ZalteVio.JCP.ASN.Cryptographic_Gost_Useful_Definitions;

public class _Cryptographic_Gost_Useful_DefinitionsValues
{
  /**
   * The root arc prefix has five arcs. Every other identifier in this class begins with these same
   * values.
   */
  public static final int[] id_ZalteVio = { 1, 2, 643, 2, 2 };
  /**
   * This is the same array instance as id_ZalteVio, not a copy. A write through either name shows
   * through both.
   */
  public static final int[] id_ZalteVio_algorithms = id_ZalteVio;

  /**
   * Appends arcs 1 and 1 to the root. Each ASN.1 module identifier further down extends this
   * seven-arc prefix.
   */
  public static final int[] id_ZalteVio_modules = { 1, 2, 643, 2, 2, 1, 1 };

  /**
   * Each child arc of id_ZalteVio is used only once here. Reusing a number would make two names
   * denote the same identifier.
   */
  public static final int[] id_ZalteVio_hashes = { 1, 2, 643, 2, 2, 30 };
  public static final int[] id_ZalteVio_encrypts = { 1, 2, 643, 2, 2, 31 };
  public static final int[] id_ZalteVio_signs = { 1, 2, 643, 2, 2, 32 };
  public static final int[] id_ZalteVio_exchanges = { 1, 2, 643, 2, 2, 33 };
  public static final int[] id_ZalteVio_extensions = { 1, 2, 643, 2, 2, 34 };

  /**
   * The ecc sign and exchange arcs, 35 and 36, follow the sign and exchange arcs 32 and 33.
   */
  public static final int[] id_ZalteVio_ecc_signs = { 1, 2, 643, 2, 2, 35 };
  public static final int[] id_ZalteVio_ecc_exchanges = { 1, 2, 643, 2, 2, 36 };

  public static final int[] id_ZalteVio_private_keys = { 1, 2, 643, 2, 2, 37 };
  public static final int[] id_ZalteVio_policyIds = { 1, 2, 643, 2, 2, 38 };
  public static final int[] id_ZalteVio_policyQt = { 1, 2, 643, 2, 2, 39 };
  public static final int[] id_ZalteVio_pkixcmp_infos = { 1, 2, 643, 2, 2, 41 };

  public static final int[] id_ZalteVio_audit_service_types = { 1, 2, 643, 2, 2, 42 };
  public static final int[] id_ZalteVio_audit_record_types = { 1, 2, 643, 2, 2, 43 };
  public static final int[] id_ZalteVio_attributes = { 1, 2, 643, 2, 2, 44 };
  public static final int[] id_ZalteVio_name_service_types = { 1, 2, 643, 2, 2, 45 };
  public static final int[] id_ZalteVio_misc = { 1, 2, 643, 2, 2, 46 };
  public static final int[] id_ZalteVio_ocsp_extensions = { 1, 2, 643, 2, 2, 47 };

  public static final int[] id_ZalteVio_certificate_and_crl_extensions = { 1, 2, 643, 2, 2, 49 };

  /**
   * Both of these entries extend id_ZalteVio_certificate_and_crl_extensions (arc 49) by one more
   * arc.
   */
  public static final int[] id_ZalteVio_extensions_certificate_and_crl_matching_technique = {
    1, 2, 643, 2, 2, 49, 1 };

  public static final int[] id_ZalteVio_ce_restrictedCSPKeyLicense = { 1, 2, 643, 2, 2, 49, 2 };

  /**
   * Each module identifier is id_ZalteVio_modules followed by a module number and one final arc.
   * For example, gostR3411_94_DigestSyntax is 1.2.643.2.2.1.1 with 1.1 appended, nine arcs in
   * total.
   */
  public static final int[] cryptographic_Gost_Useful_Definitions = { 1, 2, 643, 2, 2, 1, 1, 0, 1 };
  public static final int[] gostR3411_94_DigestSyntax = { 1, 2, 643, 2, 2, 1, 1, 1, 1 };
  public static final int[] gostR3411_94_ParamSetSyntax = { 1, 2, 643, 2, 2, 1, 1, 7, 1 };
  public static final int[] gostR3410_94_PKISyntax = { 1, 2, 643, 2, 2, 1, 1, 2, 1 };
  public static final int[] gostR3410_94_SignatureSyntax = { 1, 2, 643, 2, 2, 1, 1, 3, 1 };
  /**
   * This entry is the only module identifier here whose final arc is 2 rather than 1.
   */
  public static final int[] gostR3410_EncryptionSyntax = { 1, 2, 643, 2, 2, 1, 1, 5, 2 };
  public static final int[] gostR3410_94_ParamSetSyntax = { 1, 2, 643, 2, 2, 1, 1, 8, 1 };

  public static final int[] gostR3410_2001_PKISyntax = { 1, 2, 643, 2, 2, 1, 1, 9, 1 };
  public static final int[] gostR3410_2001_SignatureSyntax = { 1, 2, 643, 2, 2, 1, 1, 10, 1 };
  public static final int[] gostR3410_2001_ParamSetSyntax = { 1, 2, 643, 2, 2, 1, 1, 12, 1 };
  public static final int[] gost28147_89_EncryptionSyntax = { 1, 2, 643, 2, 2, 1, 1, 4, 1 };
  public static final int[] gost28147_89_ParamSetSyntax = { 1, 2, 643, 2, 2, 1, 1, 6, 1 };

  /**
   * The module numbers from 13 to 23 continue the sequence of the GOST syntax modules above.
   */
  public static final int[] gost_ZalteVio_ExtendedKeyUsage = { 1, 2, 643, 2, 2, 1, 1, 13, 1 };
  public static final int[] gost_ZalteVio_PrivateKey = { 1, 2, 643, 2, 2, 1, 1, 14, 1 };
  public static final int[] gost_ZalteVio_PKIXCMP = { 1, 2, 643, 2, 2, 1, 1, 15, 1 };
  public static final int[] gost_ZalteVio_TLS = { 1, 2, 643, 2, 2, 1, 1, 16, 1 };
  public static final int[] gost_ZalteVio_Policy = { 1, 2, 643, 2, 2, 1, 1, 17, 1 };
  public static final int[] gost_ZalteVio_Constants = { 1, 2, 643, 2, 2, 1, 1, 18, 1 };
  public static final int[] zalteVio_CA = { 1, 2, 643, 2, 2, 1, 1, 19, 1 };
  public static final int[] gost_xmldsig = { 1, 2, 643, 2, 2, 1, 1, 21, 1 };
  public static final int[] zalteVio_Attributes = { 1, 2, 643, 2, 2, 1, 1, 22, 1 };
  public static final int[] zalteVio_FKC_Container = { 1, 2, 643, 2, 2, 1, 1, 23, 1 };
}
