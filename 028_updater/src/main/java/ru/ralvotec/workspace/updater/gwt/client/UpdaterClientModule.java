/*
 * Registers the updater module under the id workspace.updater and contributes one toolbar item to
 * the workspace main menu site. Errai's EntryPoint annotation makes the class a client entry
 * point, so the contribution is made when the workspace collects site items from its modules.
 */
package ru.ralvotec.workspace.updater.gwt.client;

import com.sencha.gxt.core.client.Style;

import org.jboss.errai.ioc.client.api.EntryPoint;

import ru.ralvotec.abi.workspace.gwt.client.BaseModule;
import ru.ralvotec.abi.workspace.gwt.client.MappedContribution;
import ru.ralvotec.abi.workspace.gwt.client.SiteItem;
import ru.ralvotec.abi.workspace.gwt.client.SiteItemLayoutData;
import ru.ralvotec.abi.workspace.gwt.client.Workspace;

@EntryPoint
public class UpdaterClientModule extends BaseModule
{
    @Override
    public String getId()
    {
        return "workspace.updater";
    }

    @Override
    public void contributeSiteItems(MappedContribution<String, SiteItem> contribution)
    {
        UpdaterSiteItem item = new UpdaterSiteItem();
        SiteItemLayoutData layoutData = new SiteItemLayoutData();
        // Right alignment is held by a layout data object attached to the item, not set on the
        // item itself.
        layoutData.setHorizontalAlignment(Style.HorizontalAlignment.RIGHT);
        item.setSiteItemLayoutData(layoutData);
        contribution.add(Workspace.Sites.MainMenu.name(), item);
    }
}
