/*
 * Builds a tabbed report viewer. A subclass supplies loadMultipageContent, load() runs it through
 * doCall, and a successful response goes to setMultipageContent, which rebuilds one tab per page.
 * Each tab is a cube view, a PDF frame or an HTML frame, and HTML frames with a BIRT run URL are
 * wrapped in a decorator. Frame pages fetch their content when first shown and pass it through
 * setFramePage, which either loads the PDF bytes into a blob URL or writes HTML with an anchor
 * handler that turns recognised links into RPC commands. The print and save buttons act on the
 * active tab, and the frame context menu loads its items from the server for the active page.
 */
package ru.ralvotec.abi.modules.stimate.reports.gwt.client.views;

import static ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateAsyncCall.doCall;

import com.google.common.base.Strings;
import com.google.common.collect.FluentIterable;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.logical.shared.HasSelectionHandlers;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.core.client.util.Margins;
import com.sencha.gxt.core.shared.event.GroupingHandlerRegistration;
import com.sencha.gxt.widget.core.client.TabItemConfig;
import com.sencha.gxt.widget.core.client.button.TextButton;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer.VerticalLayoutData;
import com.sencha.gxt.widget.core.client.event.CloseEvent.CloseHandler;
import com.sencha.gxt.widget.core.client.event.CloseEvent.HasCloseHandlers;
import com.sencha.gxt.widget.core.client.menu.Item;
import com.sencha.gxt.widget.core.client.menu.Menu;
import com.sencha.gxt.widget.core.client.menu.MenuItem;
import com.sencha.gxt.widget.core.client.toolbar.ToolBar;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.common.gwt.client.events.TabToolItemClickEvent.HasTabToolItemClickEventHandlers;
import ru.ralvotec.abi.common.gwt.client.events.TabToolItemClickEvent.TabToolItemClickEventHandler;
import ru.ralvotec.abi.common.gwt.client.util.Mask;
import ru.ralvotec.abi.common.gwt.client.widgets.AbiMenu;
import ru.ralvotec.abi.common.gwt.client.widgets.AbiTabItemConfig;
import ru.ralvotec.abi.common.gwt.client.widgets.AbiTabPanel;
import ru.ralvotec.abi.common.gwt.client.widgets.AbiTabPanel.AbiPlainTabPanelBottomAppearance;
import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.common.gwt.client.widgets.LoadableAbiMenu;
import ru.ralvotec.abi.gateway.common.model.CubePage;
import ru.ralvotec.abi.gateway.common.model.Page;
import ru.ralvotec.abi.gateway.common.model.PdfReportContent;
import ru.ralvotec.abi.gateway.common.model.ReportMultiPage;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.BaseToolMetadata;
import ru.ralvotec.abi.gateway.core.model.StimateAsyncResponse;
import ru.ralvotec.abi.modules.defaults.gwt.client.resources.DefaultResources;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.ClientAsyncCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateAsyncResponseCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.StimateCommonRpc;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.StimateToolsBuilder;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.utils.StimateJsonUtils;
import ru.ralvotec.abi.modules.stimate.reports.gwt.client.editing.StimateReportInlineEditing;
import ru.ralvotec.abi.modules.stimate.reports.gwt.client.resources.ReportsResources;
import ru.ralvotec.abi.modules.stimate.reports.gwt.client.rpc.ReportService;
import ru.ralvotec.abi.ui.gwt.theme.abi.client.common.AbiCommonResources;
import ru.ralvotec.common.gwt.client.widgets.FrameExt;

public abstract class StimateReportsTabPanel extends CompositeLayout implements HasTabToolItemClickEventHandlers, HasCloseHandlers<Widget>, HasSelectionHandlers<Widget> {

	/**
	 * Frame for a page flagged as PDF; it fetches no page content, because setFramePage retrieves
	 * the PDF bytes itself.
	 */
	private final class StimatePdfReportPageFrame extends PageAbiFrameLayout {
		private Page page;

		private StimatePdfReportPageFrame(Page page) {
			super(page);
			this.page = page;
		}

		@Override
		public void onLoadFrame() {
			// When the page is not yet loaded, its module and a URL are stored before it is shown;
			// module m and view v give host base + report/pdf/m/v, which the failure fallback in
			// setFramePage can load.
			if(!getPage().isLoaded()) {
				getPage().setModule(page.getModule());
				getPage().setUrl(GWT.getHostPageBaseURL() + "report/pdf/" + page.getModule() + "/" + page.getViewIdent());
				setFramePage(getFrame(), page);
				onGetPageContentSuccess(page);
			}
			else {
				setFramePage(getFrame(), getPage());
			}
		}
	}

