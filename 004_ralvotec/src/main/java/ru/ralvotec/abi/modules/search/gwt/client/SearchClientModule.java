/*
 * Client entry-point module with id "search" that wires search into the workspace. It registers
 * the client extension points group and adds a toolbar with a search box to the main menu. When
 * search is off, it skips the toolbar and removes the search view's navigation item. The
 * searchEnabled flag links these steps: it starts from an application property, is narrowed by a
 * permission check in load, and is then read by contributeSiteItems and initialize.
 */
package ru.ralvotec.abi.modules.search.gwt.client;

import com.sencha.gxt.core.client.Style;

import org.jboss.errai.ioc.client.api.EntryPoint;

import ru.ralvotec.abi.modules.search.gwt.client.extensions.SearchClientExtensions;
import ru.ralvotec.abi.modules.search.gwt.client.extensions.points.SearchClientExtensionPoints;
import ru.ralvotec.abi.modules.search.gwt.client.widgets.SearchBox;
import ru.ralvotec.abi.modules.security.gwt.client.ClientSecurity;
import ru.ralvotec.abi.workspace.extensions.ExtensionPointsManager;
import ru.ralvotec.abi.workspace.extensions.HasExtensionPoints;
import ru.ralvotec.abi.workspace.gwt.client.AppProperties;
import ru.ralvotec.abi.workspace.gwt.client.BaseModule;
import ru.ralvotec.abi.workspace.gwt.client.MappedContribution;
import ru.ralvotec.abi.workspace.gwt.client.SiteHost;
import ru.ralvotec.abi.workspace.gwt.client.SiteItem;
import ru.ralvotec.abi.workspace.gwt.client.SiteItemLayoutData;
import ru.ralvotec.abi.workspace.gwt.client.ToolBarSiteItem;
import ru.ralvotec.abi.workspace.gwt.client.Workspace;
import ru.ralvotec.abi.workspace.gwt.client.navigation.Navigation;
import ru.ralvotec.abi.workspace.gwt.client.navigation.NavigationItem;
import ru.ralvotec.abi.workspace.gwt.client.navigation.Token;

@EntryPoint
public class SearchClientModule extends BaseModule implements HasExtensionPoints {

    /**
     * Main-menu toolbar item that adds a right-aligned SearchBox to its toolbar when attached,
     * after the base attach has run.
     */
    private static final class SearchToolsSiteItem extends ToolBarSiteItem {
	SearchToolsSiteItem() {
	    super("searchBar", "Поиск");
	}

	@Override
	public void onAttached(SiteHost siteHost) {
	    super.onAttached(siteHost);
	    getToolBar().add(new SearchBox(), Style.HorizontalAlignment.RIGHT);
	}
    }

    /**
     * Starts as true when the property is not set; load may still turn it off.
     */
    private boolean searchEnabled = AppProperties.getBoolean("workspace.search.enabled",true);

    @Override
    public void load(Workspace workspace) {
	// Search needs both the property and read permission on "search". If the property is already
	// false, the permission is not checked. The flag is set before super.load, so anything the
	// base load triggers sees the final value.
	searchEnabled = searchEnabled && ClientSecurity.get().hasPermissionFor("search", "r");
	super.load(workspace);
    }

    @Override
    public String getId() {
	return "search";
    }

    @Override
    public void contributeSiteItems(MappedContribution<String, SiteItem> contribution) {
	if (searchEnabled) {
	    ToolBarSiteItem sitem = new SearchToolsSiteItem();
	    SiteItemLayoutData layoutData = new SiteItemLayoutData();
	    // The item sits on the left of the main menu site, with order 100 relative to the other
	    // items there.
	    layoutData.setHorizontalAlignment(Style.HorizontalAlignment.LEFT);
	    sitem.setSiteItemLayoutData(layoutData);
	    sitem.setOrder(100);
	    contribution.add(Workspace.Sites.MainMenu.name(), sitem);
	}
    }

    @Override
    public void contributeExtensionPoints(ExtensionPointsManager extensionPointsManager) {
	extensionPointsManager.registerExtesionPointsGroup(new SearchClientExtensionPoints(),
		new SearchClientExtensions());
    }

    @Override
    public void initialize() {
	super.initialize();
	if (!searchEnabled) {
	    // Looks up the navigation node for this module's "search" view token. It may be absent,
	    // hence the null check before detaching it from its parent.
	    NavigationItem searchViewNavItem = Navigation.getModel().findByToken(new Token(getId(), "search"));
	    if (searchViewNavItem != null) {
		searchViewNavItem.getParent().remove(searchViewNavItem);
	    }
	}
    }

}
