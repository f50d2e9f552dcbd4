/*
 * Static helpers that answer whether the current client user holds stimate permissions. Each one
 * passes either a permission built through StimatePermissions or a fixed permission name to
 * ClientSecurity.get().hasAnyPermission. The create, update, read and delete checks each come in
 * two overloads: one takes only an object type, and the other also takes an object reference.
 */
package ru.ralvotec.abi.modules.stimate.security.gwt.client;

import ru.ralvotec.abi.modules.security.gwt.client.ClientSecurity;
import ru.ralvotec.abi.modules.stimate.security.shared.StimatePermissions;

public class StimateClientSecurity
{

    public static boolean hasCreatePermission(String objType)
    {
        return ClientSecurity.get().hasAnyPermission(StimatePermissions.create(objType));
    }

    /**
     * This objRef overload builds the permission from both the type and the reference and
     * otherwise works like the type-only check above.
     */
    public static boolean hasCreatePermission(String objType, String objRef)
    {
        return ClientSecurity.get().hasAnyPermission(StimatePermissions.create(objType, objRef));
    }

    public static boolean hasUpdatePermission(String objType)
    {
        return ClientSecurity.get().hasAnyPermission(StimatePermissions.update(objType));
    }

    public static boolean hasUpdatePermission(String objType, String objRef)
    {
        return ClientSecurity.get().hasAnyPermission(StimatePermissions.update(objType, objRef));
    }

    public static boolean hasReadPermission(String objType)
    {
        return ClientSecurity.get().hasAnyPermission(StimatePermissions.read(objType));
    }

    public static boolean hasReadPermission(String objType, String objRef)
    {
        return ClientSecurity.get().hasAnyPermission(StimatePermissions.read(objType, objRef));
    }

    public static boolean hasDeletePermission(String objType)
    {
        return ClientSecurity.get().hasAnyPermission(StimatePermissions.delete(objType));
    }

    public static boolean hasDeletePermission(String objType, String objRef)
    {
        return ClientSecurity.get().hasAnyPermission(StimatePermissions.delete(objType, objRef));
    }

    /**
     * These last three checks use literal permission names instead of StimatePermissions, so they
     * take no object type.
     */
    public static boolean hasSuperUserPermission()
    {
        return ClientSecurity.get().hasAnyPermission("stimate.SUPER_USER");
    }

    public static boolean hasAdminPermission()
    {
        return ClientSecurity.get().hasAnyPermission("stimate.ADMIN");
    }

    public static boolean hasConfiguratorPermission() {
        return ClientSecurity.get().hasAnyPermission("stimate.CONFIGURATION");
    }
}