	/**
	 * Frame for an ordinary report page whose HTML is fetched from the server the first time the
	 * frame loads; only pages without a URL get inline editing.
	 */
	private final class StimateReportPageFrame extends PageAbiFrameLayout {
		private StimateReportInlineEditing editing;
		private Page page;

		private StimateReportPageFrame(Page page) {
			super(page);
			this.page = page;
		}

		/**
		 * Must be called after construction, as createPageView does, because the editing helper
		 * receives this frame; a page that already has a URL leaves editing null.
		 */
		void init() {
			if(!page.hasUrl())
				editing = new StimateReportInlineEditing(this);
		}

		@Override
		public void onLoadFrame() {
			if(!getPage().isLoaded()) {
				// The whole panel is masked, and content is requested by the multi-page id and
				// this page's view ident through loadPageContent, so subclasses can change the
				// source.
				Mask.mask(StimateReportsTabPanel.this, "Загрузка...");
				loadPageContent(multiPage.getId(), getPage().getViewIdent(), new ClientAsyncCallback<Page>(StimateReportsTabPanel.this) {
					protected void success(Page result) {
						// Content, module and URL from the response are copied onto the frame's
						// page so later displays can reuse them; the response itself is what gets
						// written now.
						getPage().setContent(result.getContent());
						getPage().setModule(result.getModule());
						getPage().setUrl(result.getUrl());
						setFramePage(getFrame(), result);
						onGetPageContentSuccess(result);
					}

					@Override
					protected void failure(Throwable caught) {
						// Base failure handling runs first, then the subclass hook.
						super.failure(caught);
						onGetPageContentFailure(caught);
					}
				});
			}
			else {
				setFramePage(getFrame(), getPage());
			}
		}

		@Override
		public void print() {
			// Editing state is cleared from the view before the base print runs; pages that had a
			// URL skip this because editing is null.
			if(editing != null)
				editing.cleanupView();
			super.print();
		}
	}

	private final GroupingHandlerRegistration groupingHandlerRegistration = new GroupingHandlerRegistration();
    /**
     * Set by setMultipageContent; its id is used in page fetches, saves and menu commands, so
     * those calls assume content has been set.
     */
    private ReportMultiPage multiPage;
    /**
     * When true, the tab strip is hidden for a single-page report and shown again for several
     * pages.
     */
    private final boolean hideSingleTab;
    /**
     * Built once and shared by every HTML frame; it returns true when it consumed the href.
     */
    private final Function<String, Boolean> anchorClickHandler;
    private String docname;
    private LoadableAbiMenu menu;
    private AbiTabPanel tabs;
    private ToolBar toolBar;
    private TextButton printButton;
    private TextButton saveButton;

    public StimateReportsTabPanel() {
        // By default the tab bar is hidden for single-page reports.
        this(true);
    }

    public StimateReportsTabPanel(boolean hideSingleTab) {
        this.hideSingleTab = hideSingleTab;
        this.tabs = new AbiTabPanel(GWT.create(AbiPlainTabPanelBottomAppearance.class));
        this.tabs.setAnimScroll(false);
        this.tabs.setTabScroll(true);
        // Auto-select is off so the first added tab is not selected automatically and
        // setMultipageContent decides which tab becomes active.
        this.tabs.setAutoSelect(false);
        // Each tab selection rebuilds the save menu for the newly active page.
        this.tabs.addSelectionHandler(this::onPageSelected);
        anchorClickHandler = createAnchorClickHandler();
        // The menu must exist before any page view is created, because HTML frames receive it as
        // their context menu.
        createMenu();
        VerticalLayoutContainer container = new VerticalLayoutContainer();
        toolBar = new ToolBar();
        printButton = new TextButton("", e -> printActivePage());
        printButton.setIcon(DefaultResources.INSTANCE.iconPrint());
        printButton.setToolTip("Печать");
        toolBar.add(printButton);
        // The save button has no click action of its own; its choices come from the drop-down
        // attached in onPageSelected.
        saveButton = new TextButton("");
        saveButton.setIcon(DefaultResources.INSTANCE.iconSave());
        saveButton.setToolTip("Сохранить");
        toolBar.add(saveButton);
        toolBar.addStyleName(AbiCommonResources.CSS.toolbarBackground());
        // The toolbar takes the full width and 40 pixels of height, and the tabs fill the
        // remaining height.
        container.add(toolBar, new VerticalLayoutData(1, 40, new Margins(0, 0, 0, 2)));
        container.add(tabs, new VerticalLayoutData(1, 1, new Margins(0, 0, 0, 2)));
        initWidget(container);
    }

