/*
 * Shows a journal of transactions in an editable grid, with an optional collapsible filter panel
 * on the west side. The constructor masks the container and asks the server for the table
 * metadata; the success callback builds the center widget (a toolbar over the grid) and then
 * removes the mask. The center widget connects a RecordSetContext, a RecordSetControl subclass
 * whose requests go to the "accounts" module with this view's path, and a GridRecordSetView2, and
 * it binds status-bar support only when a section was given. Two analytical columns get a details
 * picker that loads parameter metadata by RPC, writes edited values back the same way, and then
 * re-reads the selected record to show the server's text.
 */
package ru.ralvotec.abi.modules.stimate.account.gwt.client.views;

import com.google.common.base.Strings;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.HasWidgets;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.core.client.util.Margins;
import com.sencha.gxt.widget.core.client.container.BorderLayoutContainer;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.toolbar.ToolBar;

import java.util.Arrays;
import java.util.List;

import ru.ralvotec.abi.common.gwt.client.ui.actions.Action;
import ru.ralvotec.abi.common.gwt.client.util.Mask;
import ru.ralvotec.abi.common.gwt.client.widgets.container.AbiBorderLayoutContainer;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.BaseTableMetadata;
import ru.ralvotec.abi.gateway.core.model.ParamMetadata;
import ru.ralvotec.abi.gateway.core.model.Section;
import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordSetWrapper;
import ru.ralvotec.abi.gateway.refbook.model.RecordValueFiltered;
import ru.ralvotec.abi.gateway.refbook.model.RefBookMetadata;
import ru.ralvotec.abi.gateway.shared.RecordUtils;
import ru.ralvotec.abi.gateway.shared.StimateFieldMetadataUtils;
import ru.ralvotec.abi.modules.defaults.gwt.client.services.StatusBarService;
import ru.ralvotec.abi.modules.stimate.account.gwt.client.rpc.AccountsRpc;
import ru.ralvotec.abi.modules.stimate.account.gwt.client.widgets.TransactionJournalFilterPanel;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.ClientAsyncCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.StimateClientInfo;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.data.StimateFieldProperty;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.RecordSetGridColumnConfigsFactory;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.StimateFormats;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.BaseDetailsPicker;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.fields.RecordSetField;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.fields.StimateFieldCell;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.ColumnAmountStatusBarMessageSupport;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.CommitChangesActionsSupport;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.GridRecordSetView2;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetContext;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetControl;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetGridViewActionsSupport;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RpcRequestBuilder;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.SimpleStatusBarBinding;
import ru.ralvotec.abi.modules.stimate.salary.personaldata.gwt.client.rpc.SalaryRpc;
import ru.ralvotec.abi.workspace.gwt.client.ServicesRegistry;

public class TransactionJournalView extends AbiBorderLayoutContainer {
    /**
     * Field names of the columns whose cells get the AnalyticalDetailsPicker in
     * createCenterWidget.
     */
    private static final List<String> ANALYTICAL_DETAILS_FIELDS = Arrays.asList(
            "C_Analitika", "D_Analitika");
    /**
     * Module name used by every RpcRequest this view builds.
     */
    private static final String ACCOUNTS_MODULE = "accounts";
    /**
     * Sent as "Path" with each table request and with both detail requests; SetDetailValue also
     * sends it as "ObjRef".
     */
    private final String path;
    /**
     * Assigned in createCenterWidget, so it stays null until the metadata callback has run.
     */
    private TJRecordSetControl recordSetControl;
    private RecordSetContext<RefBookMetadata> recordSetContext;
    private String selected;
    /**
     * Filled in createCenterWidget with the context's actions and then the commit-changes
     * controls.
     */
    private ToolBar toolBar = new ToolBar();
    /**
     * Both this and siteItemId are set only when the constructor gets a non-null section;
     * createCenterWidget checks them before binding status-bar support.
     */
    private SimpleStatusBarBinding statusBarBinding;
    private String siteItemId;

    /**
     * Uses the path "TransactionFilter" and shows the filter panel.
     */
    public TransactionJournalView(Section section) {
        this(section, "TransactionFilter", true);
    }

