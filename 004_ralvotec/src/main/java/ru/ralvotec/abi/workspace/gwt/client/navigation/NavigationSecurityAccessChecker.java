/*
 * Registered as a Service, this class checks access to NavigationItem objects. An item passes when
 * its listed permissions, if any, satisfy ClientSecurity.hasPermissions. When the item requires
 * view permission, the per-item view permission derived from its id must also pass.
 */
package ru.ralvotec.abi.workspace.gwt.client.navigation;

import ru.ralvotec.abi.modules.security.authz.permission.Permissions;
import ru.ralvotec.abi.modules.security.gwt.client.ClientSecurity;
import ru.ralvotec.abi.modules.security.shared.ObjectAccessChecker;
import ru.ralvotec.abi.workspace.gwt.client.ioc.annotations.Service;

@Service
public class NavigationSecurityAccessChecker implements ObjectAccessChecker {

    @Override
    public boolean supports(Object object) {
        return object instanceof NavigationItem;
    }

    @Override
    public boolean isAccessible(Object object) {
        if (object instanceof NavigationItem) {
            return isNavigationItemAccessible((NavigationItem) object);
        }
        // Callers are expected to ask supports first; any other object type throws here.
        throw new IllegalArgumentException("Неподдерживаемый тип объекта при проверке ограничений доступа");
    }

    private boolean isNavigationItemAccessible(NavigationItem item) {
        // An empty list imposes nothing at this step; the view-permission check below still
        // applies.
        if (!item.getPermissions().isEmpty()) {
            String[] permissions = item.getPermissions().toArray(new String[item.getPermissions().size()]);
            if (!ClientSecurity.get().hasPermissions(permissions)) {
                return false;
            }
        }
        // This check runs only after the listed permissions have passed, so both must succeed.
        if (item.isViewPermissionRequired()) {
            return ClientSecurity.get().hasPermissions(Permissions.navigationItemView(item.getId()));
        }
        return true;
    }
}
