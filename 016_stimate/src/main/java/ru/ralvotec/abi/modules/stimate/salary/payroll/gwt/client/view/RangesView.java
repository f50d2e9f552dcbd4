/*
 * Shows salary calculation ranges as an editable tree grid and sends the server commands that
 * create, delete, activate, refresh, clear and close them. The constructor loads the table layout
 * and field metadata, puts three fixed columns in front and then builds the record-set control.
 * That control's overridden create, save and delete methods send range commands through the inner
 * request builder. A row's kind depends on which of the Number, Day, Month and Year distinct
 * attributes it carries, and that kind decides its editors, its editable cells and the create
 * hints. createSelectableView may run before or after the metadata arrives, and the sectionName it
 * sets travels as the payrollViewId context on later requests.
 */
package ru.ralvotec.abi.modules.stimate.salary.payroll.gwt.client.view;

import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.google.gwt.query.client.GQuery;
import com.google.gwt.query.client.plugins.deferred.PromiseRPC;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.core.client.dom.XElement;
import com.sencha.gxt.core.client.util.DateWrapper;
import com.sencha.gxt.core.client.util.Util;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.menu.CheckMenuItem;
import com.sencha.gxt.widget.core.client.menu.SeparatorMenuItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.common.gwt.client.resources.CommonResources;
import ru.ralvotec.abi.common.gwt.client.ui.actions.ActionsBuilder;
import ru.ralvotec.abi.common.gwt.client.ui.actions.ActionsList;
import ru.ralvotec.abi.common.gwt.client.util.Mask;
import ru.ralvotec.abi.common.gwt.client.widgets.AbiMenu;
import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.gateway.common.model.RpcCommand;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.StimateAsyncResponse;
import ru.ralvotec.abi.gateway.core.model.StimateFieldMetadata;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;
import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.EditStyle;
import ru.ralvotec.abi.gateway.refbook.model.GridMetadata;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.salary.model.SalaryRangeTableMetadata;
import ru.ralvotec.abi.gateway.shared.StimateFieldMetadataBuilder;
import ru.ralvotec.abi.modules.defaults.gwt.client.resources.DefaultResources;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.ClientAsyncCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateAsyncResponseCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.StimateCommonRpc;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.RecordSetGridColumnConfigsFactory;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.StimateIconsHelper;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.SelectableView;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.fields.RecordSetField;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.fields.RecordSetFieldCell;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.RecordSetGrid;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.GridRecordSetView2;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetContext;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetControl;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RpcRequestBuilder;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.views.SelectableViewGridCard;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.widgets.RefBookSelectDialog;
import ru.ralvotec.abi.modules.stimate.salary.payroll.gwt.client.widgets.PeriodEndClosingDialog;
import ru.ralvotec.abi.modules.stimate.salary.personaldata.gwt.client.rpc.SalaryRpc;
import ru.ralvotec.common.shared.util.EnumUtils;
import ru.ralvotec.common.shared.util.Lists;

public class RangesView extends CompositeLayout implements SelectableView.IsSelectableView {

    /**
     * Sends a prepared SetCloseDate request and reports when it ends; the field below implements
     * it for saveRecord and is also passed to PeriodEndClosingDialog.
     */
    public interface SetDateAsyncCaller {
        void callAsyncSetDate(RpcRequest setRequest, AsyncCallback<Void> callback);
    }

    /**
     * Builds the range commands; each one names its row by the record's CalcRange id in the Range
     * parameter.
     */
    private final class RangeViewRpcRequestBuilder extends RpcRequestBuilder {
        private RangeViewRpcRequestBuilder(String module, String token) {
            super(module, token);
        }

        public RpcRequest createActivateRangeRequest(Record r) {
            return createRequest(module, "ActivateRange").addParameter("Range", r.getId(CALC_RANGE_FIELDNAME));
        }

        public RpcRequest createClearRangeRequest(Record r) {
            return createRequest(module, "ClearRange").addParameter("Range", r.getId(CALC_RANGE_FIELDNAME));
        }

