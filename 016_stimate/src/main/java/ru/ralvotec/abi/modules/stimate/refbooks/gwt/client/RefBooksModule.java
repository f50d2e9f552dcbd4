/*
 * Loads the reference-book tree when the workspace starts and turns it into navigation items and
 * content views. doLoad first reads the root-visibility property, then, only when a Stimate
 * session exists, fetches the RefBook array and stores it before completing the workspace
 * callback. contributeNavigation then adds a root item and, recursively, one item per book, each
 * carrying its RefBook under REFBOOK_DATA_KEY. initialize registers a "refbook" content provider
 * that builds a RefBooksSiteItem from that data, and registers DepartmentsView for one section
 * class id.
 */
package ru.ralvotec.abi.modules.stimate.refbooks.gwt.client;

import com.allen_sauer.gwt.log.client.Log;
import com.google.common.base.Strings;
import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.Map;
import java.util.UUID;

import org.jboss.errai.ioc.client.api.EntryPoint;

import ru.ralvotec.abi.common.gwt.client.util.ImageUtils;
import ru.ralvotec.abi.gateway.refbook.model.RefBook;
import ru.ralvotec.abi.modules.defaults.gwt.client.services.ContentService;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.StimateClientInfo;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.StimateViewRegister;
import ru.ralvotec.abi.modules.stimate.refbooks.StimateRefbooksConstants;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.rpc.RefBooksService;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.views.DepartmentsView;
import ru.ralvotec.abi.workspace.gwt.client.AppProperties;
import ru.ralvotec.abi.workspace.gwt.client.BaseModule;
import ru.ralvotec.abi.workspace.gwt.client.MappedContribution;
import ru.ralvotec.abi.workspace.gwt.client.ServicesRegistry;
import ru.ralvotec.abi.workspace.gwt.client.SiteItem;
import ru.ralvotec.abi.workspace.gwt.client.navigation.NavigationItem;
import ru.ralvotec.abi.workspace.gwt.client.navigation.Token;

@EntryPoint
public class RefBooksModule extends BaseModule{

    /**
     * Key under which each navigation item stores its RefBook, read back in createSiteItem.
     */
    public static final String REFBOOK_DATA_KEY = RefBooksModule.class.getName() + ".refbook";

    /**
     * Stays null until loading succeeds; the navigation code checks for that.
     */
    private RefBook[] refBooks;
    private boolean navigationRootVisible;

    private final class Loader {
        private final AsyncCallback<Void> workspaceCallback;

        Loader(AsyncCallback<Void> workspaceCallback) {
            this.workspaceCallback = workspaceCallback;
        }

        private void load() {
            Log.debug("Loading RefBooks list...");
            RefBooksService.Async.getRefBooks(new AsyncCallback<RefBook[]>() {
                @Override
                public void onFailure(Throwable caught) {
                    Log.error("Loading RefBooks error", caught);
                    workspaceCallback.onFailure(caught);
                }

                @Override
                public void onSuccess(RefBook[] result) {
                    Log.debug("RefBooks list loaded");
                    // Stored before the workspace callback runs, so anything triggered by
                    // completion sees the list. On failure the field keeps its old value.
                    refBooks = result;
                    workspaceCallback.onSuccess(null);
                }
            });
        }
    }

    @Override
    protected void doLoad(final AsyncCallback<Void> callback) {
        // Read before the session check, so the flag is set even when no books are loaded.
        navigationRootVisible = AppProperties.getBoolean(StimateRefbooksConstants.PROP_NAVIGATION_ROOT_VISIBLE, StimateRefbooksConstants.PROP_NAVIGATION_ROOT_VISIBLE_DEFAULT);
        // Without a session loading counts as successful, refBooks stays null, and navigation can
        // show only the root.
        if (!StimateClientInfo.hasStimateSession()) {
            callback.onSuccess(null);
            return;
        }
        new Loader(callback).load();
    }

