/*
 * Object identifiers are written as int arc arrays that share the prefix 1.2.643.2.2.37, followed
 * by two name-length bounds. The v2 arc has sub-arcs 1 and 2, and the third arc has sub-arcs 1 to
 * 4.
 */
package ru.ZalteVio.JCP.ASN.Gost_ZalteVio_PrivateKey;

public class _Gost_ZalteVio_PrivateKeyValues
{


    final static public int[]id_ZalteVio_private_keys_v1 =
    { 1, 2, 643, 2, 2, 37, 1 };
    final static public int[]id_ZalteVio_private_keys_v2 =
    { 1, 2, 643, 2, 2, 37, 2 };
    final static public int[]id_ZalteVio_private_keys_fkc =
    { 1, 2, 643, 2, 2, 37, 3 };
    /**
     * This sits one level below the v2 identifier, at sub-arc 1, with its sibling at sub-arc 2.
     */
    final static public int[]id_ZalteVio_private_keys_v2_full =
    { 1, 2, 643, 2, 2, 37, 2, 1 };
    final static public int[]id_ZalteVio_private_keys_v2_partof =
    { 1, 2, 643, 2, 2, 37, 2, 2 };

    /**
     * The two bounds have the same value, 64.
     */
    final static public long ub_container_default_name = 64L;
    final static public long ub_container_name_length = 64L;

    /**
     * This is the same OID as id_ZalteVio_private_keys_fkc. Its sub-arcs 1 to 4 follow.
     */
    final static public int[]id_ZalteVio_private_keys_extension =
    { 1, 2, 643, 2, 2, 37, 3 };
    final static public int[]id_ZalteVio_private_keys_extension_intermidiate_store =
    { 1, 2, 643, 2, 2, 37, 3, 1 };
    final static public int[]id_ZalteVio_private_keys_extension_signature_trust_store =
    { 1, 2, 643, 2, 2, 37, 3, 2 };
    final static public int[]id_ZalteVio_private_keys_extension_exchange_trust_store =
    { 1, 2, 643, 2, 2, 37, 3, 3 };
    /**
     * Despite its different name prefix, this is sub-arc 4 of the same third-arc branch as the
     * three stores above.
     */
    final static public int[]id_cp_pke_friendly_name =
    { 1, 2, 643, 2, 2, 37, 3, 4 };
}
