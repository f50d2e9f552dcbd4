package ru.ralvotec.abi.modules.security.shared;

/**
 * Shared security identifiers, role names and attribute keys; holds constants only and is never
 * instantiated.
 */
public final class SecurityConstants {

    /**
     * Идентификатор пользователя для неаутентифицированных пользователей при взаимодействии с API метаданных.
     */
    public static final int NOT_AUTHENTICATED_ID = -1;

    /**
     * Идентификатор анонимного пользователя при взаимодействии с данными.
     */
    public static final int ANONYMOUS_ID = -2;

    /**
     * Identifier of the system user, distinct from the negative identifiers for unauthenticated
     * and anonymous users.
     */
    public static final int SYSTEM_ID = 1;

    public static final String COOKIES_LOGIN_PARAMS = "_AbiLoginParams";

    public static final String ROLE_SUPERADMIN = "superadmin";

    public static final String ROLE_READONLY = "readonly";

    public static final String LOGIN_PAGE_URL = "/login";

    /**
     * Prefixed with the class name so the request attribute key does not clash with attributes set
     * by other code.
     */
    public static final String REMEMBER_ME_REQUEST_ATTR = SecurityConstants.class.getName() + ".REMEMBER_ME_REQUEST_ATTR";

    private SecurityConstants() {
    }

}
