/*
 * Builds a report screen with a tab panel of generated report pages in the centre and a
 * collapsible parameters panel on the west. The parameters panel can be stacked under a tree for
 * choosing the report to run. The execute button or Ctrl+Enter in the parameters asks the server
 * to generate the report for the current report type and section. Success enables the buttons and
 * adds server-described tool buttons, and failure disables them. Pinning, selecting and closing
 * tabs are each reported to the server under an id that joins the multi-page id and the page's
 * view id. Because the tab panel and the parameters panel share one ReportType, choosing a report
 * in the tree retargets both generation and parameter loading.
 */
package ru.ralvotec.abi.modules.stimate.reports.gwt.client.views;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.cell.core.client.ButtonCell;
import com.sencha.gxt.core.client.util.Margins;
import com.sencha.gxt.widget.core.client.Component;
import com.sencha.gxt.widget.core.client.button.TextButton;
import com.sencha.gxt.widget.core.client.container.BorderLayoutContainer;
import com.sencha.gxt.widget.core.client.container.BoxLayoutContainer;
import com.sencha.gxt.widget.core.client.container.MarginData;
import com.sencha.gxt.widget.core.client.selection.SelectionChangedEvent;
import com.sencha.gxt.widget.core.client.toolbar.SeparatorToolItem;
import com.sencha.gxt.widget.core.client.toolbar.ToolBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.common.gwt.client.ui.UI;
import ru.ralvotec.abi.common.gwt.client.util.WidgetUtils;
import ru.ralvotec.abi.common.gwt.client.widgets.AbiContentPanel;
import ru.ralvotec.abi.common.gwt.client.widgets.AbiTabItemConfig;
import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.common.gwt.client.widgets.TabToolItem;
import ru.ralvotec.abi.common.gwt.client.widgets.container.AbiBorderLayoutContainer;
import ru.ralvotec.abi.gateway.common.model.GroupsContext;
import ru.ralvotec.abi.gateway.common.model.Page;
import ru.ralvotec.abi.gateway.common.model.ReportMultiPage;
import ru.ralvotec.abi.gateway.common.model.ReportType;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.BaseToolMetadata;
import ru.ralvotec.abi.gateway.core.model.Section;
import ru.ralvotec.abi.gateway.core.model.StimateAsyncResponse;
import ru.ralvotec.abi.gateway.core.model.TreeItem;
import ru.ralvotec.abi.modules.defaults.gwt.client.resources.DefaultResources;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateAsyncResponseCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.StimateCommonRpc;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.StimateToolsBuilder;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.BaseObjectGroupsPanelRpc;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.ObjectGroupsPanel;
import ru.ralvotec.abi.modules.stimate.reports.gwt.client.resources.ReportsResources;
import ru.ralvotec.abi.modules.stimate.reports.gwt.client.rpc.ReportService;
import ru.ralvotec.common.shared.util.Lists;

public class ReportView extends CompositeLayout {
    /**
     * Data key that marks toolbar widgets added from server metadata, so they can later be found,
     * enabled, disabled or removed as one group.
     */
    private static final String KEY_LOADABLE_BUTTON = "LoadableButton";
    private final ReportsResources reportsResources = ReportsResources.INSTANCE;

    public interface I18n extends Messages {
        public static final I18n MESSAGES = GWT.create(I18n.class);

        @DefaultMessage("Выполнить")
        String executeReport();

        @DefaultMessage("Печать")
        String print();
    }

    private final ReportParametersPanel reportFilterPanel;
    private final StimateReportsTabPanel reportTabPanel;

    private final BorderLayoutContainer container = new AbiBorderLayoutContainer();
    private TextButton executeReport;
    private final String sectionId;
    /**
     * Tracks the report chosen in the tree and is sent with tool button commands; the tree handler
     * keeps it in step with the shared ReportType id.
     */
    private String reportId;
    private GroupsContext reportContext;
    private ObjectGroupsPanel reportsTree;

    public ReportView(Section section) {
        // Only this constructor shows the reports tree, starting from an empty ReportType that the
        // tree selection fills in.
        this(new ReportType(), section, true);
    }

    public ReportView(Section section, ReportType reportType) {
        this(reportType, section, false);
    }

    public ReportView(String siteItemId, ReportType reportType, Section section) {
        this(reportType, section, false);
    }

    /**
     * Id of the pin tool placed on every tab; the tool click handler compares against it.
     */
    private static final String TOOL_ITEM_FIX_ID = "fix";

