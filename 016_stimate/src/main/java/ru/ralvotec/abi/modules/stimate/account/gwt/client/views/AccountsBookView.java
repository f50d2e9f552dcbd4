/*
 * Shows the chart of accounts as a grid in the center and, in a collapsible east panel, an
 * analytic grid for the selected account. Loading is chained: the table metadata is fetched first,
 * then the section's account plan configuration, and only then is the plan grid built, because
 * both its context menu and its requests read accountPlanConfig. The current plan id is read from
 * the config each time a request is built, so choosing another plan in the menu just updates it
 * and reloads. The analytic grid is created on the first selection change and reloaded on later
 * ones.
 */
package ru.ralvotec.abi.modules.stimate.account.gwt.client.views;

import com.google.common.base.Strings;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.core.client.util.Margins;
import com.sencha.gxt.widget.core.client.container.BorderLayoutContainer;
import com.sencha.gxt.widget.core.client.container.MarginData;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.menu.Menu;
import com.sencha.gxt.widget.core.client.menu.MenuItem;

import java.util.Objects;

import ru.ralvotec.abi.common.gwt.client.util.Mask;
import ru.ralvotec.abi.common.gwt.client.widgets.AbiContentPanel;
import ru.ralvotec.abi.common.gwt.client.widgets.AbiMenu;
import ru.ralvotec.abi.common.gwt.client.widgets.container.AbiBorderLayoutContainer;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.AccountPlanConfig;
import ru.ralvotec.abi.gateway.core.model.Section;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.refbook.model.RefBookMetadata;
import ru.ralvotec.abi.modules.defaults.gwt.client.services.StatusBarService;
import ru.ralvotec.abi.modules.stimate.account.gwt.client.rpc.AccountsRpc;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.ClientAsyncCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.RecordSetGridColumnConfigsFactory;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.GridRecordSetView2;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetContext;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetControl;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetGridViewActionsSupport;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RpcRequestBuilder;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.SimpleStatusBarBinding;
import ru.ralvotec.abi.workspace.gwt.client.ServicesRegistry;

public class AccountsBookView extends AbiBorderLayoutContainer {

    public interface I18n extends Messages {
        I18n MESSAGES = GWT.create(I18n.class);

        @DefaultMessage("Загрузка...")
        String loadMaskMessage();
        @DefaultMessage("Данные не найдены")
        String emptyText();
        @DefaultMessage("Планы счетов")
        String accountsPlansMenuItemText();
        @DefaultMessage("Аналитика")
        String analyticPanelHeadingText();
    }

    /**
     * RPC module name shared by all three requests this view sends.
     */
    private static final String MODULE = "accounts";
    /**
     * Key under which each plan menu item stores its plan id.
     */
    private static final String ACCOUNT_PLAN_OBJ_TYPE = "accountPlanObjType";

    private final String sectionId;

    /**
     * Set once the plan request succeeds; menu building, request parameters and plan switching all
     * read it, so none of them may run before then.
     */
    private AccountPlanConfig accountPlanConfig;

    private RecordSetControl planRecordSetControl;
    private GridRecordSetView2 planGridRecordSetView;
    private SimpleStatusBarBinding statusBarBinding;

    private RecordSetControl analyticRecordSetControl;
    private GridRecordSetView2 analyticGridRecordSetView;

    private AbiContentPanel rightPanel;

    /**
     * Copied into the plan grid context at the moment the grid is built.
     */
    private boolean editable = false;

