/*
 * A toolbar item that polls the server for update status and shows an icon button when an update
 * or upgrade is available. The constructor prepares the button and subscribes to workspace
 * initialization. Polling starts only after that event fires: one check runs at once, then checks
 * repeat on a timer. Each REST response is cached in lastStatus, and a click on the button reads
 * it to build an HTML message with download links.
 */
package ru.ralvotec.workspace.updater.gwt.client;

import com.google.gwt.core.client.Scheduler;
import com.sencha.gxt.core.client.Style;
import com.sencha.gxt.widget.core.client.button.TextButton;
import com.sencha.gxt.widget.core.client.event.SelectEvent;

import ru.ralvotec.abi.workspace.gwt.client.Application;
import ru.ralvotec.abi.workspace.gwt.client.ToolBarSiteItem;
import ru.ralvotec.abi.workspace.gwt.client.events.WorkspaceInitializedEvent;
import ru.ralvotec.workspace.updater.gwt.client.resources.UpdaterResources;
import ru.ralvotec.workspace.updater.model.UpdaterStatus;
import ru.ralvotec.workspace.updater.rest.UpdaterRest;

public class UpdaterSiteItem extends ToolBarSiteItem
{
    private TextButton iconButton = new TextButton();
    /**
     * Latest status from the server; it stays null until the first response arrives, which is why
     * the click handler checks it.
     */
    private UpdaterStatus lastStatus;

    public UpdaterSiteItem()
    {
        super("updaterBar", "Менеджер обновлений");
        iconButton.setIcon(UpdaterResources.$.updateIcon());
        iconButton.addSelectHandler(this::onIconClicked);
        iconButton.setToolTip("Доступны обновления<br><hr>Нажмите на кнопку для просмотра подробной информации о доступных обновлениях");


        subscribe();
    }

    private void subscribe()
    {
        // Polling waits for the workspace initialized event instead of starting in the
        // constructor.
        Application.addHandler(WorkspaceInitializedEvent.TYPE, (WorkspaceInitializedEvent.Handler) event -> onWorkspaceInitialized(event));

    }


    private void onWorkspaceInitialized(WorkspaceInitializedEvent event)
    {
        // This check runs immediately, because the scheduled command first runs only after one
        // full delay has passed.
        checkUpdates();
        // re-check every hour
        Scheduler.get().scheduleFixedDelay(this::checkUpdates, 3600000);

    }

    // returning true keeps the repeating command scheduled
    private boolean checkUpdates()
    {
        // Only the success path is handled here, and the status reaches updateToolbar
        // asynchronously.
        UpdaterRest.$.getStatus().quiet().success(this::updateToolbar);
        return true;
    }

    private void updateToolbar(UpdaterStatus status)
    {
        // The status is cached before the early return, so a later click sees the newest status
        // even when nothing is available.
        lastStatus = status;
        if (!status.isUpdateExist() && !status.isUpgradeExist())
            return;
        // Reached when either flag is true. For example, updateExist=false with upgradeExist=true
        // still shows the button. forceLayout makes the toolbar lay out again with the new child.
        getToolBar().add(iconButton, Style.HorizontalAlignment.RIGHT);
        getToolBar().forceLayout();
    }

    private void onIconClicked(SelectEvent e)
    {
        if (lastStatus == null)
            return;
        // Each available kind adds its own section after a horizontal rule, so with both flags set
        // the message holds two links, the update first.
        StringBuilder msg = new StringBuilder();
        msg.append("Для вашей версии приложения доступны следующие обновления:<br>");
        if (lastStatus.isUpdateExist())
            msg.append("<hr>")
                    .append("<b>Обновление текущей версии до сборки:</b><br>")
                    .append("<a href='").append(lastStatus.getUpdateDownloadUrl()).append("'>")
                    .append(lastStatus.getUpdateBuildInfo()).append("</a>")
                    .append("<br>").toString();
        if (lastStatus.isUpgradeExist())
            msg.append("<hr>")
                    .append("<b>Новая версия приложения:</b><br>")
                    .append("<a href='").append(lastStatus.getUpgradeDownloadUrl()).append("'>")
                    .append(lastStatus.getUpgradeBuildInfo()).append("</a>")
                    .append("<br>").toString();
        Application.getWorkspace().info(
                "Информация о доступных обновлениях",
                msg.toString(),
                null
        );
    }
}