    public IsReportPageView getActivePage() {
    	// The cast relies on every tab widget implementing IsReportPageView, which holds for tabs
    	// added by setMultipageContent; callers check for null when no tab is active.
    	return (IsReportPageView) tabs.getActiveWidget();
    }

    public String getDocname() {
        return docname;
    }

    public void setDocname(String docname) {
        this.docname = docname;
    }

    public void load() {
    	load(null);
    }

    /**
     * The optional callback runs only after a response with a non-null pages array has been
     * applied; a null pages array leaves the current tabs and hooks untouched.
     */
    public void load(Runnable successCallback) {
    	doCall(() ->
    		loadMultipageContent(new StimateAsyncResponseCallback<ReportMultiPage>() {
		        @Override
		        protected void failure(Throwable caught) {
		        	// On failure the tabs are cleared before the base failure handling and the
		        	// subclass hook run.
		        	removeAll();
		            super.failure(caught);
		            onLoadFailure(caught);
		        }

				@Override
				protected void success(StimateAsyncResponse<ReportMultiPage> result) {
					if(result.getResult().getPages() != null) {
						setMultipageContent(result.getResult());
			            onLoadSuccess(result);
			            if(successCallback != null)
			            	successCallback.run();
					}
				}
		    })
    	);
    }

    public void removeAll() {
        groupingHandlerRegistration.removeHandler();
        // Removes tabs one at a time from the front until none remain.
        while (tabs.getWidgetCount() > 0)
            tabs.remove(0);
    }

    public ReportMultiPage getMultiPage() {
        return multiPage;
    }

	/**
	 * Replaces every tab with views for mp's pages, so mp's pages array must not be null.
	 */
	public void setMultipageContent(ReportMultiPage mp) {
		mask("Загрузка...");
        removeAll();
        this.multiPage = mp;
        Widget pageToActivateWidget = null;
        for (Page page : multiPage.getPages()) {
        	IsReportPageView pageView = createPageView(page);
            tabs.add(pageView.asWidget(), createTabConfig(page));
            // The last page that has content or a URL, or is a cube, becomes active; with pages A
            // (nothing), B (content) and C (URL), tab C is selected, and if none qualify no tab is
            // activated.
            if (page.getContent() != null || pageView instanceof CubePageView || page.getUrl() != null)
                pageToActivateWidget = pageView.asWidget();
        }
        if(pageToActivateWidget != null)
            tabs.setActiveWidget(pageToActivateWidget);
        // The bar is toggled only when its visibility actually changes, and the layout is resynced
        // after each toggle so the tab body takes up or gives back the bar's space.
        if(hideSingleTab) {
 		    if (multiPage.getPages().length == 1) {
		        if(tabs.getAppearance().getBar(getElement()).isVisible()) {
		        	tabs.getAppearance().getBar(getElement()).hide();
	                syncSize();
		        }
		    }
		    else {
		    	if(!tabs.getAppearance().getBar(getElement()).isVisible()) {
		    		tabs.getAppearance().getBar(getElement()).show();
	                syncSize();
		    	}
		    }
        }
 		else {
 			syncSize();
 		}
		unmask();
	}

	@Override
	public HandlerRegistration addTabToolItemClickEventHandler(TabToolItemClickEventHandler handler) {
		return tabs.addTabToolItemClickEventHandler(handler);
	}

	public IsReportPageView getPageView(TabItemConfig tabItemConfig) {
		// The cast assumes the widget was added by setMultipageContent.
		return (IsReportPageView) tabs.getWidget(tabItemConfig);
	}

	public void update(Widget widget, AbiTabItemConfig config) {
		tabs.update(widget, config);
	}

	@Override
	public HandlerRegistration addCloseHandler(CloseHandler<Widget> handler) {
		return tabs.addCloseHandler(handler);
	}

	@Override
	public HandlerRegistration addSelectionHandler(SelectionHandler<Widget> handler) {
		return tabs.addSelectionHandler(handler);
	}

	public int getWidgetCount() {
		return tabs.getWidgetCount();
	}

	public ToolBar getToolBar() {
		return toolBar;
	}

	/**
	 * Enables both buttons together; a later tab selection disables save again for a page with no
	 * save formats.
	 */
	public void setButtonsEnabled(boolean enabled) {
		saveButton.setEnabled(enabled);
		printButton.setEnabled(enabled);
	}