    /**
     * createCenterWidget reads statusBarBinding and siteItemId, which are assigned at the end of
     * this constructor, so they are in place there only if the metadata callback runs after the
     * constructor returns.
     */
    public TransactionJournalView(Section section, String path, boolean showFilter) {
        this.path = path;
        // The mask covers the whole view until the metadata arrives and the grid is in place.
        Mask.mask(this, I18n.MESSAGES.loadMaskMessage());
        if (showFilter) {
            TransactionJournalFilterPanel filterPanel =
                    new TransactionJournalFilterPanel(() -> recordSetControl.reload());
            BorderLayoutContainer.BorderLayoutData filterPanelLayoutData =
                    new BorderLayoutContainer.BorderLayoutData(310d);
            filterPanelLayoutData.setCollapsible(true);
            filterPanelLayoutData.setMaxSize(400);
            filterPanelLayoutData.setMinSize(100);
            filterPanelLayoutData.setSplit(true);
            filterPanelLayoutData.setMargins(new Margins(0, 5, 0, 0));
            filterPanelLayoutData.setCollapseMini(true);
            setWestWidget(filterPanel, filterPanelLayoutData);
        }

        AccountsRpc.Async.getTransactionJournalTableMetadata(new ClientAsyncCallback<RefBookMetadata>() {
            @Override
            protected void success(RefBookMetadata result) {
                Widget contentPanel = createCenterWidget(result);
                setCenterWidget(contentPanel);
                // The mask is removed only on success, so a failed metadata request leaves the
                // view masked.
                Mask.unmask(TransactionJournalView.this);
                // Lays the container out again so the newly set center widget is sized.
                forceLayout();
            }
        });

        if (section != null) {
            // The id is built from the section id and picks the status bar's site item group.
            siteItemId = "stimate.section." + section.getId();
            statusBarBinding = new SimpleStatusBarBinding(ServicesRegistry
                    .get(StatusBarService.class)
                    .getSiteItemGroup(siteItemId));
        }
    }

    /**
     * Builds the toolbar and grid from the metadata and, as a side effect, assigns
     * recordSetContext and recordSetControl.
     */
    private Widget createCenterWidget(RefBookMetadata refBookMetadata) {
        // gridView
        RecordSetGridColumnConfigsFactory columnConfigsFactory = new RecordSetGridColumnConfigsFactory() {
            @Override
            public RecordSetField createField(ColumnMetadata columnMetadata) {
                final RecordSetField sf = super.createField(columnMetadata);
                // For the two analytical columns, the column metadata is marked with the details
                // "AnalyticalDetail" and the cell gets a provider that makes a new picker, tied to
                // this field, each time one is requested.
                if (ANALYTICAL_DETAILS_FIELDS.contains(columnMetadata.getFieldName())) {
                    columnMetadata.setDetails("AnalyticalDetail");
                    sf.getCell().setDetailsPickerProvider(new StimateFieldCell.DetailsPickerProvider() {
                        @Override
                        public BaseDetailsPicker getDetailsPicker() {
                            return new AnalyticalDetailsPicker(sf);
                        }
                    });
                }
                return sf;
            }
        };
        this.recordSetContext = new RecordSetContext<>(refBookMetadata);
        // The two flags are always opposite: with auto commit enabled, autoCommit is true and
        // autoSave false, and with it disabled it is the other way round.
        recordSetContext.setAutoSave(!StimateClientInfo.isAutoCommitEnabled());
        recordSetContext.setAutoCommit(StimateClientInfo.isAutoCommitEnabled());
        this.recordSetControl = createRecordSetControl(refBookMetadata, recordSetContext, columnConfigsFactory);

        new RecordSetGridViewActionsSupport(recordSetControl);
        CommitChangesActionsSupport commitChangesActionsSupport = new CommitChangesActionsSupport(recordSetControl);

        // The grid uses the same column factory as the control, so the analytical columns get
        // their pickers in the grid as well.
        GridRecordSetView2 gridRecordSetView2 = new GridRecordSetView2(
                recordSetControl.getStimateLoader(), recordSetContext, columnConfigsFactory);
        recordSetControl.setView(gridRecordSetView2);
        // the first load, as the chart of accounts and the audit log start theirs
        recordSetControl.selectById(null);
        // Every action goes on the toolbar except the five ids listed; after the loop,
        // commitChangesActionsSupport adds its own part to the same toolbar.
        for (Action action : recordSetContext.getActions().getActions()) {
            if (!"changeReadMode".equals(action.getId()) &&
                    !"saveSelection".equals(action.getId()) &&
                    !"ACTION_CHANGES".equals(action.getId()) &&
                    !"commitPendings".equals(action.getId()) &&
                    !"cancelPendings".equals(action.getId())) {
                action.addTo(new HasWidgets[]{toolBar});
            }
        }
        commitChangesActionsSupport.addToToolBar(toolBar);

        if (statusBarBinding != null) recordSetControl.addUpdateStatusBarEventHandler(statusBarBinding);
        // Adds two status-bar amounts, labeled in Russian "Sum" and "Quantity", for the Amount
        // column in money format and the Quantity column in float format; like the binding above,
        // this happens only when a section was given.
        if (!Strings.isNullOrEmpty(siteItemId)) new ColumnAmountStatusBarMessageSupport(siteItemId, recordSetControl)
                .addAmount("Сумма", "Amount", StimateFormats.MONEY_FORMAT)
                .addAmount("Кол-во", "Quantity", StimateFormats.FLOAT_FORMAT);
        // Wrapping the grid gives it a border; VerticalLayoutData(1, 1) makes it fill the full
        // width and all the height left in the wrapper.
        VerticalLayoutContainer gridContainer = new VerticalLayoutContainer();
        gridContainer.add(gridRecordSetView2.asWidget(), new VerticalLayoutContainer.VerticalLayoutData(1, 1));
        gridContainer.setBorders(true);

        // The toolbar takes its own height and the grid container takes the rest.
        VerticalLayoutContainer vlc = new VerticalLayoutContainer();
        vlc.add(toolBar);
        vlc.add(gridContainer, new VerticalLayoutContainer.VerticalLayoutData(1, 1));

        // Runs after the toolbar is filled, so the actions' state matches the context before the
        // widget is shown.
        recordSetContext.updateActions();
        return vlc;
    }