        @Override
        public RpcRequest createCreateRecordRequest(boolean child, Record siblingRecord) {
            // Range is the selected row's range id, or null when nothing is selected; Child is 1
            // for a row under it and 0 for a row beside it, e.g. a selected Month row with
            // child=true is what updateActions labels a new day.
            return createRequest(module, "CreateRange")
                    .addParameter("Range", siblingRecord != null ? siblingRecord.getId(CALC_RANGE_FIELDNAME) : null)
                    .addParameter("Child", child ? 1 : 0);
        }

        @Override
        public RpcRequest[] createDeleteRequest(List<Record> records) {
            // Builds one DeleteRange request per record, in list order; an empty list gives an
            // empty array.
            List<RpcRequest> requests = new ArrayList<>();
            for (Record r : records) {
                requests.add(createRequest(module, "DeleteRange").addParameter("Range", r.getId(CALC_RANGE_FIELDNAME)));
            }
            return requests.toArray(new RpcRequest[0]);
        }

        public RpcRequest createRefreshRangeRequest(Record r) {
            return createRequest(module, "RefreshRange").addParameter("Range", r.getId(CALC_RANGE_FIELDNAME));
        }

        public RpcRequest createSetDateRequest(Record r) {
            // The date is taken from the record's display text, so the record must already hold
            // the edited date; saveRecord applies the change before calling this.
            return createRequest(module, "SetCloseDate").addParameter("Date", r.getText(ACCEPT_DATE_FIELDNAME)).addParameter("Range", r.getId(CALC_RANGE_FIELDNAME));
        }

        @Override
        protected RpcRequest addCommonParameters(RpcRequest request) {
            // Requests passing through here carry the same SectionID and ObjType as the
            // constructor's metadata requests. They also carry the payrollViewId context, read
            // from sectionName at call time, so it is null until createSelectableView has run.
            return super.addCommonParameters(request)
                    .addParameter("SectionID", sectionId)
                    .addParameter("ObjType", 2798)
                    .addAsyncCallContextParam("payrollViewId", sectionName);
        }
    }

    /**
     * Month names in order from January to December, offered as combo-box values on Month rows;
     * the ids are left null.
     */
    private static final RecordValue[] MONTHS = new RecordValue[]{
            new RecordValue(null, "январь"),
            new RecordValue(null, "февраль"),
            new RecordValue(null, "март"),
            new RecordValue(null, "апрель"),
            new RecordValue(null, "май"),
            new RecordValue(null, "июнь"),
            new RecordValue(null, "июль"),
            new RecordValue(null, "август"),
            new RecordValue(null, "сентябрь"),
            new RecordValue(null, "октябрь"),
            new RecordValue(null, "ноябрь"),
            new RecordValue(null, "декабрь")
    };
    private static final String ACCEPT_DATE_FIELDNAME = "AcceptDate";
    private static final String CALC_RANGE_FIELDNAME = "CalcRange";
    private static final String SALARY_MODULE = "salary";
    private static final String ACTION_ACTIVATE = "activate";
    private static final String ACTION_REFRESH = "refresh";
    private static final String ACTION_CLEAR = "clear";
    private static final String CREATE_TEXT_PERIOD = "Новый расчетный период";
    private static final String CREATE_TEXT_DAY = "Новый день расчета";
    private static final String CREATE_TEXT_MONTH = "Новый расчетный месяц";
    private static final String CREATE_TEXT_YEAR = "Новый расчетный год";
    /**
     * Three columns placed before the server's columns: the range name, which is also the tree
     * column, a read-only owner and the closing date. The edit cell checker later narrows which of
     * these cells can actually be edited.
     */
    private static final ColumnMetadata[] DEFAULT_METADATA = new ColumnMetadata[]{
            new StimateFieldMetadataBuilder().
                    id(CALC_RANGE_FIELDNAME).
                    fieldName(CALC_RANGE_FIELDNAME).
                    header("Период расчета").
                    width(150).
                    editable(true).
                    paramOptions().
                    dataType(2150).
                    asColumnMetadata(),
            new StimateFieldMetadataBuilder().
                    id("Owner").
                    fieldName("Owner").
                    header("Пользователь").
                    width(120).
                    editable(false).
                    paramOptions().
                    dataType(-1).
                    asColumnMetadata(),
            new StimateFieldMetadataBuilder().
                    id(ACCEPT_DATE_FIELDNAME).
                    fieldName(ACCEPT_DATE_FIELDNAME).
                    header("Дата закрытия").
                    width(100).
                    editable(true).
                    paramOptions().
                    dataType(2400).
                    asColumnMetadata()
    };

