/*
 * Search field for the workspace: typing at least three characters queries the server and lists
 * matching items, and picking an item hands it to SearchClientService. Pressing Enter with nothing
 * selected opens the full search page for the typed text. The constructor wires a custom list view
 * into an ActionComboBox and then overrides its selection and key handling. openSearchPage is
 * shared by the onSelect callback and both Enter handlers.
 */
package ru.ralvotec.abi.modules.search.gwt.client.widgets;

import com.google.common.base.Strings;
import com.google.gwt.cell.client.AbstractCell;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.safehtml.shared.SimpleHtmlSanitizer;
import com.google.gwt.user.client.History;
import com.google.gwt.user.client.Window;
import com.sencha.gxt.core.client.IdentityValueProvider;
import com.sencha.gxt.widget.core.client.Composite;
import com.sencha.gxt.widget.core.client.ListView;

import java.util.Collections;

import ru.ralvotec.abi.common.gwt.client.ui.UI;
import ru.ralvotec.abi.common.gwt.client.widgets.ActionComboBox;
import ru.ralvotec.abi.modules.search.gwt.client.resources.SearchResources;
import ru.ralvotec.abi.modules.search.gwt.client.services.SearchClientService;
import ru.ralvotec.abi.modules.search.model.SearchResultItem;
import ru.ralvotec.abi.modules.search.model.SearchResults;
import ru.ralvotec.abi.modules.search.rest.SearchRequestDTO;
import ru.ralvotec.abi.modules.search.rest.SearchRest;
import ru.ralvotec.abi.workspace.gwt.client.ServicesRegistry;
import ru.ralvotec.abi.workspace.gwt.client.SiteHost;
import ru.ralvotec.abi.workspace.gwt.client.SiteItem;
import ru.ralvotec.abi.workspace.gwt.client.Workspace;
import ru.ralvotec.abi.workspace.gwt.client.navigation.Navigation;
import ru.ralvotec.abi.workspace.gwt.client.navigation.Token;
import ru.ralvotec.common.gwt.shared.future.FutureImpl;

public class SearchBox extends Composite {

    private ActionComboBox<SearchResultItem> comboBox;

    public SearchBox() {
        ListView<SearchResultItem, SearchResultItem> view = new ListView<>(null, new IdentityValueProvider<>());

        view.setCell(new AbstractCell<SearchResultItem>() {

            @Override
            public void render(Context context, SearchResultItem value, SafeHtmlBuilder sb) {

                // Each row is a div that wraps an h3 title and a p content block.
                sb.append(SafeHtmlUtils.fromTrustedString("<div class='" + SearchResources.CSS.searchItem() + "'>"));
                sb.append(SafeHtmlUtils.fromTrustedString("<h3>"));
                // Title and content come from the index and may contain HTML. They are sanitized,
                // while only the fixed markup is trusted. A null value is shown as empty text.
                sb.append(SimpleHtmlSanitizer.sanitizeHtml(Strings.nullToEmpty(value.getTitle())));
                sb.append(SafeHtmlUtils.fromTrustedString("</h3>"));
                sb.append(SafeHtmlUtils.fromTrustedString("<p>"));
                sb.append(SimpleHtmlSanitizer.sanitizeHtml(Strings.nullToEmpty(value.getContent())));
                sb.append(SafeHtmlUtils.fromTrustedString("</p>"));
                sb.append(SafeHtmlUtils.fromTrustedString("</div>"));
            }

        });

        // Hovering leaves the selection untouched, so the Enter handlers below see only an item
        // chosen by keyboard or click.
        view.setSelectOnOver(false);

        view.addStyleName(SearchResources.CSS.searchBoxList());

        // onSelect makes the builder create an ActionComboBox
        comboBox = (ActionComboBox<SearchResultItem>) UI.comboBox(SearchResultItem.class)
                .key(SearchResultItem::getId)
                .label(SearchResultItem::getTitle)
                .restFiltered(query -> {
                    // A null or empty query resolves at once to an empty list, with no server
                    // call.
                    if (Strings.isNullOrEmpty(query))
                        return FutureImpl.of(Collections.emptyList());
                    SearchRequestDTO request = new SearchRequestDTO();
                    request.setQuery(query);
                    return SearchRest.$.searchByQuery(request)
                            .map(SearchResults::getItems);
                })
                .listView(view)
                .onSelect(selected -> {
                    openSearchPage();
                })
                .build();

        comboBox.setHideTrigger(true);
        comboBox.setWidth(200);
        comboBox.setMinListWidth(400);
        // The list height is fixed from the window size at construction time; for example, an
        // 800-pixel-high window gives 700.
        comboBox.setMaxHeight(Window.getClientHeight() - 100);
        // Shorter input does not trigger the filter, so "ab" shows nothing while "abc" calls
        // searchByQuery.
        comboBox.setMinChars(3);
        comboBox.addBeforeSelectionHandler(event -> {
            // Cancelling keeps the combo box from writing the item into its text field; the item
            // is read from the list view's selection instead.
            event.cancel();
            SearchResultItem item = comboBox.getListView().getSelectionModel().getSelectedItem();
            comboBox.collapse();
            if (item != null) {
                // Deferral lets the current event finish and the list collapse before the
                // selection is processed.
                Scheduler.get().scheduleDeferred(() -> ServicesRegistry.get(SearchClientService.class)
                        .handleSearchItemSelecton(item));
            }
        });
        comboBox.setEmptyText("Поиск...");
        // Not auto-selecting the first result keeps Enter meaning "search for this text" until the
        // user picks a row.
        comboBox.getCell().setSelectFirstOnResultsLoaded(false);

        // Enter with a selected row goes through the selection path; without a selected row, the
        // typed text opens the search page.
        comboBox.addKeyDownHandler(event -> {
            if (event.getNativeKeyCode() == KeyCodes.KEY_ENTER &&
                    comboBox.getListView().getSelectionModel().getSelectedItem() == null) {
                openSearchPage();
            }
        });

        // Covers Enter that arrives through the combo cell's view click event, with the same
        // no-selection rule.
        comboBox.getCell().addComboBoxViewClickEventHandler(e -> {
            if (e.getNativeEvent().getKeyCode() == KeyCodes.KEY_ENTER &&
                    comboBox.getListView().getSelectionModel().getSelectedItem() == null) {
                openSearchPage();
            }
        });

        initWidget(comboBox);
    }

    /**
     * Builds a token with q set to the field's text. When the search page is already the active
     * content item, it replaces the history entry without firing an event and reactivates that
     * item in place, adding no history step; otherwise it navigates normally.
     */
    private void openSearchPage() {
        Workspace workspace = ServicesRegistry.get(Workspace.class);
        SiteHost site = workspace.getSite(Workspace.Sites.Content.name());
        SiteItem activeSiteItem = site.getActiveSiteItem();
        if (activeSiteItem != null && activeSiteItem.getId().equals("search.search")) {
            History.replaceItem(new Token("search",
                    "search", "q", comboBox.getText()).toFragment(), false);
            activeSiteItem.onActivated(site);
        } else {
            Navigation.goToToken(new Token("search",
                    "search", "q", comboBox.getText()));
        }
    }

}
