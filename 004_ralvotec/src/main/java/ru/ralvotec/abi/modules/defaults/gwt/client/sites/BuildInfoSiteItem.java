/*
 * Puts an "about" link on a borderless toolbar and sets that toolbar as the site item's component.
 * Clicking the link opens an info dialog that shows the build information.
 */
package ru.ralvotec.abi.modules.defaults.gwt.client.sites;

import com.google.gwt.event.dom.client.ClickEvent;

import ru.ralvotec.abi.common.gwt.client.ui.UI;
import ru.ralvotec.abi.common.gwt.client.util.BuildInfoUtils;
import ru.ralvotec.abi.common.gwt.client.widgets.ActionLink;
import ru.ralvotec.abi.workspace.gwt.client.ComponentSiteItem;
import ru.ralvotec.abi.workspace.gwt.client.impl.WorkspaceToolBar;

public class BuildInfoSiteItem extends ComponentSiteItem {

    public BuildInfoSiteItem() {
        super("buildInfo", "Информация о сборке");
        // The method reference sends clicks to onAbout, which builds the dialog anew on every
        // click.
        ActionLink actionLink = new ActionLink("О приложении", this::onAbout);

        WorkspaceToolBar toolBar = new WorkspaceToolBar();
        toolBar.setEnableOverflow(false);
        toolBar.setBorders(false);

        toolBar.add(actionLink);
        // A fixed width of 104 pixels, with overflow turned off, keeps the single link from
        // collapsing into an overflow menu.
        toolBar.setWidth(104);

        setComponent(toolBar);
    }

    private void onAbout(ClickEvent e){
        StringBuilder message = new StringBuilder();
        message.append("Информация о приложении:<br/>"); 
        // The dialog renders the text as HTML, so the line break and the non-wrapping span shape
        // the layout; the build string is inserted as is.
        message.append("<span nowrap style='white-space: nowrap'>Сборка: " + BuildInfoUtils.getBuildInfo() + "</span>");

        UI.dialogs().info("О приложении", message.toString()).show();
    }
}
