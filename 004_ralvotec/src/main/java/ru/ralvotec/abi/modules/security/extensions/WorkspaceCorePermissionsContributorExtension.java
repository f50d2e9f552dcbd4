/*
 * Contributes the core security module's global permissions. When called with the shared
 * configuration list, it builds one group keyed "security" that holds nine object/action
 * permissions and appends that group to the list.
 */
package ru.ralvotec.abi.modules.security.extensions;

import java.util.List;

import ru.ralvotec.abi.modules.security.gwt.client.views.SecuredObjectPermission;
import ru.ralvotec.abi.modules.security.model.PermissionsConfigItem;
import ru.ralvotec.abi.workspace.extensions.ConsumerExtension;

public class WorkspaceCorePermissionsContributorExtension implements ConsumerExtension<List<PermissionsConfigItem>>{

  @Override
  public void consume(List<PermissionsConfigItem> config) {
    // Each permission pairs a secured object with an action code and a display label. "m" and "r"
    // sit beside named actions such as "changePassword", so one object can carry several entries;
    // users has three.
    PermissionsConfigItem security = new PermissionsConfigItem(
        "security", "Безопасность",
        new SecuredObjectPermission("users", "m","Управление пользователями"),
        new SecuredObjectPermission("users", "r","Просмотр списка пользователей"),
        new SecuredObjectPermission("groups", "m","Управление группами"),
        new SecuredObjectPermission("groups", "r","Просмотр списка групп"),
        new SecuredObjectPermission("roles", "m","Управление ролями"),
        new SecuredObjectPermission("roles", "r","Просмотр списка ролей"),
        
        new SecuredObjectPermission("users", "changePassword", "Смена пароля"),
        new SecuredObjectPermission("permissions", "r", "Просмотр разрешений"),
        new SecuredObjectPermission("principals", "changePermissions", "Управление разрешениями")
        );
    // The group is appended, not substituted, so groups other contributors put in the same list
    // stay; the list passed in must accept additions.
    config.add(security);
  }

}
