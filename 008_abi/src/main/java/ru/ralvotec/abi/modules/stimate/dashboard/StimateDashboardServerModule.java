/*
 * Server-side module with the id "stimate.dashboard" that adds the dashboard's permission
 * definitions to the security module's global permission list. When the extension manager calls
 * contributeExtensions, the module looks up the security extension point group and registers a
 * contributor. Later, that contributor's consume call appends the dashboard entry to the
 * permission list.
 */
package ru.ralvotec.abi.modules.stimate.dashboard;

import org.springframework.beans.factory.annotation.Autowired;

import ru.ralvotec.abi.modules.security.SecurityServerModule;
import ru.ralvotec.abi.modules.security.extensions.points.SecurityServerExtensionPoints;
import ru.ralvotec.abi.modules.stimate.dashboard.extensions.StimateDashboardPermissionsContributorExtension;
import ru.ralvotec.abi.modules.stimate.scheduler.services.StimateSchedulerService;
import ru.ralvotec.abi.workspace.extensions.ExtensionsManager;
import ru.ralvotec.abi.workspace.extensions.HasExtensions;
import ru.ralvotec.workspace.module.annotations.DependsOn;
import ru.ralvotec.workspace.module.annotations.Module;
import ru.ralvotec.workspace.module.impl.BasePlatformModule;

/**
 * Declares a dependency on the security module, because contributeExtensions looks up that
 * module's extension point group.
 */
@Module
@DependsOn(SecurityServerModule.class)
public class StimateDashboardServerModule extends BasePlatformModule implements HasExtensions {

  /**
   * Same string as the client module's MODULE_ID and the contributor's TYPE_DASHBOARD.
   */
  public static final String MODULE_ID = "stimate.dashboard";

  @Autowired
  StimateSchedulerService stimateSchedulerService;

  @Override
  public String getId() {
    return MODULE_ID;
  }

  @Override
  public void contributeExtensions(ExtensionsManager extensions) {
    SecurityServerExtensionPoints secPoints = extensions.pointsGroup(SecurityServerExtensionPoints.class);
    // The contributor holds no state, so a new instance per registration is enough.
    secPoints.registerGlobalPermissionsContributor(new StimateDashboardPermissionsContributorExtension());
  }

}