    public AccountsBookView(Section section) {
        sectionId = section.getId();

        // The mask stays until both RPCs succeed and the plan grid is in place.
        Mask.mask(this, I18n.MESSAGES.loadMaskMessage());

        rightPanel = createRightPanel();
        // The east panel starts 400 pixels wide and can be dragged to any width between 100 and
        // 500.
        BorderLayoutContainer.BorderLayoutData rightPanelBLD = new BorderLayoutContainer.BorderLayoutData(400);

        // Status bar messages go to a site item group named after the section, e.g.
        // stimate.section.42 for section id 42.
        statusBarBinding = new SimpleStatusBarBinding(ServicesRegistry.get(StatusBarService.class)
                .getSiteItemGroup("stimate.section." + sectionId));
        rightPanelBLD.setCollapsible(true);
        rightPanelBLD.setMaxSize(500);
        rightPanelBLD.setMinSize(100);
        rightPanelBLD.setSplit(true);
        rightPanelBLD.setMargins(new Margins(0, 0, 0, 5));
        rightPanelBLD.setCollapseMini(true);

        // An empty placeholder occupies the center until the plan grid replaces it.
        setCenterWidget(new VerticalLayoutContainer());
        setEastWidget(rightPanel, rightPanelBLD);

        // The table metadata must arrive first because the nested callback builds the plan grid
        // from it.
        AccountsRpc.Async.getAccountsBookTableMetadata(new ClientAsyncCallback<RefBookMetadata>() {
            @Override
            protected void success(final RefBookMetadata tableMetadata) {
                AccountsRpc.Async.getAccountPlans(new RpcRequest(MODULE, "GetAccPlans").addParameter("SectionID", sectionId), new ClientAsyncCallback<AccountPlanConfig>() {
                    @Override
                    protected void success(AccountPlanConfig accountPlanConfig) {
                        // An empty current plan id is normalized to "0" so that it can match a
                        // menu item.
                        if (Strings.isNullOrEmpty(accountPlanConfig.getCurrent())) {
                            accountPlanConfig.setCurrent("0");
                        }
                        AccountsBookView.this.accountPlanConfig = accountPlanConfig;
                        // Only the first item with an empty id is rewritten to "0". With a null
                        // current id and one such item, both become "0", so that item is
                        // underlined as current in the menu.
                        for (RecordValue item : accountPlanConfig.getItems()) {
                            if (Strings.isNullOrEmpty(item.getId())) {
                                item.setId("0");
                                break;
                            }
                        }
                        // Runs only after accountPlanConfig is assigned, since building the grid
                        // builds the menu from its items.
                        createPlanRecordSetView(tableMetadata);
                        setCenterWidget(planGridRecordSetView.asWidget(), new MarginData(0, 0, 1, 0));
                        Mask.unmask(AccountsBookView.this);
                        AccountsBookView.this.forceLayout();
                    }
                });
            }
        });
    }

    private AbiContentPanel createRightPanel() {
        AbiContentPanel panel = new AbiContentPanel();
        panel.setHeadingText(I18n.MESSAGES.analyticPanelHeadingText());
        panel.setCollapsible(true);
        panel.setBorders(false);
        panel.setBodyBorder(true);
        return panel;
    }

    private void createPlanRecordSetView(RefBookMetadata tableMetadata) {
        RecordSetContext<RefBookMetadata> recordSetContext = new RecordSetContext<>(tableMetadata);
        recordSetContext.setAddIdToSaveRequest(true);
        recordSetContext.setEditable(editable);
        recordSetContext.setMenu(createMenu());

        // Parameters are added as each request is built, so ObjType reflects whichever plan is
        // current at that moment, including after handleObjTypeChange.
        RpcRequestBuilder requestBuilder = new RpcRequestBuilder(MODULE, "HandlePlanTable") {
            @Override
            protected RpcRequest addCommonParameters(RpcRequest request) {
                return super
                        .addCommonParameters(request)
                        .addParameter("ObjType", accountPlanConfig.getCurrent())
                        .addParameter("SectionID", sectionId);
            }
        };

        planRecordSetControl = new RecordSetControl(requestBuilder, recordSetContext);
        // Each selection change in the plan grid refreshes the analytic panel.
        planRecordSetControl.addSelectionChangedHandler(e -> updateAnalytic());
        planRecordSetControl.selectById(null);
        new RecordSetGridViewActionsSupport(planRecordSetControl);
        planGridRecordSetView = new GridRecordSetView2(planRecordSetControl.getStimateLoader(), recordSetContext, new RecordSetGridColumnConfigsFactory());
        planGridRecordSetView.setBorders(true);

        // The control gets its view only after that view has been built from the control's own
        // loader.
        planRecordSetControl.setView(planGridRecordSetView);
        if (statusBarBinding != null) {
            planRecordSetControl.addUpdateStatusBarEventHandler(statusBarBinding);
        }
    }

