/*
 * Adds a help button to the toolbar once the workspace is initialized, but only for users whose
 * details carry a non-empty stimate.helpContext attribute. The attribute value is kept in a field
 * that the initialization handler sets and the click handler reads, and a click opens that value
 * in a new browser window.
 */
package ru.ralvotec.abi.modules.stimate.security.gwt.client;

import com.google.common.base.Strings;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.user.client.Window;
import com.sencha.gxt.core.client.Style;
import com.sencha.gxt.widget.core.client.button.TextButton;
import com.sencha.gxt.widget.core.client.event.SelectEvent;

import ru.ralvotec.abi.modules.stimate.common.gwt.client.StimateClientInfo;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.resources.StimateCommonResources;
import ru.ralvotec.abi.workspace.gwt.client.Application;
import ru.ralvotec.abi.workspace.gwt.client.ToolBarSiteItem;
import ru.ralvotec.abi.workspace.gwt.client.events.WorkspaceInitializedEvent;

public class HelpContextSiteItem extends ToolBarSiteItem
{
    private TextButton iconButton = new TextButton("Справка", this::onIconClicked);

    private String helpContext;

    public HelpContextSiteItem()
    {
        super("stimateHelpContextBar", "Справочная информация");
        iconButton.setIcon(StimateCommonResources.INSTANCE.help16());
        iconButton.setToolTip("Справочная информация");

        // The toolbar add waits for this event because the handler is where the attribute is read
        // from the current user's details.
        Application.addHandler(WorkspaceInitializedEvent.TYPE, event -> onWorkspaceInitialized(event));

        if ( StimateClientInfo.isPfrLoginEnabled() )
        {
            // The button is hidden here, before it is ever added, so with this flag on it is still
            // placed on the toolbar but stays invisible.
            iconButton.setVisible(false);
        }
    }

    private void onWorkspaceInitialized(WorkspaceInitializedEvent event)
    {
        helpContext = Application.getUser().getDetails().getAttribute("stimate.helpContext");
        // Null and empty attributes both skip adding the button, so the click handler can only run
        // with a non-empty value.
        if( Strings.isNullOrEmpty(helpContext) )
        {
            return;
        }
        getToolBar().add(iconButton, Style.HorizontalAlignment.RIGHT);
    }

    private void onIconClicked(SelectEvent e)
    {
        Window.open(helpContext, "_blank","");
    }
}
