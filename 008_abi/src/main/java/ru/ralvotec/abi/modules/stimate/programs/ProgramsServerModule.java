/*
 * Registers the programs module on the server under its module id. Through the extensions manager,
 * it adds the module's permission group to the security module's global permissions list.
 */
package ru.ralvotec.abi.modules.stimate.programs;

import ru.ralvotec.abi.modules.security.extensions.points.SecurityServerExtensionPoints;
import ru.ralvotec.abi.modules.stimate.programs.extensions.ProgramsPermissionsContributorExtension;
import ru.ralvotec.abi.workspace.extensions.ExtensionsManager;
import ru.ralvotec.abi.workspace.extensions.HasExtensions;
import ru.ralvotec.workspace.module.annotations.Module;
import ru.ralvotec.workspace.module.impl.BasePlatformModule;

@Module
public class ProgramsServerModule extends BasePlatformModule implements HasExtensions
{
    @Override
    public String getId()
    {
        return ProgramsConstants.MODULE_ID;
    }

    @Override
    public void contributeExtensions(final ExtensionsManager extensions)
    {
        // The contributor goes into the security extension point group. Its "r" and
        // "vcsFullAccess" permissions are the ones that the ProgramsRest annotations check.
        extensions.pointsGroup(SecurityServerExtensionPoints.class)
            .registerGlobalPermissionsContributor(new ProgramsPermissionsContributorExtension());
    }
}