    private VerticalLayoutContainer container = new VerticalLayoutContainer();
    /**
     * Created from the metadata in createRecordSetControl; stays null until the metadata request
     * succeeds.
     */
    private RecordSetContext<SalaryRangeTableMetadata> recordSetContext;
    private RangeViewRpcRequestBuilder requestBuilder;
    private RecordSetControl recordSetControl;
    private GridRecordSetView2 gridView;
    private CheckMenuItem readOnlyMenuItem;
    private SelectableViewGridCard selectableView;
    /**
     * sectionId comes from the constructor. sectionName and selectAfterAttach come from
     * createSelectableView, and selectAfterAttach is set only when that method runs before the
     * grid exists.
     */
    private String sectionId, selectAfterAttach, sectionName;
    /**
     * Adds the payrollViewId context to the request it is given, then sends it. A failure runs the
     * base failure handling before the caller's onFailure, and success reports null because the
     * command returns no value.
     */
    private final SetDateAsyncCaller setDateAsyncCaller = (requestParam, callback) -> {
        StimateCommonRpc.Async.sendCommandAsync(requestParam.addAsyncCallContextParam("payrollViewId", sectionName), new StimateAsyncResponseCallback<Void>() {
            @Override
            protected void failure(Throwable caught) {
                super.failure(caught);
                callback.onFailure(caught);
            }

            @Override
            protected void success(StimateAsyncResponse<Void> result) {
                callback.onSuccess(null);
            }
        });
    };

    public RangesView(String sectionId) {
        this.sectionId = sectionId;
        initWidget(container);
        // The grid is built only in the success branch below, so if the request fails the
        // container stays empty.
        Mask.mask(this, "Загрузка...");
        // Sends two requests, one for the table layout and one for the HandleTable field list, and
        // receives a single SalaryRangeTableMetadata for both.
        SalaryRpc.Async.getSalaryRangeMetadata(
                new RpcRequest(SALARY_MODULE, "GetTableLayout")
                        .addParameter("SectionID", sectionId).addParameter("ObjType", 2798),
                new RpcRequest(SALARY_MODULE, "HandleTable")
                        .addParameter("SectionID", sectionId)
                        .addParameter("ObjType", 2798)
                        .setCommand(new RpcCommand("GetFields")),
                new ClientAsyncCallback<SalaryRangeTableMetadata>(this) {
                    @Override
                    protected void success(SalaryRangeTableMetadata result) {
                        super.success(result);
                        GridMetadata gm = result.getGrid();
                        ColumnMetadata[] lcms = gm.getColumns();
                        // Server columns follow the fixed ones, e.g. four server columns give
                        // seven in all, with server column i at index 3 + i.
                        ColumnMetadata[] prepcm = new ColumnMetadata[lcms.length + 3];
                        prepcm[0] = DEFAULT_METADATA[0];
                        prepcm[1] = DEFAULT_METADATA[1];
                        prepcm[2] = DEFAULT_METADATA[2];

                        for (int i = 0; i < lcms.length; i++) {
                            prepcm[3 + i] = lcms[i];
                        }
                        gm.setColumns(prepcm);
                        // Tree mode nests ranges under the CalcRange column; both settings go onto
                        // the metadata before the control is built from it.
                        gm.setTree(true);
                        gm.setTreeColumn("CalcRange");
                        createRecordSetControl(result);
                    }
                }
        );
    }