    private TJRecordSetControl createRecordSetControl(final RefBookMetadata refBookMetadata,
                                                     final RecordSetContext<RefBookMetadata> recordSetContext,
                                                     final RecordSetGridColumnConfigsFactory columnConfigsFactory) {
        // All table requests go to "HandleTable" in the accounts module.
        RpcRequestBuilder requestBuilder = new RpcRequestBuilder(ACCOUNTS_MODULE, "HandleTable") {
            @Override
            protected RpcRequest addCommonParameters(RpcRequest request) {
                // Gives every request built here the view's path.
                return request.addParameter("Path", TransactionJournalView.this.path);
            }

            @Override
            public RpcRequest createCommitUpdatesRequest() {
                // Commit and cancel also send the index of the active record, so getActiveRecord
                // must return a record when either is called.
                return super.createCommitUpdatesRequest().addParameter("RecordIndex",
                        recordSetContext.getActiveRecord().getIndex());
            }

            @Override
            public RpcRequest createCancelUpdatesRequest() {
                return super.createCancelUpdatesRequest().addParameter("RecordIndex",
                        recordSetContext.getActiveRecord().getIndex());
            }
        };

        return new TJRecordSetControl(requestBuilder, recordSetContext);
    }

    /**
     * Overrides commit and cancel so that, on success, the pending flag is cleared, the actions
     * are refreshed and the current record is reloaded; on failure the flag stays set.
     */
    private final class TJRecordSetControl extends RecordSetControl {
        private TJRecordSetControl(RpcRequestBuilder requestBuilder, RecordSetContext<?> recordSetContext) {
            super(requestBuilder, recordSetContext);
        }

        @Override
        public void commitPendings() {
            commitPendings(new ClientAsyncCallback<Void>(TransactionJournalView.this) {
                @Override
                protected void success(Void result) {
                    // The flag is cleared before updateActions so the actions see that nothing is
                    // pending.
                    updatesPending = false;
                    TransactionJournalView.this.recordSetContext.updateActions();
                    refreshRecord();
                }
            });
        }

        @Override
        public void cancelPendings() {
            cancelPendings(new ClientAsyncCallback<Void>(TransactionJournalView.this) {
                @Override
                protected void success(Void result) {
                    updatesPending = false;
                    TransactionJournalView.this.recordSetContext.updateActions();
                    refreshRecord();
                }
            });
        }
    }

    /**
     * Details picker for one analytical cell, working on the record that cell shows.
     */
    private final class AnalyticalDetailsPicker extends BaseDetailsPicker {
        private final RecordSetField field;

        private AnalyticalDetailsPicker(RecordSetField field) {
            this.field = field;
        }

