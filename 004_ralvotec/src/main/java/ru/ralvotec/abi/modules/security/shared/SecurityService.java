package ru.ralvotec.abi.modules.security.shared;

import javax.annotation.Nonnull;

import ru.ralvotec.abi.modules.security.authz.AccessDeniedException;
import ru.ralvotec.abi.modules.security.authz.permission.Permissions;
import ru.ralvotec.abi.modules.security.context.SecurityContext;

/**
 * Сервис доступ к безопасности
 */
public interface SecurityService {
    /**
     * @return true, если сессия аутентифицирована
     */
    boolean isAuthenticated();

    /**
     * True when the session acts as the anonymous user when working with data.
     */
    boolean isAnonymous();

    /**
     * @return контекст безопасности текущей сессии (или аннонимный контент безопасности если сессия не аутентифицирована)
     */
    SecurityContext getSecurityContext();

    /**
     * Даст ошибку, если среди разрешений нет
     *
     * @param permissions разрешения предоставляемые каким-либо
     *                    правилом контекста безопасности или любым из вышестоящих контекстов
     * @throws AccessDeniedException в случае если среди разрешений нет <code>permissions</code>
     */
    void assertAnyPermission(final String... permissions) throws AccessDeniedException;

    /**
     * Throws AccessDeniedException unless every listed permission is present, unlike
     * assertAnyPermission, which needs just one.
     */
    void assertPermissions(final String... permissions) throws AccessDeniedException;


    /**
     * @param permissions разрешения для проверки
     * @return true, если среди разрешений есть <code>permission</code>
     */
    boolean hasAnyPermission(final String... permissions);

    /**
     * True only if all listed permissions are present.
     */
    boolean hasPermissions(final String... permissions);

    /**
     * Builds the permission for one operation on one object and checks it through hasPermissions.
     */
    default boolean hasPermissionFor(String objectType, String operation, String objectId) {
        return hasPermissions(Permissions.permissionFor(objectType, operation, objectId));
    }

    /**
     * Same check as above, but for the object type as a whole, with no object identifier.
     */
    default boolean hasPermissionFor(String objectType, String operation) {
        return hasPermissions(Permissions.permissionFor(objectType, operation));
    }

    /**
     * Checks access to an object, as ObjectAccessChecker does.
     */
    boolean isAccessible(@Nonnull Object object);

    boolean isSuperUser();

    boolean isReadonlyUser();
}