    private ReportView(ReportType reportType, Section section, boolean showReportsTree) {
        this.sectionId = section.getId();
        reportId = reportType.getId();
        reportTabPanel = new StimateReportsTabPanel(false) {
            @Override
            public void loadMultipageContent(BaseAsyncCallback<?> callback) {
                // reportType is the same object the parameters panel holds, so its id at call time
                // is the report last chosen in the tree.
                ReportService.Async.generateReport(reportType.getId(), section.getId(), (BaseAsyncCallback) callback);
            }

            @Override
            public void onLoadFailure(Throwable caugh) {
                // A failed load disables the built-in buttons and any server-supplied ones.
                setEnabledButtons(false);
            }

            @Override
            public void onLoadSuccess(StimateAsyncResponse<ReportMultiPage> result) {
                setEnabledButtons(true);
                // Replaces the server-supplied buttons from any previous run with those of this
                // result.
                addButtons(result.getResult().getButtons());
            }

            @Override
            protected AbiTabItemConfig createTabConfig(Page page) {
                AbiTabItemConfig tc = super.createTabConfig(page);
                // The pin icon shows the page's current fixed state, and each tab can be closed.
                TabToolItem toolItem = new TabToolItem(TOOL_ITEM_FIX_ID, getFixPinImage(page));
                tc.setToolItems(Collections.singletonList(toolItem));
                tc.setClosable(true);
                return tc;
            }
        };

        reportTabPanel.addTabToolItemClickEventHandler(e -> {
            if (TOOL_ITEM_FIX_ID.equals(e.getTabToolItem().getId())) {
                IsReportPageView irpv = reportTabPanel.getPageView(e.getTabItemConfig());
                Page page = irpv.getPage();
                // Sends the inverted flag: for an unfixed page, Fixed=1 is sent. The local state
                // and icon flip only in success, so a failed call leaves the pin unchanged.
                StimateCommonRpc.Async.sendCommand(
                        new RpcRequest("reptabs", "FixupTabPage")
                                .addParameter("Fixed", !page.isFixed() ? 1 : 0)
                                .addParameter("ViewIdent", getViewIdent(page)),
                        new BaseAsyncCallback<Void>() {
                            @Override
                            protected void success(Void result) {
                                page.setFixed(!page.isFixed());
                                e.getTabToolItem().setIcon(getFixPinImage(page));
                                // Redraws the tab so that the new pin icon is shown.
                                reportTabPanel.update(irpv.asWidget(), e.getTabItemConfig());
                            }
                        });
            }
        });
        reportTabPanel.addSelectionHandler(e -> {
            IsReportPageView irpv = (IsReportPageView) e.getSelectedItem();
            Page page = irpv.getPage();
            // Tells the server which page became active; the response is not handled.
            StimateCommonRpc.Async
                    .sendCommand(
                            new RpcRequest("reptabs", "PageChanged")
                                    .addParameter("ViewIdent", getViewIdent(page)),
                            new BaseAsyncCallback<>());
        });
        reportTabPanel.addCloseHandler(e -> {
            // Buttons stay enabled only while at least one tab remains.
            setEnabledButtons(reportTabPanel.getWidgetCount() > 0);
            IsReportPageView irpv = (IsReportPageView) e.getItem();
            Page page = irpv.getPage();
            StimateCommonRpc.Async
                    .sendCommand(
                            new RpcRequest("reptabs", "CloseTabPage")
                                    .addParameter("ViewIdent", getViewIdent(page)),
                            new BaseAsyncCallback<>());
        });
        reportTabPanel.setDocname(reportType.getName());
        reportTabPanel.setDeferHeight(true);
        reportTabPanel.getToolBar().setBorders(false);
        executeReport = new TextButton(I18n.MESSAGES.executeReport(), e -> {
            reportTabPanel.load();
        });
        executeReport.setIconAlign(ButtonCell.IconAlign.LEFT);
        executeReport.setIcon(DefaultResources.INSTANCE.iconExecute());
        executeReport.setLayoutData(new BoxLayoutContainer.BoxLayoutData(new Margins(3)));

        // Index 0 places the execute button before every other toolbar item.
        reportTabPanel.getToolBar().insert(executeReport, 0);

        container.setCenterWidget(reportTabPanel, new MarginData(0, 0, 1, 0));

        reportFilterPanel = new ReportParametersPanel(section, reportType) {
            @Override
            protected void onCtrlEnter() {
                // Ctrl+Enter in the parameters runs the report the same way as the execute button.
                reportTabPanel.load();
            }
        };

		if (showReportsTree) {
		    AbiContentPanel contentPanel = new AbiContentPanel();
		    contentPanel.setHeadingText("Отчеты");
		    // The tree gets a fixed 200-pixel top area and the parameters take the rest.
		    contentPanel.setWidget(UI.containers().dock()
                .top(createReportsTreeView(), 200)
		        .center(reportFilterPanel).build());
			container.setWestWidget(contentPanel, createBorderLayoutDataForParamsPanel());
		} else {
			container.setWestWidget(reportFilterPanel, createBorderLayoutDataForParamsPanel());
		}

        initWidget(container);

        // Buttons start disabled until the first successful load.
        setEnabledButtons(false);
    }