        @Override
        protected void loadPropertyStore(AsyncCallback<ParamMetadata[]> callback) {
            // Asks GetColumnDetails for the cell's record id, the view's path and the column's
            // field name, and passes a failure straight on to the caller.
            final AsyncCallback<ParamMetadata[]> callbackWrapper = callback;
            RpcRequest request = new RpcRequest(ACCOUNTS_MODULE, "GetColumnDetails")
                    .addParameter("ID", field.getCell().getRecord().getRecordId())
                    .addParameter("Path", TransactionJournalView.this.path)
                    .addParameter("FieldName", field.getCell().getMetadata().getFieldName());
            SalaryRpc.Async.getParamMetadata(request, null,
                    new ClientAsyncCallback<ParamMetadata[]>(this) {
                        @Override
                        protected void failure(Throwable caught) {
                            callbackWrapper.onFailure(caught);
                        }

                        @Override
                        protected void success(ParamMetadata[] result) {
                            Record r = field.getCell().getRecord();
                            // Each parameter gets the record's text for its own field name; for
                            // example, a parameter named X takes the record's text for X.
                            for (ParamMetadata paramMetadata : result) {
                                paramMetadata.setValue(r.getText(paramMetadata.getFieldName()));
                            }
                            callbackWrapper.onSuccess(result);
                        }
                    });
        }

        @Override
        protected void setParamProperty(StimateFieldProperty fp, String id, String text,
                                        Integer checkState, Integer listIndex,
                                        boolean textChanged, AsyncCallback<RecordValueFiltered> callback) {
            final AsyncCallback<RecordValueFiltered> callbackWrapper = callback;
            // Asks SetDetailValue to store the value for the cell's record id and the edited
            // parameter's field name.
            RpcRequest request = new RpcRequest(ACCOUNTS_MODULE, "SetDetailValue")
                    .addParameter("ID", field.getCell().getRecord().getRecordId())
                    .addParameter("Path", TransactionJournalView.this.path)
                    .addParameter("ObjRef", TransactionJournalView.this.path)
                    .addParameter("FieldName", fp.getMetadata().getFieldName());
            // Non-simple field types are sent with Type "Path", simple ones with Type "Text".
            if (!StimateFieldMetadataUtils.isSimpleType(fp.getMetadata())) {
                request.addParameter("Type", "Path");
            } else {
                request.addParameter("Type", "Text");
            }
            // an empty id is sent as 0
            request.addParameter("Data", (!Strings.isNullOrEmpty(id) ? id : Integer.valueOf(0)));
            request.addParameter("Text", text);

            SalaryRpc.Async.setObjectParamValue(request, new ClientAsyncCallback<RecordValueFiltered>() {
                @Override
                protected void failure(Throwable caught) {
                    callbackWrapper.onFailure(caught);
                }

                @Override
                protected void success(RecordValueFiltered result) {
                    // After the server stores the value, the selected item is refreshed rather
                    // than the field's own record, and a failure at either step is passed to the
                    // caller.
                    recordSetControl.refreshRecord(recordSetControl.getSelectedItem(),
                            new ClientAsyncCallback<RecordSetWrapper>() {
                                @Override
                                protected void failure(Throwable caught) {
                                    callbackWrapper.onFailure(caught);
                                }

                                @Override
                                protected void success(RecordSetWrapper result) {
                                    // The record set is expanded using its own attributes before
                                    // its records are read.
                                    RecordUtils.expandRecordSet(result.getRecordSet(), result.getRecordSet().getAttributes());
                                    // Only the first record of the refreshed set is used, so the
                                    // set must hold at least one record.
                                    Record r = result.getRecordSet().getRecords()[0];
                                    // The result carries the parameter's id and that record's new
                                    // text for the same field name, so the picker shows the value
                                    // the server stored.
                                    RecordValueFiltered rvf = new RecordValueFiltered();
                                    rvf.setId(fp.getMetadata().getId());
                                    rvf.setText(r.getText(fp.getMetadata().getFieldName()));
                                    callbackWrapper.onSuccess(rvf);
                                }
                            });
                }
            });
        }
    }

    /**
     * Messages for this view; the default texts are Russian for "No data found" and "Loading...".
     */
    public interface I18n extends Messages {
        I18n MESSAGES = GWT.create(I18n.class);

        @DefaultMessage("Данные не найдены")
        String emptyText();

        @DefaultMessage("Загрузка...")
        String loadMaskMessage();
    }
}
