/*
 * String keys shared by the security module: attribute names built from the provider type,
 * login-form property names, a connection file name and the display text for a missing user. The
 * class only holds constants, and its private constructor keeps it from being instantiated.
 */
package ru.ralvotec.abi.modules.stimate.security.shared;

public final class StimateSecurityConstants {

  /**
   * Deny instances creation
   */
  private StimateSecurityConstants() {
  }

  /**
   * Every attribute and property key below is built from this prefix, so changing it renames all
   * of them at once.
   */
  public static final String PROVIDER_TYPE = "stimate";

  public static final String ATTR_CONFIG_NAME = PROVIDER_TYPE + ".configName";
  public static final String ATTR_LOGIN_CONFIG_NAME = PROVIDER_TYPE + ".loginConfigName";
  public static final String ATTR_MAIN_CONFIG_NAME = PROVIDER_TYPE + ".mainConfigName";
  public static final String ATTR_LOGIN_ORGANIZATION_NAME = PROVIDER_TYPE + ".organizationName";
  public static final String ATTR_CONFIG_ID = PROVIDER_TYPE + ".configId";

  public static final String ATTR_RUSS_NAME = PROVIDER_TYPE + ".russName";
  public static final String ATTR_ENG_NAME = PROVIDER_TYPE + ".engName";
  public static final String ATTR_RIGHTS = PROVIDER_TYPE + ".rights";
  public static final String ATTR_USERNAME = PROVIDER_TYPE + ".username";
  public static final String ATTR_WORKPLACE = PROVIDER_TYPE + ".workplace";
  public static final String ATTR_WORKPLACES = PROVIDER_TYPE + ".workplaces";
  public static final String ATTR_AVAILABLE_WORKPLACES =
      PROVIDER_TYPE + ".availableWorkplaces";
  public static final String ATTR_ID = PROVIDER_TYPE + ".id";
  public static final String ATTR_SERIAL = PROVIDER_TYPE + ".serial";
  public static final String ATTR_GROUP_NAME = PROVIDER_TYPE + ".groupName";
  public static final String ATTR_GROUP_ID = PROVIDER_TYPE + ".groupId";
  /**
   * The key text is ".orgTypeCls", not "organizationId"; lookups must use this string, not the
   * constant name.
   */
  public static final String ATTR_ORGANIZATION_ID = PROVIDER_TYPE + ".orgTypeCls";
  public static final String ATTR_ORGANIZATION_NAME = PROVIDER_TYPE + ".orgTypeClsName";
  public static final String ATTR_DETACHED = PROVIDER_TYPE + ".detached";
  public static final String ATTR_SHARED = PROVIDER_TYPE + ".shared";
  public static final String ATTR_BROKEN = PROVIDER_TYPE + ".broken";
  public static final String ATTR_ENABLED = PROVIDER_TYPE + ".enabled";
  public static final String ATTR_HELP_CONTEXT = PROVIDER_TYPE + ".helpContext";
  /**
   * No dot separates the prefix here, so the key is "stimateSessionId", unlike the "stimate.xxx"
   * form of the keys above.
   */
  public static final String ATTR_SESSION_ID = PROVIDER_TYPE + "SessionId";

  /**
   * This is the only attribute key not built from PROVIDER_TYPE; it has its own "saml.attribute"
   * prefix.
   */
  public static final String ATTR_SSO_PASPORT = "saml.attribute.passport";
  // APPLICATIONS PROPERTIES
  public static final String PROP_LOGINFORM_CONFIGNAME = PROVIDER_TYPE + ".loginform-config-name";
  public static final String PROP_LOGINFORM_LISTUSERS = PROVIDER_TYPE + ".loginform-list-users";
  public static final String PROP_LOGINFORM_LISTWORKPLACES =
      PROVIDER_TYPE + ".loginform-list-workplaces";
  public static final String PROP_LOGINFORM_TITLE = PROVIDER_TYPE + ".loginform-title";

  public static final String CONNECTION_CONFIG_FILE_NAME = "connection.config";
  /**
   * Display text, in square brackets, shown in place of a user name.
   */
  public static final String USER_NOT_FOUND = "[Не найден]";
}