    private void addButtons(BaseToolMetadata[] buttonMetadatas) {
        // Old server-supplied buttons are always removed, even when the new metadata is null or
        // empty.
        removeLoadableButtons();
        if (!Lists.isNullOrEmpty(buttonMetadatas)) {
            ToolBar toolBar = reportTabPanel.getToolBar();
            // New buttons are appended after everything already on the toolbar, so the execute
            // button and built-in buttons stay first.
            int insertIndex = toolBar.getWidgetCount();
            List<Component> buttons = new StimateToolsBuilder().metadatas(buttonMetadatas)
                    .forceStartSeparator(true).selectHandler(btm -> {
                        // Each click sends the button id with the current report, section and
                        // multi-page id; the last one must exist, which holds after a successful
                        // load.
                        StimateCommonRpc.Async.sendCommandAsync(new RpcRequest("reports", "HandleToolButton")
                                .addParameter("ID", btm.getId())
                                .addParameter("ReportID", reportId)
                                .addParameter("SectionID", sectionId)
                                .addParameter("ViewIdent", reportTabPanel.getMultiPage().getId()),
                                new StimateAsyncResponseCallback<>());
                    }).buildAsButtons();
            for (Component button : buttons) {
                toolBar.insert(button, insertIndex++);
                // Marking each inserted component lets removeLoadableButtons and
                // setEnabledLoadableButtons find it later.
                WidgetUtils.setData(button, KEY_LOADABLE_BUTTON, true);
            }
            // Clearing cached sizes before forcing layout makes the toolbar measure the newly
            // inserted buttons.
            toolBar.clearSizeCache();
            toolBar.forceLayout();
        }
    }

    private BorderLayoutContainer.BorderLayoutData createBorderLayoutDataForParamsPanel() {
        // The west panel starts at 250 pixels, can be resized with a splitter down to 200, and
        // collapses to a mini bar.
        BorderLayoutContainer.BorderLayoutData filtersPanelLayoutData = new BorderLayoutContainer.BorderLayoutData(250);
        filtersPanelLayoutData.setCollapsible(true);
        filtersPanelLayoutData.setSplit(true);
        filtersPanelLayoutData.setCollapseMini(true);
        filtersPanelLayoutData.setMargins(new Margins(0, 5, 0, 0));
        filtersPanelLayoutData.setMinSize(200);
        return filtersPanelLayoutData;
    }

    private Widget createReportsTreeView() {
        // The context starts with active id "0" and is updated each time a report is chosen.
        reportContext = new GroupsContext(sectionId, "0");
        reportsTree = new ObjectGroupsPanel(reportContext, new BaseObjectGroupsPanelRpc("reports", reportContext));
        reportsTree.setHeaderVisible(false);
        reportsTree.addSelectionChangedHandler(new SelectionChangedEvent.SelectionChangedHandler<TreeItem>() {
            @Override
            public void onSelectionChanged(SelectionChangedEvent<TreeItem> event) {
                // Empty selections, blank ids and reselecting the current report are ignored, so
                // the parameters are not reloaded needlessly.
                if (Lists.isNullOrEmpty(event.getSelection()))
                    return;
                String id = event.getSelection().get(0).getId();
                if (Strings.isNullOrEmpty(id) || id.equals(reportId))
                    return;
                reportContext.setActiveId(id);
                reportId = id;
                // setReportId must come before reload so that the reload uses the new report id
                // and grid path.
                reportFilterPanel.setReportId(id);
                reportFilterPanel.reload();
            }
        });
        // Starts the first load of the tree with no filter arguments.
        reportsTree.loadObjectGroups(null, null);
        reportsTree.setHeight(300);
        return reportsTree;
    }

    private ImageResource getFixPinImage(final Page page) {
        return page.isFixed() ? reportsResources.fixedPin() : reportsResources.unfixedPin();
    }

    private String getViewIdent(final Page page) {
        // Joins the multi-page id and the page view id with a dot; for example "M7" and "P2" give
        // "M7.P2".
        return reportTabPanel.getMultiPage().getId() + "." + page.getViewIdent();
    }

    private void removeLoadableButtons() {
        // Matches are collected first and removed afterwards, so the toolbar is not changed while
        // it is being iterated.
        List<Widget> removeWidgets = new ArrayList<>(0);
        ToolBar toolBar = reportTabPanel.getToolBar();
        for (Widget w : toolBar) {
            if (WidgetUtils.getData(w, KEY_LOADABLE_BUTTON) != null)
                removeWidgets.add(w);
        }
        for (Widget w : removeWidgets)
            toolBar.remove(w);
    }

    private void setEnabledButtons(boolean enabled) {
        // Built-in tab panel buttons and the marked server buttons are always switched together.
        reportTabPanel.setButtonsEnabled(enabled);
        setEnabledLoadableButtons(enabled);
    }

    private void setEnabledLoadableButtons(boolean enabled) {
        ToolBar toolBar = reportTabPanel.getToolBar();
        for (Widget w : toolBar) {
            if (WidgetUtils.getData(w, KEY_LOADABLE_BUTTON) != null) {
                // Marked separators are skipped, so only real button components change state.
                if (!(w instanceof SeparatorToolItem) && w instanceof Component)
                    ((Component) w).setEnabled(enabled);
            }
        }
    }
}