    @Override
    public String getId() {
        return "stimate.refbooks";
    }

    private void contributeRefBooksNavigationItems(String parentId, RefBook[] refBooks, MappedContribution<String, NavigationItem> contribution) {
        if (refBooks == null)
            return;
        for (RefBook refBook : refBooks) {
            NavigationItem item = null;
            // A book with module "persons" and objtype "x" gets id
            // "stimate.refbooks.refbook.persons.x" and a token whose parameter array holds
            // "objtype" and "persons.x".
            if (!Strings.isNullOrEmpty(refBook.getModule()) && !Strings.isNullOrEmpty(refBook.getObjtype())) {
                final String objtype = refBook.getModule() + "." + refBook.getObjtype();
                item = new NavigationItem(getId() + ".refbook." + objtype, refBook.getName());
                item.setToken(new Token(getId(), "refbook", new String[]{ "objtype", objtype }));
            } else {
                // Without module and objtype the id is the name plus a random UUID, so it differs
                // on every contribution, and no token is set.
                item = new NavigationItem(refBook.getName() + generateUuid(), refBook.getName());
            }
            item.setData(REFBOOK_DATA_KEY, refBook);
            // An icon is set only when the path is non-empty and does not end in "0.png" or
            // "0.gif".
            if (!Strings.isNullOrEmpty(refBook.getIcon()) && !refBook.getIcon().endsWith("0.png") && !refBook.getIcon().endsWith("0.gif")) {
                item.setIcon(ImageUtils.getExternalImageResource(refBook.getIcon()));
            }
            contribution.add(parentId, item);
            // Children nest under this item's id; a null child array ends the recursion at the
            // null check above.
            contributeRefBooksNavigationItems(item.getId(), refBook.getRefbooks(), contribution);
        }
    }

    private String generateUuid() {
        return UUID.randomUUID().toString();
    }

    @Override
    public void contributeNavigation(final MappedContribution<String, NavigationItem> contribution) {
        if (!navigationRootVisible)
            return;
        final NavigationItem root = new NavigationItem(getId(), RefBookMessages.INSTANCE.navigationItemTitle());
        root.setToken(new Token(getId(), "root"));
        contribution.add("root", root);
        // The root is added even when no books were loaded, for example when there is no session
        // or loading has not finished.
        if (refBooks == null)
            return;
        contributeRefBooksNavigationItems(root.getId(), refBooks, contribution);
    }

    @Override
    public void initialize() {
        ContentService contentService = ServicesRegistry.get(ContentService.class);
        contentService.registerContentProvider(getId(), "refbook", new ContentService.ContentProvider() {
            @Override
            public String getContentViewId(NavigationItem navigationItem) {
                final Token token = navigationItem.getToken();
                Map<String, String> params = token.getParams();
                String id = params.get("id");
                String objtype = params.get("objtype");
                // Missing parameters are concatenated as "null"; with no "id" and objtype
                // "persons.x" the result is "refbook.null.objtype.persons.x".
                final String viewId = "refbook." + id + ".objtype." + objtype;
                return viewId;
            }

            @Override
            public SiteItem createSiteItem(NavigationItem navigationItem) {
                final String viewId = getContentViewId(navigationItem);
                // Reads back the RefBook that contributeRefBooksNavigationItems attached to the
                // item.
                final RefBook refBook = (RefBook) navigationItem.getData(REFBOOK_DATA_KEY);
                final RefBooksSiteItem sitem = new RefBooksSiteItem(viewId, navigationItem.getTitle(), refBook);
                sitem.setClosable(true);
                sitem.setNavigationItem(navigationItem);
                return sitem;
            }
        });

        // The view gets the class id of the section found in its config.
        StimateViewRegister.register("{C79B4449-B9CE-41C2-A28F-FB40EBA7E9DA}",
                config -> new DepartmentsView(config.getSection().getClsid()));

    }

}
