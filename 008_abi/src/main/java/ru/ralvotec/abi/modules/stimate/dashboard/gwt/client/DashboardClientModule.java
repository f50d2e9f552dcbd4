/*
 * GWT client entry point for the dashboard. It supplies two closable site items, one for widget
 * configuration and one for the dashboard interface, and adds a navigation item for each under
 * "root". The content provider methods map the view types "config" and "interface" to site items,
 * and the navigation tokens reuse those view type names with the module id. The item ids are the
 * module id plus ".config" or ".interface". initialize uses these ids to find the items again and
 * move them under other sections.
 */
package ru.ralvotec.abi.modules.stimate.dashboard.gwt.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.i18n.client.Messages;

import java.util.Arrays;

import org.jboss.errai.ioc.client.api.EntryPoint;

import ru.ralvotec.abi.modules.security.authz.permission.Permissions;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.StimateNavigationUtils;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.resources.StimateDocumentsImages;
import ru.ralvotec.abi.workspace.gwt.client.BaseModule;
import ru.ralvotec.abi.workspace.gwt.client.MappedContribution;
import ru.ralvotec.abi.workspace.gwt.client.SiteItem;
import ru.ralvotec.abi.workspace.gwt.client.ioc.annotations.ContentProvider;
import ru.ralvotec.abi.workspace.gwt.client.navigation.Navigation;
import ru.ralvotec.abi.workspace.gwt.client.navigation.NavigationItem;
import ru.ralvotec.abi.workspace.gwt.client.navigation.Token;
import ru.ralvotec.common.shared.util.Lists;

@EntryPoint
public class DashboardClientModule extends BaseModule {

  public static final String MODULE_ID = "stimate.dashboard";
  public static final I18n MESSAGES = GWT.create(I18n.class);

  @Override
  public String getId() {
    return MODULE_ID;
  }

  @ContentProvider(viewType = "config")
  private SiteItem provideDashboardConfigSiteItem() {

    // Produces the id "stimate.dashboard.config", the same as the navigation item below.
    return new DashboardConfigSiteItem(getId() + "." + "config", MESSAGES.configTitle());
  }


  @ContentProvider(viewType = "interface")
  private SiteItem provideDashboardSiteItem() {
    return new DashboardSiteItem(getId() + "." + "interface", MESSAGES.interfaceTitle());
  }

  @Override
  public void contributeNavigation(MappedContribution<String, NavigationItem> contribution) {
    // This id must stay equal to the one initialize looks up with findById.
    NavigationItem itemConfig = new NavigationItem(getId() + ".config", MESSAGES.configTitle());
    itemConfig.setToken(new Token(getId(), "config"));
    itemConfig.setIcon(StimateDocumentsImages.INSTANCE.table());
    // Shown only with read permission on "stimate.dashboard.widget", which the server contributor
    // declares as viewing the widget configuration.
    itemConfig.setPermissions(Arrays.asList(Permissions.permissionFor("stimate.dashboard.widget", "r")));

    contribution.add("root", itemConfig);

    NavigationItem item = new NavigationItem(getId() + ".interface", MESSAGES.interfaceTitle());
    item.setToken(new Token(getId(), "interface"));
    item.setIcon(StimateDocumentsImages.INSTANCE.table());
    // Requires the "r" permission on "stimate.dashboard" that the server contributor declares for
    // interface access.
    item.setPermissions(Arrays.asList(Permissions.permissionFor("stimate.dashboard", "r")));

    contribution.add("root", item);
  }

  public static interface I18n extends Messages {
    @DefaultMessage("Настройки виджетов")
    String configTitle();

    @DefaultMessage("Личный кабинет")
    String interfaceTitle();
  }

  @Override
  public void initialize() {
    // Relies on contributeNavigation having already added both items under these ids. If no
    // administration item exists, the config item stays under "root".
    NavigationItem parent = StimateNavigationUtils.findAdministrationNavigationItem();
    if (parent != null)
      Navigation.getModel().findById(getId() + ".config").setParent(parent);
    
    // Takes the first navigation item whose section name matches the literal. If none matches, the
    // interface item keeps "root" as its parent.
    parent = Lists.findFirst(Navigation.getModel().getAll(), ni-> StimateNavigationUtils.sectionNameEqualsTo(ni, "личный кабинет" ));
    if (parent != null)
      Navigation.getModel().findById(getId() + ".interface").setParent(parent);
  }

}