    @Override
    public SelectableView createSelectableView(StimateIntermediateResponseParameter dialogMetadata) {
        dialogMetadata.asString("ObjRef");
        dialogMetadata.asString("Source");
        // ID names the range to preselect; payrollViewId becomes the context sent with later
        // requests.
        String id = dialogMetadata.asString("ID");
        sectionName = dialogMetadata.asString("payrollViewId");
        // The card's widget is this whole view, and its selection turns each selected row into a
        // value made of its CalcRange id and text.
        selectableView = new SelectableViewGridCard() {
            @Override
            public Widget asWidget() {
                return RangesView.this;
            }

            @Override
            public RefBookSelectDialog.SelectionResult getSelection() {
                Function<Record, RecordValue> converter = record -> {
                    return new RecordValue(record.getId(CALC_RANGE_FIELDNAME), record.getText(CALC_RANGE_FIELDNAME));
                };
                return new RefBookSelectDialog.SelectionResult(
                        converter.apply(recordSetControl.getSelectedItem()),
                        Lists.map(recordSetControl.getSelectedItems(), converter).toArray(new RecordValue[0])
                );
            }
        };
        // The metadata may still be loading. In that case the id waits in selectAfterAttach, and
        // createRecordSetControl applies it and wires the selection once the control exists.
        if (recordSetControl != null) {
            recordSetControl.selectById(id);
            selectableView.setMainHasSupportSelection(recordSetControl);
        } else {
            selectAfterAttach = id;
        }
        return selectableView;
    }

    private ActionsList createActions() {
        // Each method reference binds to the current recordSetControl when this runs. The field
        // must therefore already hold the overridden control built in createRecordSetControl, or
        // creating the references throws.
        return ActionsBuilder.create()
                .action("save", recordSetControl::saveRecord)
                .hint("Сохранить")
                .icon(DefaultResources.INSTANCE.iconSave())
                .hotkey("Ctrl+S")


                .action("delete", recordSetControl::deleteRecords)
                .hint("Удалить")
                .icon(DefaultResources.INSTANCE.remove())
                .hotkey("Ctrl+Del")


                .action("create", recordSetControl::createRecord)
                .hint("Новый расчётный период")
                .icon(CommonResources.$.actionCreate())
                .hotkey("Insert")

                .action("createChild", recordSetControl::createChildRecord)
                .hint("Новый расчётный период")

                .action("rejectChanges", recordSetControl::rejectChanges)
                .hint("Отменить изменения")
                .icon(DefaultResources.INSTANCE.iconCancel())

                .action(ACTION_ACTIVATE, () -> {
                    // On success, the returned Range becomes the table's active range, which the
                    // icon provider marks with icon 9; the grid reloads whether or not the call
                    // succeeded.
                    Mask.mask(asWidget(), null);
                    StimateCommonRpc.Async.sendCommandReturnStringFromAttributeAsync("Range", requestBuilder.createActivateRangeRequest(recordSetControl.getSelectedItem()), new StimateAsyncResponseCallback<String>(asWidget()) {
                        @Override
                        protected void onAny(StimateAsyncResponse<String> result, Throwable caught) {
                            if (caught == null) {
                                recordSetContext.getTableMetadata().setRange(result.getResult());
                            }
                            recordSetControl.refresh(null);
                        }
                    });
                })
                .hint("Активировать расчёт")
                .icon(StimateIconsHelper.getImageResource(StimateIconsHelper.extractIcon("9")))


                .action(ACTION_REFRESH, () -> {
                    Mask.mask(asWidget(), null);
                    // On success, the refresh is given the returned ID; on failure, the grid
                    // reloads without one.
                    StimateCommonRpc.Async.sendCommandReturnStringFromAttributeAsync("ID", requestBuilder.createRefreshRangeRequest(recordSetControl.getSelectedItem()), new StimateAsyncResponseCallback<String>(asWidget()) {
                        @Override
                        protected void onAny(StimateAsyncResponse<String> result, Throwable caught) {
                            recordSetControl.refresh(caught == null ? new String[]{result.getResult()} : null);
                        }
                    });
                })
                .hint("Обновить расчёт")

                .action(ACTION_CLEAR, () -> StimateCommonRpc.Async.sendCommandAsync(requestBuilder.createClearRangeRequest(recordSetControl.getSelectedItem()), new StimateAsyncResponseCallback<Void>(asWidget()) {
                    @Override
                    protected void onAny(StimateAsyncResponse<Void> result, Throwable caught) {
                        recordSetControl.refresh(null);
                    }
                }))
                .hint("Удалить расчёт")
                .icon(StimateIconsHelper.getImageResource(StimateIconsHelper.extractIcon("88")))



                .buildActionsList();
    }