    private Menu createMenu() {
        AbiMenu menu = new AbiMenu();
        MenuItem accountsBooksMenuItem = new MenuItem(I18n.MESSAGES.accountsPlansMenuItemText());
        AbiMenu subMenu = new AbiMenu();
        // One submenu entry per plan item, each tagged with that item's id.
        for (RecordValue rv : accountPlanConfig.getItems()) {
            MenuItem item = new MenuItem(rv.getText());
            item.setData(ACCOUNT_PLAN_OBJ_TYPE, rv.getId());
            subMenu.add(item);
        }
        // Choosing an entry passes its stored id to handleObjTypeChange.
        subMenu.addSelectionHandler(e -> handleObjTypeChange(e.getSelectedItem().<String>getData(ACCOUNT_PLAN_OBJ_TYPE)));
        // Underline the currently selected account plan
        subMenu.addBeforeShowHandler(e -> {
            // Every widget in the submenu is one of the MenuItems added above, so the cast holds.
            // The entry whose stored id equals the current plan id is underlined, and all others
            // are cleared.
            for (Widget widget : subMenu) {
                widget.getElement().getStyle().setTextDecoration(Objects.equals(((MenuItem) widget).getData(ACCOUNT_PLAN_OBJ_TYPE), accountPlanConfig.getCurrent()) ? Style.TextDecoration.UNDERLINE : Style.TextDecoration.NONE);
            }
        });
        accountsBooksMenuItem.setSubMenu(subMenu);
        menu.add(accountsBooksMenuItem);
        return menu;
    }

    private void handleObjTypeChange(String objType) {
        // Choosing the plan that is already current does nothing; otherwise the reload resends the
        // plan request with the new ObjType.
        if (!Objects.equals(accountPlanConfig.getCurrent(), objType)) {
            accountPlanConfig.setCurrent(objType);
            planRecordSetControl.reload();
        }
    }

    private void createAnalyticGridView(RefBookMetadata tableMetadata) {
        RecordSetContext<RefBookMetadata> recordSetContext = new RecordSetContext<>(tableMetadata);
        // The analytic grid is read-only and sends ObjType -1 whatever plan is chosen.
        recordSetContext.setEditable(false);
        RpcRequestBuilder requestBuilder = new RpcRequestBuilder(MODULE, "HandleAnalyticTable") {
            @Override
            protected RpcRequest addCommonParameters(RpcRequest request) {
                // Read at request time, so a reload after a selection change asks for the newly
                // selected plan record; GroupID is null when nothing is selected.
                final Record parentSelected = planRecordSetControl.getSelectedItem();
                return super
                        .addCommonParameters(request)
                        .addParameter("ObjType", "-1")
                        .addParameter("SectionID", sectionId)
                        .addParameter("GroupID", parentSelected != null ? parentSelected.getRecordId() : null);
            }
        };
        analyticRecordSetControl = new RecordSetControl(requestBuilder, recordSetContext);
        new RecordSetGridViewActionsSupport(analyticRecordSetControl);
        analyticGridRecordSetView = new GridRecordSetView2(analyticRecordSetControl.getStimateLoader(), recordSetContext, new RecordSetGridColumnConfigsFactory());
        analyticGridRecordSetView.setBorders(true);
        analyticRecordSetControl.setView(analyticGridRecordSetView);
    }

    private void updateAnalytic() {
        // A null control means the analytic grid has not been built yet, so its metadata is
        // fetched and the grid is placed in the east panel. Later selections only reload it.
        if (analyticRecordSetControl == null) {
            AccountsRpc.Async.getAccountsBookAnalyticTableMetadata(new ClientAsyncCallback<RefBookMetadata>() {
                @Override
                protected void success(RefBookMetadata result) {
                    createAnalyticGridView(result);
                    rightPanel.setWidget(analyticGridRecordSetView.asWidget());
                    rightPanel.forceLayout();
                }
            });
        } else {
            analyticRecordSetControl.reload();
        }
    }
}
