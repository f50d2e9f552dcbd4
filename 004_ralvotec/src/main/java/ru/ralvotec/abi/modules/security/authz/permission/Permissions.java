/*
 * Central constants for building colon-separated permission strings of the form class:operation or
 * class:operation:id, plus preset wildcard permissions for full and read-only access. Operation
 * codes are mostly single letters and class names are plain words, and the composed constants join
 * them with ":". The static helpers build the same format at run time and drop the id segment when
 * it is null or empty.
 */
package ru.ralvotec.abi.modules.security.authz.permission;

import com.google.common.base.Strings;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class Permissions {

    public static final String OP_CREATE = "c";

    public static final String OP_READ = "r";

    public static final String OP_UPDATE = "u";

    public static final String OP_DELETE = "d";

    /**
     * "m" is the default modifyOperation of HasPermissions and is one of the codes revoked by the
     * read-only preset.
     */
    public static final String OP_MODIFY = "m";

    public static final String OP_LIST = "l";

    public static final String OP_CHANGE_PASSWORD = "changePassword"; // todo case compatible version

    public static final String OP_CHANGE_PERMISSIONS = "changePermissions";

    // todo split to sub packages per module
    public static final String CLS_USERS = "users";
    public static final String CLS_GROUPS = "groups";
    public static final String CLS_ROLES = "roles";
    public static final String CLS_SECURITY = "security";
    public static final String CLS_PERMISSIONS = "permissions";
    public static final String CLS_PRINCIPALS = "principals";

    /**
     * These are composed at class load time, so USERS_READ is "users:r" and GROUPS_MODIFY is
     * "groups:m".
     */
    public static final String USERS_READ = CLS_USERS + ":" + OP_READ;
    public static final String USERS_MODIFY = CLS_USERS + ":" + OP_MODIFY;
    public static final String GROUPS_READ = CLS_GROUPS + ":" + OP_READ;
    public static final String GROUPS_MODIFY = CLS_GROUPS + ":" + OP_MODIFY;
    public static final String ROLES_READ = CLS_ROLES + ":" + OP_READ;
    public static final String ROLES_MODIFY = CLS_ROLES + ":" + OP_MODIFY;
    public static final String PERMISSIONS_READ = CLS_PERMISSIONS + ":" + OP_READ;
    public static final String PERMISSIONS_MODIFY = CLS_PERMISSIONS + ":" + OP_MODIFY;

    /**
     * The long operation names give "users:changePassword" and "principals:changePermissions".
     */
    public static final String CHANGE_USER_PASSWORD = CLS_USERS + ":" + OP_CHANGE_PASSWORD;
    public static final String CHANGE_PRINCIPAL_PERMISSIONS = CLS_PRINCIPALS + ":" + OP_CHANGE_PERMISSIONS;

    /**
     * A single "*" part, used as the preset for full access.
     */
    public static final WildcardPermission DEFAULT_SUPER_PERMISSION = new WildcardPermission("*");

    /**
     * Grants any class's read, view and list operations in both short and long spelling. Both
     * preset lists are unmodifiable, so calling add throws UnsupportedOperationException.
     */
    public static final List<WildcardPermission> DEFAULT_READONLY_PERMISSIONS = Collections
            .unmodifiableList(Arrays.asList(new WildcardPermission("*:r"), new WildcardPermission("*:v"),
                    new WildcardPermission("*:view"), new WildcardPermission("*:read"),
                    new WildcardPermission("*:list"), new WildcardPermission("*:l")));

    /**
     * When placed in a context's revoked set, GrantedPermissionVoter denies create, delete, modify
     * and update for every class, even where a grant would match.
     */
    public static final List<WildcardPermission> DEFAULT_READONLY_REVOKED_PERMISSIONS = Collections
            .unmodifiableList(Arrays.asList(new WildcardPermission("*:c"), // create
                    new WildcardPermission("*:d"), // delete
                    new WildcardPermission("*:m"), // modify
                    new WildcardPermission("*:u") // update
            ));

    public static final String NAVIGATION_PREFIX = "nav";

    /**
     * The private constructor stops this constants holder from being instantiated.
     */
    private Permissions() {
    }

    /**
     * Two-part form: permissionFor("users", "r") gives "users:r".
     */
    public static String permissionFor(String objectType, String operation) {
        return permissionFor(objectType, operation, null);
    }

    /**
     * With ("users", "r", "42") this gives "users:r:42", while a null or "" id gives "users:r". A
     * null type or operation is not checked and becomes the text "null".
     */
    public static String permissionFor(String objectType, String operation, String objectId) {
        return objectType + ":" + operation + (Strings.isNullOrEmpty(objectId) ? "" : ":" + objectId);
    }

    /**
     * For example, navigationItemView("home") gives "nav:view:home".
     */
    public static String navigationItemView(String navigationItemId) {
        return NAVIGATION_PREFIX + ":view:" + navigationItemId;
    }
}
