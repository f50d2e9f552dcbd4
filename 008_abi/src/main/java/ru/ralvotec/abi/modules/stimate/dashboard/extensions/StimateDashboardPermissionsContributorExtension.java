/*
 * Appends the dashboard's secured object type and its permissions to a list of permission
 * configuration items. A single item of type "stimate.dashboard" carries three permissions: "m"
 * and "r" on widgets, and "r" on the dashboard interface itself.
 */
package ru.ralvotec.abi.modules.stimate.dashboard.extensions;

import java.util.List;

import ru.ralvotec.abi.modules.security.gwt.client.views.SecuredObjectPermission;
import ru.ralvotec.abi.modules.security.model.PermissionsConfigItem;
import ru.ralvotec.abi.workspace.extensions.ConsumerExtension;

public class StimateDashboardPermissionsContributorExtension implements ConsumerExtension<List<PermissionsConfigItem>> {

  /**
   * These strings match the literals the client navigation items pass to permissionFor.
   */
  public static final String TYPE_WIDGET = "stimate.dashboard.widget";
  public static final String TYPE_DASHBOARD = "stimate.dashboard";

  @Override
  public void consume(List<PermissionsConfigItem> config) {
    PermissionsConfigItem item = new PermissionsConfigItem(TYPE_DASHBOARD, "Личный кабинет", new SecuredObjectPermission[] {
          new SecuredObjectPermission(TYPE_WIDGET, "m", "Управление виджетами"),
          new SecuredObjectPermission(TYPE_WIDGET, "r", "Просмотр конфигурации виджетов"),
          new SecuredObjectPermission(TYPE_DASHBOARD, "r", "Доступ к интерфейсу") });

    // Each call appends one more item, and nothing checks for an entry that is already there.
    config.add(item);
  }

}