	public void hideSaveButton() {
		saveButton.setVisible(false);
	}

	/**
	 * Subclasses supply the request for the multi-page report; load passes a callback that expects
	 * a StimateAsyncResponse carrying a ReportMultiPage.
	 */
	protected abstract void loadMultipageContent(BaseAsyncCallback<?> callback);

	/**
	 * Default page source used by HTML frames; subclasses may override it.
	 */
	protected void loadPageContent(String id, String pageId, BaseAsyncCallback<Page> callback) {
		ReportService.Async.getPage(id, pageId, callback);
	}

	/**
	 * Copies every entry of params into the request and sends it with a default response callback;
	 * params must not be null.
	 */
	protected void loadDetail(String module, String token, Map<String, String> params) {
		RpcRequest rpcRequest = new RpcRequest(module, token);
		FluentIterable.from(params.entrySet()).forEach(e -> {
			rpcRequest.addParameter(e.getKey(), e.getValue());
		});
		StimateCommonRpc.Async.sendCommandAsync(rpcRequest, new StimateAsyncResponseCallback<>());
	}

	/**
	 * Empty hooks that subclasses override; they run after the matching load or page fetch
	 * finishes.
	 */
	protected void onLoadSuccess(StimateAsyncResponse<ReportMultiPage> result) {
	}

	protected void onLoadFailure(Throwable caugh) {
	}

	protected void onGetPageContentSuccess(Page result) {
	}

	protected void onGetPageContentFailure(Throwable caugh) {
	}

	protected AbiTabItemConfig createTabConfig(Page page) {
		// A null or empty title falls back to the default caption.
		String title = Strings.isNullOrEmpty(page.getTitle()) ? "Страница" : page.getTitle(); 
        return new AbiTabItemConfig(title);
	}

    private Function<String, Boolean> createAnchorClickHandler() {
    	// Any href that StimateJsonUtils recognises is reported as consumed, even when its command
    	// is empty or not a request; any other href returns false and is left to the frame.
    	return href -> {
			if(StimateJsonUtils.isStimateJson(href)) {
				Map<String, Object> map = StimateJsonUtils.parseHref(href);
				String command = (String) map.get("command");
				if(!Strings.isNullOrEmpty(command)) {
					if("request".equals(command)) {
						// A request command sends the module, token and params read from the
						// parsed map, wrapped in doCall.
						doCall(() -> loadDetail((String) map.get("module"), (String) map.get("token"), (Map<String, String>) map.get("params")));
					}
					else if("navigate".equals(command)) {
					}
				}
				return true;
			}
			return false;
		};
	}

	private void createMenu() {
		// Items load on demand for the page active when the menu opens, so a tab must be active at
		// that point.
		menu = new LoadableAbiMenu();
		menu.setLoader(callback -> {
			Page activePage = getActivePage().getPage();
			StimateCommonRpc.Async.getMenuMetadatas(new RpcRequest(activePage.getModule(), "GetDocumentMenu")
					.addParameter("CLSID", "{408E20A3-4BE3-4DCD-98BD-2613A8968783}"), new BaseAsyncCallback<BaseToolMetadata[]>() {
				@Override
				protected void failure(Throwable caught) {
					callback.onFailure(caught);
				}
				@Override
				protected void success(BaseToolMetadata[] result) {
					// Each built item sends ExecMenuHandler with its ProgID and the page's view
					// ident, falling back to the multi-page id when the page has none.
					List items = new StimateToolsBuilder()
						.metadatas(result)
						.forceStartSeparator(false)
						.selectHandler(btm -> {
							doCall(() -> StimateCommonRpc.Async.sendCommandAsync(
								new RpcRequest(activePage.getModule(), "ExecMenuHandler")
									.addParameter("ProgID", btm.getProgId())
									.addParameter("ViewIdent", !Strings.isNullOrEmpty(activePage.getViewIdent()) ? activePage.getViewIdent() : getMultiPage().getId()), new StimateAsyncResponseCallback<>()));
						})
						.buildAsMenuItems();
						callback.onSuccess(items);
				}
			});
		});
        menu.setCheckSeparator(false);
	}

