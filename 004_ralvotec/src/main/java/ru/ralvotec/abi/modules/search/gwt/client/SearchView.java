/*
 * Search page with a query form, a paged result list and a pager, kept in step with the browser
 * history token. Enter or the button sends the query through doQuery, which stores it in
 * currentQuery, sets it as the single filter of the loader's config and loads. The RPC proxy turns
 * filter, offset and limit into a REST search request. Each finished load fills the store and
 * writes query and page back to the token. Attaching or activating the view reads them from the
 * token and reloads only when the query differs.
 */
package ru.ralvotec.abi.modules.search.gwt.client;

import com.google.common.base.Strings;
import com.google.common.primitives.Ints;
import com.google.gwt.cell.client.AbstractCell;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.safehtml.shared.SimpleHtmlSanitizer;
import com.google.gwt.user.client.History;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.sencha.gxt.core.client.IdentityValueProvider;
import com.sencha.gxt.core.client.util.IconHelper;
import com.sencha.gxt.data.client.loader.RpcProxy;
import com.sencha.gxt.data.shared.ListStore;
import com.sencha.gxt.data.shared.loader.FilterConfig;
import com.sencha.gxt.data.shared.loader.FilterConfigBean;
import com.sencha.gxt.data.shared.loader.FilterPagingLoadConfig;
import com.sencha.gxt.data.shared.loader.FilterPagingLoadConfigBean;
import com.sencha.gxt.data.shared.loader.LoadResultListStoreBinding;
import com.sencha.gxt.data.shared.loader.PagingLoadResultBean;
import com.sencha.gxt.data.shared.loader.PagingLoader;
import com.sencha.gxt.widget.core.client.ListView;
import com.sencha.gxt.widget.core.client.form.TextField;
import com.sencha.gxt.widget.core.client.toolbar.PagingToolBar;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import ru.ralvotec.abi.common.gwt.client.ui.UI;
import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.modules.search.gwt.client.extensions.SearchClientExtensions;
import ru.ralvotec.abi.modules.search.gwt.client.extensions.points.SearchClientExtension;
import ru.ralvotec.abi.modules.search.gwt.client.resources.SearchResources;
import ru.ralvotec.abi.modules.search.gwt.client.services.SearchClientService;
import ru.ralvotec.abi.modules.search.model.SearchResultItem;
import ru.ralvotec.abi.modules.search.rest.SearchRequestDTO;
import ru.ralvotec.abi.modules.search.rest.SearchRest;
import ru.ralvotec.abi.workspace.extensions.Extensions;
import ru.ralvotec.abi.workspace.gwt.client.IsComponent;
import ru.ralvotec.abi.workspace.gwt.client.ServicesRegistry;
import ru.ralvotec.abi.workspace.gwt.client.SiteHost;
import ru.ralvotec.abi.workspace.gwt.client.annotations.SiteItem;
import ru.ralvotec.abi.workspace.gwt.client.navigation.Token;
import ru.ralvotec.common.shared.util.Lists;

@SiteItem(value = "search", title = "Поиск", resources = SearchResources.class, icon = "searchViewIcon32", permissions = { "search:r" })
public class SearchView extends CompositeLayout implements IsComponent.IsActivationAware, IsComponent.IsAttachAware {

    private static final String TOKEN_PARAM_PAGE = "page";
    private static final String TOKEN_PARAM_QUERY = "q";
    private static final int DEFAULT_PAGE_SIZE = 10;
    // Returned without any server call when there is no query: an empty list, total 0, offset 0.
    private static final PagingLoadResultBean<SearchResultItem> EMPTY_RESULT = new PagingLoadResultBean<>(
	    Collections.emptyList(), 0, 0);

    // Looked up once per view; it supplies the per-type icon, title and info used when rendering
    // each result.
    private SearchClientExtensions extensions = ServicesRegistry.get(Extensions.class)
	    .group(SearchClientExtensions.class);

    // Last query handed to the loader, null until the first search. It is compared with the field
    // and the token so that an unchanged query does not reload.
    private String currentQuery;
    private ListStore<SearchResultItem> store;
    private RpcProxy<FilterPagingLoadConfig, PagingLoadResultBean<SearchResultItem>> proxy;
    private PagingLoader<FilterPagingLoadConfig, PagingLoadResultBean<SearchResultItem>> loader;
    private ListView<SearchResultItem, SearchResultItem> listView;
    private PagingToolBar pager;
    private TextField queryField;

