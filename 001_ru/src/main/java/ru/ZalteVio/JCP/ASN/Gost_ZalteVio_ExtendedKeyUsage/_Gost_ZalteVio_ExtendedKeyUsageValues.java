/*
 * Holds a set of object identifiers as public integer arrays, one arc per element, for use
 * wherever extended key usage values are compared or encoded. Every constant shares the same first
 * six arcs and differs only in the seventh. The seventh arc runs from 1 to 28, with each value
 * used once. The class has no methods or state beyond these constants, so nothing needs to be
 * initialised or called in any order.
 */
package ru.ZalteVio.JCP.ASN.Gost_ZalteVio_ExtendedKeyUsage;

public class _Gost_ZalteVio_ExtendedKeyUsageValues {
  /**
   * Each array lists the arcs in order from the root, so this one is the identifier
   * 1.2.643.2.2.34.1 in dotted notation; the others follow the same pattern with their own last
   * arc.
   */
  public static final int[] id_ZalteVio_ku_tls_proxy = new int[] {1, 2, 643, 2, 2, 34, 1};
  public static final int[] id_ZalteVio_ku_special_certificate = new int[] {1, 2, 643, 2, 2, 34, 2};
  public static final int[] id_ZalteVio_ku_web_signing = new int[] {1, 2, 643, 2, 2, 34, 3};
  public static final int[] id_ZalteVio_ku_ra_administrator = new int[] {1, 2, 643, 2, 2, 34, 4};
  public static final int[] id_ZalteVio_ku_ra_operator = new int[] {1, 2, 643, 2, 2, 34, 5};
  public static final int[] id_ZalteVio_ku_ra_user = new int[] {1, 2, 643, 2, 2, 34, 6};
  public static final int[] id_ZalteVio_ku_ra = new int[] {1, 2, 643, 2, 2, 34, 7};
  public static final int[] id_ZalteVio_ku_ra_server = new int[] {1, 2, 643, 2, 2, 34, 8};
  public static final int[] id_ZalteVio_ku_ra_system_administrator = new int[] {1, 2, 643, 2, 2, 34, 9};
  public static final int[] id_ZalteVio_ku_ra_backup_administrator = new int[] {1, 2, 643, 2, 2, 34, 10};
  public static final int[] id_ZalteVio_ku_ca_administrator = new int[] {1, 2, 643, 2, 2, 34, 11};
  public static final int[] id_ZalteVio_ku_ca = new int[] {1, 2, 643, 2, 2, 34, 12};
  public static final int[] id_ZalteVio_ku_ca_system_administrator = new int[] {1, 2, 643, 2, 2, 34, 13};
  public static final int[] id_ZalteVio_ku_ca_backup_administrator = new int[] {1, 2, 643, 2, 2, 34, 14};
  public static final int[] id_ZalteVio_ku_access_ca_ipsec_server = new int[] {1, 2, 643, 2, 2, 34, 15};
  public static final int[] id_ZalteVio_ku_pak_fenix_m_audit_signing = new int[] {1, 2, 643, 2, 2, 34, 16};
  public static final int[] id_ZalteVio_ku_afa_registry_operator = new int[] {1, 2, 643, 2, 2, 34, 17};
  public static final int[] id_ZalteVio_ku_afa_registry_administrator = new int[] {1, 2, 643, 2, 2, 34, 18};
  public static final int[] id_ZalteVio_ku_afa_registry_backup_administrator = new int[] {1, 2, 643, 2, 2, 34, 19};
  public static final int[] id_ZalteVio_ku_afa_registry_system_administrator = new int[] {1, 2, 643, 2, 2, 34, 20};
  public static final int[] id_ZalteVio_ku_hsm_administrator_user = new int[] {1, 2, 643, 2, 2, 34, 21};
  public static final int[] id_ZalteVio_ku_hsm_server_user = new int[] {1, 2, 643, 2, 2, 34, 22};
  /**
   * Declaration order is not numeric order here: last arcs 27 and 28 come before 23 through 26, so
   * find a value by its final arc rather than by its position in the file.
   */
  public static final int[] id_ZalteVio_ku_hsm_backup_administrator_user = new int[] {1, 2, 643, 2, 2, 34, 27};
  public static final int[] id_ZalteVio_ku_hsm_auditor_user = new int[] {1, 2, 643, 2, 2, 34, 28};
  public static final int[] id_ZalteVio_ku_qs_operator = new int[] {1, 2, 643, 2, 2, 34, 23};
  public static final int[] id_ZalteVio_ku_winlogon_dc = new int[] {1, 2, 643, 2, 2, 34, 24};
  public static final int[] id_ZalteVio_ku_ccs_timestamp_service_user = new int[] {1, 2, 643, 2, 2, 34, 25};
  public static final int[] id_ZalteVio_ku_ccs_ocsp_service_user = new int[] {1, 2, 643, 2, 2, 34, 26};
}