    /**
     * Fills the context menu with the three calculation actions, then the editing actions, then a
     * read-only toggle. readOnlyMenuItem is assigned here and updateActions reads it, so this must
     * run before actions are updated.
     */
    private AbiMenu createMenu(ActionsList actions) {
        AbiMenu menu = new AbiMenu();
        actions.get(ACTION_ACTIVATE).addTo(menu);
        actions.get(ACTION_REFRESH).addTo(menu);
        actions.get(ACTION_CLEAR).addTo(menu);
        menu.add(new SeparatorMenuItem());
        actions.get("create").addTo(menu);
        actions.get("createChild").addTo(menu);
        actions.get("delete").addTo(menu);
        actions.get("save").addTo(menu);
        actions.get("rejectChanges").addTo(menu);
        menu.add(new SeparatorMenuItem());
        menu.add(readOnlyMenuItem = new CheckMenuItem("Режим просмотра"));
        // A checked box means read-only, so clearing it turns editing back on.
        readOnlyMenuItem.addSelectionHandler(e -> recordSetControl.setEditable(!readOnlyMenuItem.isChecked()));
        return menu;
    }

    private void createRecordSetControl(SalaryRangeTableMetadata tableMetadata) {
        // Builds the context, control, menu and grid from the loaded metadata. The order of steps
        // matters: the actions and the menu need the control, and the grid needs both the context
        // and the control.
        recordSetContext = new RecordSetContext<>(tableMetadata);
        recordSetContext.setEditable(true);
        recordSetContext.setAddIdToSaveRequest(true);
        recordSetContext.setAutoSave(true);
        // A row whose range id equals the table's active range gets icon 9, the same icon the
        // activate action uses.
        recordSetContext.setExternalIconProvider(record -> {
            List<String> result = new ArrayList<>();
            if (java.util.Objects.equals(recordSetContext.getTableMetadata().getRange(),
                    record.getId(CALC_RANGE_FIELDNAME))) {
                result.add("9");
            }
            return result.toArray(new String[0]);
        });
        recordSetContext.setEditCellChecker((record, metadata) -> {
            if (java.util.Objects.equals(metadata.getFieldName(), CALC_RANGE_FIELDNAME)) {
                // Returns here directly, so while a row has no closing date, the default checker
                // is not consulted for its range name; once the date is set, the name is locked.
                return Strings.isNullOrEmpty(record.getText(ACCEPT_DATE_FIELDNAME));
            }
            if (java.util.Objects.equals(metadata.getFieldName(), ACCEPT_DATE_FIELDNAME)) {
                HashMap<String, String> distinctAttributes = record.getDistinctAttributes();
                // a year row has no closing date of its own
                if (!distinctAttributes.containsKey("Number") && !distinctAttributes.containsKey("Day")
                        && !distinctAttributes.containsKey("Month") && distinctAttributes.containsKey("Year")) {
                    return false;
                }
            }
            // Every other case, including closing dates on rows that are not year rows, goes to
            // the default checker.
            return RecordSetGrid.DEFAULT_EDIT_CELL_CHECKER.isEditable(record, metadata);
        });
        // The builder is kept in a field because the actions and the overrides below also build
        // their range commands from it.
        requestBuilder = new RangeViewRpcRequestBuilder(SALARY_MODULE, "HandleTable");
        // Creation, saving and deletion are replaced with range commands; createActions later
        // binds to this control.
        recordSetControl = new RecordSetControl(requestBuilder, recordSetContext) {
            @Override
            public void createChildRecord() {
                // Sends Child=1 with the selected row. On success the grid reloads and is given
                // the new row's ID; on failure nothing is refreshed.
                StimateCommonRpc.Async.sendCommandReturnStringFromAttributeAsync("ID", requestBuilder.createCreateRecordRequest(true, recordSetControl.getSelectedItem()), new StimateAsyncResponseCallback<String>(RangesView.this.asWidget()) {
                    @Override
                    protected void onAny(StimateAsyncResponse<String> result, Throwable caught) {
                        if (caught == null) {
                            recordSetControl.refresh(new String[]{result.getResult()});
                        }
                    }
                });
            }

            @Override
            public void createRecord() {
                // Works like createChildRecord but sends Child=0, so the new row sits beside the
                // selected one.
                StimateCommonRpc.Async.sendCommandReturnStringFromAttributeAsync("ID", requestBuilder.createCreateRecordRequest(false, recordSetControl.getSelectedItem()), new StimateAsyncResponseCallback<String>(RangesView.this.asWidget()) {
                    @Override
                    protected void onAny(StimateAsyncResponse<String> result, Throwable caught) {
                        if (caught == null) {
                            recordSetControl.refresh(new String[]{result.getResult()});
                        }
                    }
                });
            }

            @Override
            public void saveRecord() {
                Record modifiedRecord = recordSetContext.getModifiedRecord();
                // The range name is checked first, so when both name and date changed, only the
                // name path runs, through the base save.
                if (recordSetContext.getChanges().containsKey(CALC_RANGE_FIELDNAME)) {
                    // Giving the chosen value the row's own range id keeps the save aimed at this
                    // row, e.g. choosing March on a Month row saves March under that row's id.
                    RecordValue value = recordSetContext.getChanges().get(CALC_RANGE_FIELDNAME).getValue();
                    if (value == null) {
                        value = new RecordValue();
                    }
                    value.setId(modifiedRecord.getId(CALC_RANGE_FIELDNAME));
                } else if (recordSetContext.getChanges().containsKey(ACCEPT_DATE_FIELDNAME)) {
                    // The date change is applied to the record first because createSetDateRequest
                    // reads the date text from the record. SetCloseDate then takes the place of
                    // the normal save, and the grid reloads after success or failure.
                    recordSetContext.getChanges().get(ACCEPT_DATE_FIELDNAME).modify(modifiedRecord);
                    setDateAsyncCaller.callAsyncSetDate(requestBuilder.createSetDateRequest(modifiedRecord), new BaseAsyncCallback<Void>() {
                        @Override
                        protected void onAny(Void result, Throwable caught) {
                            recordSetControl.refresh(null);
                        }
                    });
                    // Skips super.saveRecord, so a date change never goes through the generic save
                    // request.
                    return;
                }
                super.saveRecord();
            }

            @Override
            protected void deleteRecordsInternal(List<Record> records) {
                // Sends the deletions in parallel with one promise each; a promise resolves with
                // the returned ID or fails with the error.
                List<PromiseRPC<String>> promiseRPCs = new ArrayList<>();
                for (RpcRequest request : requestBuilder.createDeleteRequest(records)) {
                    final PromiseRPC<String> promiseRPC = new PromiseRPC<>();
                    promiseRPCs.add(promiseRPC);
                    StimateCommonRpc.Async.sendCommandReturnStringFromAttributeAsync("ID", request, new StimateAsyncResponseCallback<String>(true) {
                        @Override
                        protected void onAny(StimateAsyncResponse<String> result, Throwable caught) {
                            if (caught == null) {
                                promiseRPC.onSuccess(result.getResult());
                            } else {
                                promiseRPC.onFailure(caught);
                            }
                        }
                    });
                }
                // the mask deleteRecords put on is taken off, as the base deleteRecordsInternal does
                GQuery.when(promiseRPCs.toArray()).done(
                        new com.google.gwt.query.client.Function() {
                            public void f() {
                                // Both outcomes unmask and reload, so a failed deletion still ends
                                // with a reloaded grid.
                                recordSetControl.getView().unmask();
                                recordSetControl.refresh(null);
                            }
                        }
                ).fail(
                        new com.google.gwt.query.client.Function() {
                            public void f() {
                                recordSetControl.getView().unmask();
                                recordSetControl.refresh(null);
                            }
                        }
                );
            }


        };
        // The actions need the control built above; the updater is registered next, and the menu
        // is built from the actions list just stored.
        recordSetContext.setActions(createActions());
        recordSetContext.setActionsUpdater(this::updateActions);
        recordSetContext.setMenu(createMenu(recordSetContext.getActions()));
        // The date and range columns get custom fields; every other column uses the factory
        // default.
        RecordSetGridColumnConfigsFactory columnConfigsFactory = new RecordSetGridColumnConfigsFactory() {
            @Override
            public RecordSetField createField(ColumnMetadata columnMetadata) {
                final RecordSetField rsf;
                if (java.util.Objects.equals(columnMetadata.getFieldName(), ACCEPT_DATE_FIELDNAME)) {
                    // The date picker starts from a date built from the row's Year, Month and Day
                    // attributes rather than from the cell text.
                    rsf = new RecordSetField(new RecordSetFieldCell(columnMetadata) {
                        @Override
                        protected Date prepareValueForDatePicker(XElement parent, RecordValue value, boolean isTime) {
                            return getDateFromRecord(getRecord(),false);
                        }
                    }, columnMetadata) {
                        @Override
                        public void show() {
                            // The row's EditStyle attribute sets the editor style, or 0 when it is
                            // missing. The column metadata is shared by all rows, so the style is
                            // reset each time a row's editor opens, and the cell is then rebuilt
                            // and redrawn to use it.
                            columnMetadata.getEditor().setEditStyle(Util.parseInt(getCell().getRecord().getDistinctAttributes().get("EditStyle"), 0));
                            getCell().rebuild();
                            redraw(true);
                            super.show();
                        }

                        @Override
                        protected void checkInputMask(StimateFieldMetadata metadata) {}
                    };
                    // The suppliers are read only when the dialog asks for them, so they reflect
                    // whichever row the cell holds at that moment. The date ignores the day, so a
                    // day row in March gives the same date as its March month row.
                    PeriodEndClosingDialog pecd = new PeriodEndClosingDialog(() -> String.valueOf(2798), () -> rsf.getCell().getRecord().getId(CALC_RANGE_FIELDNAME), () -> getDateFromRecord(rsf.getCell().getRecord(), true), setDateAsyncCaller);
                    // Hiding the dialog reloads the grid so the grid shows the dialog's outcome.
                    pecd.addDialogHideHandler(e -> recordSetControl.refresh(null));
                    rsf.getCell().setCustomDialog(pecd);
                }  else if (java.util.Objects.equals(columnMetadata.getFieldName(), CALC_RANGE_FIELDNAME)) {
                    rsf = new RecordSetField(columnMetadata) {
                        @Override
                        public void show() {
                            Record r = getCell().getRecord();
                            // determine the row kind (month or year) and apply the matching edit style
                            EditStyle es = null;
                            HashMap<String, String> distinctAttributes = r.getDistinctAttributes();
                            // Number and Day rows fall through with no style; Month rows get a
                            // combo box of month names, and Year rows a spinner.
                            if (!distinctAttributes.containsKey("Number") && !distinctAttributes.containsKey("Day")) {
                                if (distinctAttributes.containsKey("Month")) {
                                    es = EditStyle.comboBox;
                                    // copies: saveRecord sets the row's range id on the month chosen
                                    columnMetadata.setValues(Arrays.stream(MONTHS).map(m -> new RecordValue(null, m.getText())).toArray(RecordValue[]::new));
                                } else if (distinctAttributes.containsKey("Year")) {
                                    es = EditStyle.spinner;
                                }
                            }
                            // The style is stored as a bit vector holding the one chosen style, or
                            // 0 when no kind matched. It is reset on every show because all rows
                            // share this metadata.
                            columnMetadata.getEditor().setEditStyle(es == null ? 0 : (int) EnumUtils.generateBitVector(EditStyle.class, es));
                            getCell().rebuild();
                            redraw(true);
                            super.show();
                        }
                    };
                } else {
                    rsf = super.createField(columnMetadata);
                }
                return rsf;
            }
        };
        // The grid reads from the control's loader and allows only one selected row at a time.
        gridView = new GridRecordSetView2(recordSetControl.getStimateLoader(), recordSetContext, columnConfigsFactory);
        gridView.setBorders(true);
        gridView.setSingleSelectionMode();
        recordSetControl.setView(gridView);

        // Applies what createSelectableView left behind when it ran before the grid existed.
        if (selectableView != null) {
            selectableView.setMainHasSupportSelection(recordSetControl);
        }
        if (selectAfterAttach != null) {
            recordSetControl.selectById(selectAfterAttach);
        }
        // The grid fills the container in both directions.
        container.add(gridView, new VerticalLayoutContainer.VerticalLayoutData(1, 1));
        container.forceLayout();
    }