    public SearchView() {

	initWidget(// @formatter:off
		UI.containers()
			.vertical()
				.add(UI.form()
					.field("Поисковый запрос", queryField=new TextField())
						.on(KeyUpEvent.getType(), this::onQueryKeyUp)
					.buttonsAligingLeft()
						.button("Искать", this::doSearch)
					.build()
				)
				.add(listView = createListView(), 1, 1)
				.add(pager = createPager())
			.build()
	);// @formatter:on
    }

    @Override
    public void onAttached(SiteHost siteHost) {
	syncViewWithToken();
    }

    @Override
    public void onDetached(SiteHost siteHost) {

    }

    @Override
    public void onActivated(SiteHost siteHost) {
	Token token = Token.fromFragment(History.getToken());
	// If the token carries a query, the view follows the token, for example when opened from a
	// link. Otherwise the token is rewritten from the view, so the last search shows in the
	// address.
	if (token.getParam(TOKEN_PARAM_QUERY) != null) {
	    syncViewWithToken();
	} else {
	    syncTokenWithView();
	}
	// Deferred until the current browser event has finished, so focus is set after activation
	// completes.
	Scheduler.get().scheduleDeferred(queryField::focus);
    }

    @Override
    public void onDeactivated(SiteHost siteHost) {
    }

    private ListView<SearchResultItem, SearchResultItem> createListView() {
	store = new ListStore<>(item -> item.getId());
	ListView<SearchResultItem, SearchResultItem> result = new ListView<SearchResultItem, SearchResultItem>(store,
		new IdentityValueProvider<>());

	result.setCell(new AbstractCell<SearchResultItem>() {

	    @Override
	    public void render(Cell.Context context, SearchResultItem value, SafeHtmlBuilder sb) {
		ImageResource icon = null;
		String typeTitle = null;
		String info = null;
		// The extension is chosen by the result's type. With no extension, the item renders
		// without icon, type title or info.
		SearchClientExtension extension = extensions.getExtension(value.getType());
		if (extension != null) {
		    icon = extension.getIcon();
		    info = extension.getSearchResultItemInfo(value);
		    // The colon is added only when info follows, so a type title such as Document becomes
		    // "Document:" ahead of the info span.
		    typeTitle = extension.getTitle() + (Strings.isNullOrEmpty(info) ? "" : ":");
		}
		sb.appendHtmlConstant("<div class='" + SearchResources.CSS.searchItem() + "'>");
		if (icon != null) {
		    sb.appendHtmlConstant("<div class='" + SearchResources.CSS.icon() + "'>")
			    .appendHtmlConstant(IconHelper.getHTML(icon) + "</div>");
		}
		// Title and content come from the server and are sanitized, while the type title and info
		// are escaped. A missing title or content is shown as empty text.
		sb.appendHtmlConstant("<h3>")
			.append(SimpleHtmlSanitizer.sanitizeHtml(Strings.nullToEmpty(value.getTitle())))
			.appendHtmlConstant("</h3>")
			.appendHtmlConstant("<p>")
			.append(SimpleHtmlSanitizer.sanitizeHtml(Strings.nullToEmpty(value.getContent())))
			.appendHtmlConstant("</p>")
			.appendHtmlConstant("<div class='" + SearchResources.CSS.additionalInfo() + "'>");
		if (typeTitle != null) {
		    sb.appendHtmlConstant("<span class='" + SearchResources.CSS.typeTitle() + "'>").appendEscaped(typeTitle)
			    .appendHtmlConstant("</span>");
		}
		if (info != null) {
		    sb.appendHtmlConstant("<span class='" + SearchResources.CSS.info() + "'>").appendEscaped(info)
			    .appendHtmlConstant("</span>");
		}
		sb.appendHtmlConstant("</div>").appendHtmlConstant("</div>");
	    }
	});

	proxy = new RpcProxy<FilterPagingLoadConfig, PagingLoadResultBean<SearchResultItem>>() {

	    @Override
	    public void load(FilterPagingLoadConfig loadConfig,
		    final AsyncCallback<PagingLoadResultBean<SearchResultItem>> callback) {
		// With no filter or an empty query string, the proxy answers EMPTY_RESULT and sends no
		// request, for instance on a pager reload before the first search.
		List<FilterConfig> filters = loadConfig.getFilters();
		if (Lists.isNullOrEmpty(filters)) {
		    callback.onSuccess(EMPTY_RESULT);
		    return;
		}
		// Only the first filter is read; doQuery always sets exactly one.
		String queryString = filters.get(0).getValue();
		if (Strings.isNullOrEmpty(queryString)) {
		    callback.onSuccess(EMPTY_RESULT);
		    return;
		}
		SearchRequestDTO request = new SearchRequestDTO();
		request.setQuery(queryString);
		// Offset and limit come from the paging config, so page 3 with page size 10 asks for ten
		// items starting at index 20.
		request.setStartIndex(loadConfig.getOffset());
		request.setLimit(loadConfig.getLimit());
		// The REST reply is mapped to the paging result the loader expects: items, total count and
		// offset.
		SearchRest.$.searchByQuery(request)
			.map(r -> new PagingLoadResultBean<>(r.getItems(), r.getTotal(), r.getOffset()))
			.delegate(callback);
	    }
	};

	loader = new PagingLoader<>(proxy);
	// Gives the loader a config before any load, so getLastLoadConfig in doQuery is not null on
	// the first search, and later loads reuse this same config object.
	loader.useLoadConfig(new FilterPagingLoadConfigBean());
	// The first handler copies each loaded page into the store. The second rewrites the token
	// after every load, including pager page changes.
	loader.addLoadHandler(new LoadResultListStoreBinding<FilterPagingLoadConfig, SearchResultItem, PagingLoadResultBean<SearchResultItem>>(
		store));
	loader.addLoadHandler(event -> syncTokenWithView());
	result.setLoader(loader);
	result.addStyleName(SearchResources.CSS.searchResults());

	// Clicks pass on the currently selected item and are ignored when nothing is selected.
	result.addHandler(this::onListViewItemClicked, ClickEvent.getType());
	return result;
    }

