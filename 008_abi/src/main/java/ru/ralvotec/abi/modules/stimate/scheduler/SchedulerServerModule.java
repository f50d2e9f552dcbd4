/*
 * Server-side platform module for the scheduler. It reports the shared module id and, when
 * extensions are contributed, adds the scheduler's permission group to the security module's
 * global permissions.
 */
package ru.ralvotec.abi.modules.stimate.scheduler;

import org.springframework.beans.factory.annotation.Autowired;

import ru.ralvotec.abi.modules.security.extensions.points.SecurityServerExtensionPoints;
import ru.ralvotec.abi.modules.stimate.scheduler.extensions.StimateSchedulerPermissionsContributorExtension;
import ru.ralvotec.abi.modules.stimate.scheduler.services.StimateSchedulerService;
import ru.ralvotec.abi.workspace.extensions.ExtensionsManager;
import ru.ralvotec.abi.workspace.extensions.HasExtensions;
import ru.ralvotec.workspace.module.annotations.Module;
import ru.ralvotec.workspace.module.impl.BasePlatformModule;

@Module
public class SchedulerServerModule extends BasePlatformModule implements HasExtensions {

    @Autowired
    StimateSchedulerService stimateSchedulerService;

    @Override
    public String getId() {
        // The client module and the permission codes use the same id, so both halves and the
        // stimate.scheduler:… permissions line up.
        return StimateSchedulerConstants.MODULE_ID;
    }

    @Override
    public void contributeExtensions(ExtensionsManager extensions) {
        SecurityServerExtensionPoints securityEps = extensions.pointsGroup(SecurityServerExtensionPoints.class);
        // Registered as a global permissions contributor; its consume method adds the scheduler
        // permission group to the list it is given.
        securityEps.registerGlobalPermissionsContributor(new StimateSchedulerPermissionsContributorExtension());
    }

}