    private IsReportPageView createPageView(Page page) {
    	// Cube pages take priority over the PDF flag, and all other pages become HTML frames.
    	if(page instanceof CubePage) {
    		return new CubePageView((CubePage) page);
    	}
    	else if(page.isPdf()) {
    		return new StimatePdfReportPageFrame(page);
    	}
    	else {
    		StimateReportPageFrame reportPage = new StimateReportPageFrame(page);
    		reportPage.init();
            reportPage.getFrame().setFrameContextMenu(menu);
    		// A page whose URL contains the BIRT run marker gets a decorator wrapped around the
    		// same frame, which keeps its editing and context menu.
    		if (!Strings.isNullOrEmpty(page.getUrl()) && page.getUrl().contains("birt/run?__report="))
    			return new BirtReportPageDecorator(reportPage);
    		else
    			return reportPage;
    	}
    }

    private String getFilename(IsReportPageView activepage) {
        // Joins docname and page title with an underscore, skipping whichever is null; docname Act
        // and title Sheet1 give Act_Sheet1, neither gives default, and an empty title with docname
        // Act gives Act_.
        String filename = new String();
        if (docname != null)
            filename += docname;
        if (activepage.getPage().getTitle() != null) {
            if (!Strings.isNullOrEmpty(filename))
                filename += "_";
            filename += activepage.getPage().getTitle();
        }
        if (Strings.isNullOrEmpty(filename))
            return "default";
        return filename;
    }


	/**
	 * A URL of the fetched PDF file's bytes, which the frame loads as the PDF itself.
	 */
	private static native String createPdfObjectUrl(byte[] data) /*-{
		return $wnd.URL.createObjectURL(new $wnd.Blob([new $wnd.Uint8Array(data)], {type: 'application/pdf'}));
	}-*/;

	private void setFramePage(FrameExt frame, Page page) {
		// The PDF path is taken for pages flagged as PDF, or for this one view ident when the page
		// has a URL; && binds tighter than ||.
		if("{55D200F8-A5EE-4BB8-B9AD-762B6FB815D1}".equals(page.getViewIdent()) && !Strings.isNullOrEmpty(page.getUrl()) || page.isPdf()) {
    		// A loading placeholder is written first; on success the frame switches to a blob URL
    		// of the fetched bytes, and on failure it loads the page's own URL.
    		frame.write(ReportsResources.INSTANCE.reportLoadingContent().getText());
    		doCall(() -> ReportService.Async.getPdfReport(page.getModule(), page.getViewIdent(), new StimateAsyncResponseCallback<PdfReportContent>() {
				@Override
				protected void success(StimateAsyncResponse<PdfReportContent> result) {
					frame.setUrl(createPdfObjectUrl(result.getResult().getData()));
				}
				@Override
				protected void failure(Throwable caught) {
					frame.setUrl(page.getUrl());
				}
			}));
    	}
        else {
	        // The shared anchor handler is installed before the content is written, so links in
	        // the new HTML are covered.
	        frame.setAnchorClickExtHandler(FrameExt.adaptSimpleHandler(anchorClickHandler));
	        frame.write(page.getContent());
        }
	}

    private void saveAs(ReportSaveFormat format) {
        IsReportPageView activepage = getActivePage();
        // Does nothing when no tab is active.
        if (activepage != null)
        	activepage.saveAs(multiPage.getId(), getFilename(activepage), format);
    }

    private void printActivePage() {
    	if(getActivePage() != null)
    		getActivePage().print();
    }

    private void onPageSelected(SelectionEvent<Widget> e) {
        // The drop-down is created on the first selection and reused after that; only its items
        // are rebuilt each time.
        Menu saveMenu = saveButton.getMenu();
        if (saveMenu == null) {
            saveMenu = new AbiMenu();
            saveMenu.addSelectionHandler(this::onSaveMenuItemSelected);
            saveButton.setMenu(saveMenu);
        }
        saveMenu.clear();

        // Assumes the selection leaves an active page and that getSupportedSaveFormats returns a
        // non-null list.
        List<ReportSaveFormat> saveFormats = getActivePage().getSupportedSaveFormats();
        // The button is disabled for a page with no supported formats and enabled again for a page
        // that has some.
        saveButton.setEnabled(!saveFormats.isEmpty());
        for(ReportSaveFormat format : saveFormats) {
        	MenuItem menuItem = new MenuItem(format.getName());
            // The format is stored under the key format, which onSaveMenuItemSelected reads back
            // to choose the export.
            menuItem.setData("format", format);
        	if(format.getIcon() != null)
        		menuItem.setIcon(format.getIcon());
        	saveMenu.add(menuItem);
        }
    }

    private void onSaveMenuItemSelected(SelectionEvent<Item> e) {
        Item item = e.getSelectedItem();
        ReportSaveFormat format = item.getData("format");
        saveAs(format);
    }

}