    private PagingToolBar createPager() {
	// Page size 10 is used for the pager's loads and for converting between token page numbers and
	// offsets.
	PagingToolBar pager = new PagingToolBar(DEFAULT_PAGE_SIZE);
	pager.bind(loader);
	pager.setBorders(false);
	return pager;
    }

    private void onListViewItemClicked(ClickEvent event) {
	SearchResultItem item = listView.getSelectionModel().getSelectedItem();
	if (item != null) {
	    ServicesRegistry.get(SearchClientService.class).handleSearchItemSelecton(item);
	}
    }

    private void onQueryKeyUp(final KeyUpEvent e) {
	if (e.getNativeKeyCode() == KeyCodes.KEY_ENTER) {
	    doSearch();
	}
    }

    private void doSearch() {
	// Null-safe comparison: searching again with unchanged text does nothing, so refreshing the
	// same query is left to the pager.
	if (Objects.equals(currentQuery, queryField.getValue())) {
	    return;
	}
	doQuery(queryField.getValue());
    }

    private void doQuery(String query) {
	currentQuery = query;
	FilterConfig filter = new FilterConfigBean();
	filter.setValue(currentQuery);
	loader.getLastLoadConfig().setFilters(Collections.singletonList(filter));
	loader.load();
    }

    private void syncViewWithToken() {
	Token token = Token.fromFragment(History.getToken());
	// a non-numeric page parameter falls back to the first page
	Integer parsedPage = Ints.tryParse(token.getParam(TOKEN_PARAM_PAGE, "1"));
	// Page 0 or a negative page is clamped to 1. Page 3 with page size 10 gives offset 20.
	int page = Math.max(parsedPage != null ? parsedPage : 1, 1);
	int offset = (page - 1) * pager.getPageSize();

	FilterPagingLoadConfig loadConfig = loader.getLastLoadConfig();
	if (loadConfig == null) {
	    loadConfig = new FilterPagingLoadConfigBean();
	}
	// Offset and active page are set before doQuery, so a reload starts from the page named in the
	// token.
	loader.setOffset(offset);
	pager.setActivePage(page);
	String query = token.getParam(TOKEN_PARAM_QUERY);
	// Reloads and fills the field only when the token's query differs from the current one. A
	// token without a query while currentQuery is null changes nothing.
	if (!Objects.equals(query, currentQuery)) {
	    doQuery(query);
	    queryField.setValue(query);
	}
    }

    private void syncTokenWithView() {
	Token token = Token.fromFragment(History.getToken());
	// With an empty or missing query, both parameters are dropped from the token.
	if (Strings.isNullOrEmpty(currentQuery)) {
	    token.removeParam(TOKEN_PARAM_QUERY);
	    token.removeParam(TOKEN_PARAM_PAGE);
	} else {
	    token.setParam(TOKEN_PARAM_QUERY, currentQuery);
	    FilterPagingLoadConfig config = loader.getLastLoadConfig();
	    // Inverse of the page-to-offset rule: offset 20 with page size 10 gives page 3.
	    int page = (config.getOffset() / pager.getPageSize()) + 1;
	    token.setParam(TOKEN_PARAM_PAGE, String.valueOf(page));
	}
	// Adds a history entry without firing a history change event, so updating the address does not
	// navigate back into this view.
	History.newItem(token.toFragment(), false);
    }

}
