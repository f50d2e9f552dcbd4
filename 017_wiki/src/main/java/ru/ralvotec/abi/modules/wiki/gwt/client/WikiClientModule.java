/*
 * Client-side GWT entry module for the wiki. It registers a content provider, so navigation items
 * of the wiki view type open a closable site item that shows the page at the token's path. During
 * load it fetches all pages over REST and keeps them. When navigation is contributed, it adds a
 * Wiki root that requires workspace.wiki:r, plus one child for each page flagged as linked.
 * contributeNavigation reads the list filled by doLoad, so load must finish first. It also
 * registers the wiki search extension on the client search point.
 */
package ru.ralvotec.abi.modules.wiki.gwt.client;

import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;

import org.jboss.errai.ioc.client.api.EntryPoint;

import ru.ralvotec.abi.modules.defaults.gwt.client.services.ContentService;
import ru.ralvotec.abi.modules.search.gwt.client.extensions.points.SearchClientExtensionPoints;
import ru.ralvotec.abi.modules.wiki.WikiConstants;
import ru.ralvotec.abi.modules.wiki.gwt.client.resources.WikiResources;
import ru.ralvotec.abi.modules.wiki.gwt.client.search.WikiSearchClientExtension;
import ru.ralvotec.abi.modules.wiki.model.WikiPageEntity;
import ru.ralvotec.abi.modules.wiki.rest.WikiRest;
import ru.ralvotec.abi.workspace.extensions.ExtensionsManager;
import ru.ralvotec.abi.workspace.extensions.HasExtensions;
import ru.ralvotec.abi.workspace.gwt.client.BaseModule;
import ru.ralvotec.abi.workspace.gwt.client.ComponentSiteItem;
import ru.ralvotec.abi.workspace.gwt.client.MappedContribution;
import ru.ralvotec.abi.workspace.gwt.client.SiteItem;
import ru.ralvotec.abi.workspace.gwt.client.navigation.NavigationItem;
import ru.ralvotec.abi.workspace.gwt.client.navigation.Token;
import ru.ralvotec.common.gwt.shared.future.FutureImpl;

@EntryPoint

public class WikiClientModule extends BaseModule implements HasExtensions {

    @Inject
    private ContentService contentService;

    /**
     * Set by doLoad and null until then.
     */
    private List<WikiPageEntity> wikiPages;

    @Override
    public String getId() {
        return WikiConstants.MODULE_ID;
    }

    @Override
    public void initialize() {
        // Content is keyed by module id and view type, the same pair that the Token built in
        // contributeNavigation carries.
        contentService.registerContentProvider(getId(), WikiConstants.WIKI_VIEW_TYPE, new ContentService.ContentProvider() {

            @Override
            public SiteItem createSiteItem(NavigationItem navigationItem) {
                // The title comes from the item's "title" data and the path from the token's
                // "path" parameter. contributeNavigation sets both.
                ComponentSiteItem siteItem = new WikiSinglePageSiteItem(
                        navigationItem.getId(),
                        (String) navigationItem.getData("title"),
                        navigationItem.getToken().getParam("path"));
                siteItem.setClosable(true);
                siteItem.setIcon(navigationItem.getIcon());
                return siteItem;
            }

            @Override
            public String getContentViewId(NavigationItem navigationItem) {
                // The navigation item's id doubles as the content view id, so each linked page
                // gets its own view.
                return navigationItem.getId();
            }
        });
    }

    @Override
    protected void doLoad(AsyncCallback<Void> callback) {
        // The result is stored before an empty future is returned, so by the time callback runs,
        // wikiPages has been set.
        WikiRest.$.getPages().flatMap((result) -> {
            wikiPages = result;
            return FutureImpl.empty();
        }).delegate(callback);
    }

    @Override
    public void contributeNavigation(MappedContribution<String, NavigationItem> contribution) {
        NavigationItem root = new NavigationItem(getId(), "Wiki");
        root.setPermissions(Arrays.asList(WikiConstants.SECURITY_OBJECT_CLASS + ":r"));
        root.setIcon(WikiResources.$.wiki32());
        contribution.add("root", root);

        for (WikiPageEntity wikiPageEntity : wikiPages) {
            // isLinked returns a Boolean that may be null, and null is treated as not linked.
            if (wikiPageEntity.isLinked() != null && wikiPageEntity.isLinked()) {
                String id = String.valueOf(wikiPageEntity.getId());
                // For example, a page with id 42 gets the navigation id wiki.wiki.view.42.
                NavigationItem navItem = new NavigationItem(getId() + "." + WikiConstants.WIKI_VIEW_TYPE + "." + id, wikiPageEntity.getTitle());
                // The token carries the page's full path under "path", which createSiteItem passes
                // on to the page view.
                navItem.setToken(new Token(getId(), WikiConstants.WIKI_VIEW_TYPE, "path", wikiPageEntity.getFullPath()));
                navItem.setData("title", wikiPageEntity.getTitle());
                contribution.add("root", navItem);
            }
        }
    }

    @Override
    public void contributeExtensions(ExtensionsManager extensions) {
        SearchClientExtensionPoints search = extensions.pointsGroup(SearchClientExtensionPoints.class);
        search.registerSearchExtension(new WikiSearchClientExtension());
    }
}