    /**
     * Builds a date from the row's attributes, with Year falling back to 0 when it is missing.
     * DateWrapper takes a zero-based month, so a Day row subtracts one, e.g. Month 3 and Day 15
     * give the 15th of March. Otherwise the stored month is passed unchanged with day 0, which
     * rolls back to the last day of that month, e.g. Month 3 gives the last day of March.
     */
    private Date getDateFromRecord(Record r, boolean ignoreDay) {
        HashMap<String, String> dAttr = r.getDistinctAttributes();
        int year = Util.parseInt(dAttr.get("Year"), 0);
        int month = 0, day = 0;

        if (!ignoreDay && dAttr.containsKey("Day")) {
            month = Util.parseInt(dAttr.get("Month"), 1) - 1;
            day = Util.parseInt(dAttr.get("Day"), 0);
        } else if (dAttr.containsKey("Month")) {
            month = Util.parseInt(dAttr.get("Month"), 1);
        }
        return new DateWrapper(year, month, day).asDate();
    }

    /**
     * Recomputes the create hints and the enabled states from the selected row; readOnlyMenuItem
     * must already exist.
     */
    private void updateActions(ActionsList actions) {
        Record active = recordSetControl.getSelectedItem();
        boolean notNull = active != null, isPeriod = false;

        String createText = CREATE_TEXT_PERIOD, createChildText = CREATE_TEXT_PERIOD;
        if (notNull) {
            // Number marks a period row. Day is tested before Month and Year because a Day row
            // also carries them, as getDateFromRecord shows. For example, a Month row offers a new
            // month beside it and a new day under it, and a Number row keeps the period texts.
            if (!(isPeriod = active.getDistinctAttributes().containsKey("Number"))) {
                if (active.getDistinctAttributes().containsKey("Day")) {
                    createText = CREATE_TEXT_DAY;
                    createChildText = CREATE_TEXT_PERIOD;
                } else if (active.getDistinctAttributes().containsKey("Month")) {
                    createText = CREATE_TEXT_MONTH;
                    createChildText = CREATE_TEXT_DAY;
                } else if (active.getDistinctAttributes().containsKey("Year")) {
                    createText = CREATE_TEXT_YEAR;
                    createChildText = CREATE_TEXT_MONTH;
                }
            }
        }
        actions.get("create").setHint(createText);
        actions.get("createChild").setHint(createChildText);
        // Keeps the toggle in step with the control's editable state.
        readOnlyMenuItem.setChecked(!recordSetControl.isEditable());
        // Create and delete wait until pending edits are saved or rejected, and no child can be
        // created under a Number row. Save and reject need both an edit and a selected row.
        if (recordSetContext.isEditable()) {
            boolean modified = recordSetControl.hasModifiedOrNewRecord();
            boolean canDelete = recordSetControl.canDeleteRecords(recordSetControl.getSelectedItems());
            boolean canCreate = recordSetContext.isCanCreateRecords();

            actions.get("create").setEnabled(!modified && canCreate);
            actions.get("createChild").setEnabled(!modified && canCreate && !isPeriod);
            actions.get("delete").setEnabled(!modified && canDelete);
            actions.get("save").setEnabled(modified && notNull);
            actions.get("rejectChanges").setEnabled(modified && notNull);
        } else {
            // In read-only mode every action in the list is disabled.
            actions.disable();
        }
    }
}
