/*
 * Adds one permissions entry for the programs module to the list supplied by the security module.
 * The entry carries a display label and two permissions, "r" and "vcsFullAccess", each with its
 * own label.
 */
package ru.ralvotec.abi.modules.stimate.programs.extensions;

import java.util.List;

import ru.ralvotec.abi.modules.security.gwt.client.views.SecuredObjectPermission;
import ru.ralvotec.abi.modules.security.model.PermissionsConfigItem;
import ru.ralvotec.abi.modules.stimate.programs.ProgramsConstants;
import ru.ralvotec.abi.workspace.extensions.ConsumerExtension;

@SuppressWarnings("javadoc")
public class ProgramsPermissionsContributorExtension implements ConsumerExtension<List<PermissionsConfigItem>>
{
    @Override
    public void consume(final List<PermissionsConfigItem> config)
    {
        // These codes must match the suffixes in ProgramsRest's annotations, MODULE_ID + ":r" and
        // MODULE_ID + ":vcsFullAccess". Renaming only one side would leave a REST check naming a
        // code this entry no longer offers.
        config.add(new PermissionsConfigItem(
            ProgramsConstants.MODULE_ID,
            "Программы",
            new SecuredObjectPermission(ProgramsConstants.MODULE_ID, "r", "Управление программами"),
            new SecuredObjectPermission(ProgramsConstants.MODULE_ID, "vcsFullAccess", "Управление версионностью всех программ")));
    }

}
