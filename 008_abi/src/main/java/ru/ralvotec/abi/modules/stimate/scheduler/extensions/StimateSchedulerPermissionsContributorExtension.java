/*
 * Extension that adds the scheduler's permission group to the list of global permissions collected
 * by the security module.
 */
package ru.ralvotec.abi.modules.stimate.scheduler.extensions;

import java.util.List;

import ru.ralvotec.abi.modules.security.gwt.client.views.SecuredObjectPermission;
import ru.ralvotec.abi.modules.security.model.PermissionsConfigItem;
import ru.ralvotec.abi.modules.stimate.scheduler.StimateSchedulerConstants;
import ru.ralvotec.abi.workspace.extensions.ConsumerExtension;

public class StimateSchedulerPermissionsContributorExtension implements ConsumerExtension<List<PermissionsConfigItem>> {

    @Override
    public void consume(List<PermissionsConfigItem> config) {
        // Appends one group under id stimate.scheduler with six codes. The codes are c, r, u and d
        // for create, view, edit and delete, plus startTasks and stopTasks. StimateSchedulerRest
        // checks them as stimate.scheduler:<code>, for example stimate.scheduler:r for listing.
        config.add(new PermissionsConfigItem(
                StimateSchedulerConstants.MODULE_ID, "Планировщик платформы",
                new SecuredObjectPermission[]{
                        new SecuredObjectPermission(StimateSchedulerConstants.MODULE_ID, "c", "Создание задачи"),
                        new SecuredObjectPermission(StimateSchedulerConstants.MODULE_ID, "r", "Просмотр задач"),
                        new SecuredObjectPermission(StimateSchedulerConstants.MODULE_ID, "u", "Изменение задач"),
                        new SecuredObjectPermission(StimateSchedulerConstants.MODULE_ID, "d", "Удаление задач"),
                        new SecuredObjectPermission(StimateSchedulerConstants.MODULE_ID, "startTasks", "Запуск задач"),
                        new SecuredObjectPermission(StimateSchedulerConstants.MODULE_ID, "stopTasks", "Останов задач")
                }
        ));
    }

}
