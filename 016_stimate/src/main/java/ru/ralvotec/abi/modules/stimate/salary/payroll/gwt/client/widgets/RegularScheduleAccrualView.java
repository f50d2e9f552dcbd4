/*
 * Shows the accrual items of a payroll schedule as an editable grid, with a property panel for the
 * selected row on the east side. Loading goes from the grid's RpcProxy.get to a GetRendBaseSums
 * call. handleAccrual then caches the items by id and the modes by tag, and prepairRecordSet turns
 * the items into grid rows. Edits made in the grid or the panel change the cached AccrualItem and
 * are sent as request batches through reloadDataInternal, which rebuilds the rows and restores the
 * selection. Selecting a row stores it in the PayrollContext and rebuilds the panel from
 * prepairParamMetadata, so the caches must be filled before rows are drawn or edited.
 */
package ru.ralvotec.abi.modules.stimate.salary.payroll.gwt.client.widgets;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.sencha.gxt.core.client.util.Margins;
import com.sencha.gxt.core.client.util.Util;
import com.sencha.gxt.data.shared.Store;
import com.sencha.gxt.data.shared.event.StoreClearEvent;
import com.sencha.gxt.widget.core.client.container.BorderLayoutContainer;
import com.sencha.gxt.widget.core.client.container.MarginData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.common.gwt.client.util.Mask;
import ru.ralvotec.abi.common.gwt.client.widgets.container.AbiBorderLayoutContainer;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.BaseTableMetadata;
import ru.ralvotec.abi.gateway.core.model.ParamMetadata;
import ru.ralvotec.abi.gateway.core.model.StimateAsyncResponse;
import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.EditStyle;
import ru.ralvotec.abi.gateway.refbook.model.GridMetadata;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordSet;
import ru.ralvotec.abi.gateway.refbook.model.RecordSetConfig;
import ru.ralvotec.abi.gateway.refbook.model.RecordSetPageInfo;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.refbook.model.RecordValueFiltered;
import ru.ralvotec.abi.gateway.refbook.model.RefBookDetailMetadata;
import ru.ralvotec.abi.gateway.salary.model.Accrual;
import ru.ralvotec.abi.gateway.salary.model.AccrualItem;
import ru.ralvotec.abi.gateway.salary.model.AccrualLink;
import ru.ralvotec.abi.gateway.salary.model.AccrualMode;
import ru.ralvotec.abi.gateway.shared.StimateFieldMetadataBuilder;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.ClientAsyncCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.data.StimateFieldProperty;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.RecordSetRpc;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.StimateCommonRpc;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.ColumnConfigsFactory;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.ColumnMetadataUtils;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.PropertyGridHelper;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.RecordSetGridColumnConfigsFactory;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.fields.PropertyFieldCell;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.fields.RecordSetField;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.BaseStimatePropertiesGrid;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.RecordSetGrid;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.SimpleStimatePropertiesGrid;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.cells.RecordCellDecorator;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.widgets.RecordValuesRpcProxy;
import ru.ralvotec.abi.modules.stimate.salary.payroll.gwt.client.rpc.PayrollContext;
import ru.ralvotec.abi.modules.stimate.salary.personaldata.gwt.client.rpc.SalaryRpc;
import ru.ralvotec.abi.ui.gwt.theme.abi.client.common.AbiCommonResources;

/**
 * Просмотр начислений для расписания
 *
 */
public class RegularScheduleAccrualView extends AbiBorderLayoutContainer {

    /**
     * Data source for the grid; get sends the current context parameters to the salary service and
     * turns the reply into a RecordSet.
     */
    private class RpcProxy implements RecordSetRpc {

        public RpcProxy() {
        }

        @Override
        public void delete(String[] ids, AsyncCallback<RecordSet> callback) {

        }

        @Override
        public void get(RecordSetPageInfo pageInfo, RecordSetConfig config, AsyncCallback<RecordSet> callback) {
            // pageInfo and config are not used: one GetRendBaseSums request, carrying the
            // rendering id, year, month and the active-only flag, returns every item at once.
            SalaryRpc.Async.getAccrualData(new RpcRequest[]{addParameters(new RpcRequest("amounts", "GetRendBaseSums"))}, new BaseAsyncCallback<Accrual>() {

                @Override
                public void success(Accrual result) {
                    // Fills accrualItems and modes before the rows reach the grid, because the
                    // cell decorator and the edit handlers look items up by record id as soon as
                    // rows exist.
                    handleAccrual(result);
                    callback.onSuccess(prepairRecordSet(result.getItems()));
                }
            });
        }

        @Override
        public void getByIds(String[] ids, AsyncCallback<RecordSet> callback) {

        }

        @Override
        public void handleToolButton(String documentId, String[] multiDocumentsId, String buttonId, AsyncCallback<StimateAsyncResponse<Void>> callback) {

        }

        @Override
        public void update(RecordSet recordSet, String id, AsyncCallback<RecordSet> callback) {

        }
    };
    /**
     * Panel rows addressed by position: prepairParamMetadata always takes 0 to 5, takes one of 6
     * to 8 chosen by Source, then takes 9. These objects are static and get their values
     * overwritten on each panel build, so every view instance shares them.
     */
    private final static ParamMetadata[] paramMetadatas = new ParamMetadata[10];
    private final static RefBookDetailMetadata tableMetadata = new RefBookDetailMetadata();
    /**
     * Attribute order matches the eight RecordValue slots that prepairRecordSet fills, from index
     * 0 (ID) to index 7 (Amount).
     */
    private final static String[] attr = {"ID", "PayType", "FirstDate", "Value", "LastDate", "Document", "Mod", "Amount"};
    static {
        paramMetadatas[0] = new StimateFieldMetadataBuilder()
                .header("Рабочее время").id("0").fieldName("Time").deep(0)
                .editable(true).editStyle(EditStyle.button, EditStyle.comboBox).dataType(2721).module("tables").asParamMetadata();
        paramMetadatas[1] = new StimateFieldMetadataBuilder()
                .header("Вид учёта").id("1").fieldName("Type").deep(1)
                .editable(true).editStyle(EditStyle.comboBox).dataType(15).values(new RecordValue("0", "Дни"), new RecordValue("1", "Часы")).asParamMetadata();
        paramMetadatas[2] = new StimateFieldMetadataBuilder()
                .header("График нормы").id("2").fieldName("Mode").deep(1)
                .editable(true).editStyle(EditStyle.comboBox).module("schedule").dataType(2004).asParamMetadata();
        paramMetadatas[3] = new StimateFieldMetadataBuilder()
                .header("Значение нормы").id("3").fieldName("Norm").deep(1)
                .editable(true).asParamMetadata();
        // Values are ordered -1, 0, 1 so that prepairParamMetadata finds the text at index month +
        // 1; for example, month 0 gives index 1.
        paramMetadatas[4] = new StimateFieldMetadataBuilder()
                .header("Месяц учёта").id("4").fieldName("Month").editStyle(EditStyle.inputNotAllowed, EditStyle.comboBox)
                .deep(1).editable(true).values(new RecordValue("-1", "Предыдущий"), new RecordValue("0", "Текущий"), new RecordValue("1", "Следующий")).asParamMetadata();
        // Value ids 0 to 3 double as indexes: prepairParamMetadata reads values[source] for the
        // text and adds paramMetadatas[5 + source], so Source 1 adds [6], 2 adds [7], 3 adds [8],
        // and 0 adds none of them.
        paramMetadatas[5] = new StimateFieldMetadataBuilder()
                .header("Базовая сумма").id("5").fieldName("Source").deep(0)
                .editable(true).values(new RecordValue("0", "По текущим"), new RecordValue("1", "По сотруднику"), new RecordValue("2", "По должности"), new RecordValue("3", "Фиксированная")).collapsed().asParamMetadata();
        // Rows 6, 7 and 8 all use field name "Object", so setPropertyValue and
        // prepairParamMetadata handle whichever one is shown through the same case.
        paramMetadatas[6] = new StimateFieldMetadataBuilder()
                .header("Сотрудник").id("6").fieldName("Object").deep(1)
                .editable(true).module("staff").editStyle(EditStyle.comboBox, EditStyle.button).dataType(2010).asParamMetadata();
        paramMetadatas[7] = new StimateFieldMetadataBuilder()
                .header("Должность").id("7").fieldName("Object").deep(1)
                .editable(true).module("staff").editStyle(EditStyle.comboBox, EditStyle.button).dataType(2710).asParamMetadata();
        paramMetadatas[8] = new StimateFieldMetadataBuilder()
                .header("Фиксированная").id("8").fieldName("Object").deep(1)
                .editable(true).asParamMetadata();
        paramMetadatas[9] = new StimateFieldMetadataBuilder()
                .header("Сумма начисления").id("9").fieldName("Base").editable(false).deep(1)
                .editStyle(EditStyle.inputNotAllowed).asParamMetadata();

        // Table description for the grid: the RecordSetGrid takes its columns from the
        // GridMetadata below and its field list from attr.
        tableMetadata.setModule("amounts");
        tableMetadata.setObjType(String.valueOf(2010));
        tableMetadata.setToken("RendBaseValueList");
        tableMetadata.setFields(attr);
        GridMetadata gridMetadata = new GridMetadata();
        // Column ids are not in display order and differ from the attr positions; commitChanges
        // turns a change tag back into a field name by looking up these ids.
        gridMetadata.setColumns(new ColumnMetadata[]{
                new StimateFieldMetadataBuilder().id("1").fieldName("PayType").header("Вид оплаты").width(200).editable(true).editStyle(EditStyle.comboBox,
                        EditStyle.button).dataType(2380).module("paytypes").asColumnMetadata(),
                new StimateFieldMetadataBuilder().id("2").fieldName("FirstDate").header("Начало").width(100).editable(true).editStyle(EditStyle.datePicker).dataType(6).asColumnMetadata(),
                new StimateFieldMetadataBuilder().id("3").fieldName("Value").header("Значение").width(100).editable(true).dataType(1).asColumnMetadata(),
                new StimateFieldMetadataBuilder().id("7").fieldName("Mod").header("Модификатор").width(200).editable(true).editStyle(EditStyle.comboBox).dataType(5).asColumnMetadata(),
                new StimateFieldMetadataBuilder().id("4").fieldName("Amount").header("Сумма").width(120).editable(false).dataType(3).asColumnMetadata(),
                new StimateFieldMetadataBuilder().id("5").fieldName("LastDate").header("Конец").width(100).editable(true).editStyle(EditStyle.datePicker).dataType(6).asColumnMetadata(),
                new StimateFieldMetadataBuilder().id("6").fieldName("Document").header("Документ (приказ)").width(200).editable(true).editStyle(EditStyle.button).dataType(5).module("documents").dataType(2200).reference().asColumnMetadata()
        });
        tableMetadata.setGrid(gridMetadata);
    }
    private final RecordSetGrid grid;
    private final SimpleStimatePropertiesGrid<StimateFieldProperty> propertiesGrid;
    private final PayrollContext context;
    /**
     * Id of the selected row; the panel reads it to build and save its rows, and
     * reloadDataInternal uses it to reselect the row. It is set to null when the selection is
     * empty and when a row is deleted.
     */
    private String selectedRecordId;
    /**
     * Last server reply; getRecordValuesFromModes reads its mode list for the Mod column's combo
     * box.
     */
    private Accrual accrual;
    /**
     * Items keyed by item id. prepairRecordSet puts the item id in slot 0 as the record id, so
     * record.getRecordId() finds the item here. Each reply rebuilds the whole map.
     */
    private final Map<String, AccrualItem> accrualItems = new HashMap<>(0);
    /**
     * Accrual modes keyed by tag; an item's tag, or a chosen Mod id, selects its mode and
     * shortcut.
     */
    private final Map<Integer, AccrualMode> modes = new HashMap<>(0);

    /**
     * The grid fills the centre and the property panel sits east at 350 px with a splitter; the
     * grid's handlers refer to propertiesGrid only when they run, after both fields are set.
     */
    public RegularScheduleAccrualView(PayrollContext context) {
        this.context = context;
        setCenterWidget(grid = createGrid(), new MarginData(0, 3, 1, 0));
        setEastWidget(propertiesGrid = createPropertiesGrid(), getBorderLayoutData(350, new Margins(0, 0, 1, 0)));
    }

    /**
     * Reloads through RpcProxy.get, which also refreshes the caches.
     */
    public void reload() {
        grid.reloadAll();
    }

    /**
     * Adds the context parameters to the request in place; All is "0" when only active items are
     * wanted and "1" otherwise. The same request is returned so callers can chain further calls.
     */
    private RpcRequest addParameters(RpcRequest request) {        
        return request
                .addParameter("RenderingID", context.getActiveId())
                .addParameter("Year", context.getYear())
                .addParameter("Month", context.getMonth())
                .addParameter("All", context.isOnlyActive() ? "0" : "1");        
    }

    /**
     * Leaves null values out, so the server gets no key at all for fields the item does not have.
     */
    private void checkNotNullAndPut(String value, String key, Map<String, String> map) {
        if (value != null) {
            map.put(key, value);
        }
    }

    /**
     * Builds the grid: custom editors for Mod and Document, commit, create and delete all sent as
     * SetRendBaseSums batches, strike-through for outdated items, and links from selection and
     * store clearing to the panel.
     */
    private RecordSetGrid createGrid() {
        ColumnConfigsFactory cfg = new RecordSetGridColumnConfigsFactory() {
            @Override
            public RecordSetField createField(ColumnMetadata column) {
                RecordSetField field = super.createField(column);
                // The Mod editor lists the modes from the last loaded accrual and never asks the
                // server; the filter and paging arguments are ignored.
                if ("Mod".equals(column.getFieldName())) {
                    field.setValuesRpcProxy(new RecordValuesRpcProxy() {

                        @Override
                        protected void doLoad(RecordSetPageInfo pageInfo, String filter, AsyncCallback<RecordValue[]> callback) {
                            callback.onSuccess(getRecordValuesFromModes());
                        }

                    });
                } else if ("Document".equals(column.getFieldName())) {
                    // The suppliers read the context's accrual record when the dialog asks for
                    // them, so the dialog uses the row selected at that moment.
                    field.getCell().setCustomDialog(new AmountDocumentsDialog(context.getSectionId(),
                            () -> context.getAccrualRecord().getId("PayType"),
                            () -> context.getAccrualRecord().getRecordId()));
                }
                return field;
            }

        };
        RecordSetGrid g = new RecordSetGrid(tableMetadata.getGrid(), new RpcProxy(), tableMetadata.getFields(), true, false,
                cfg) {

            // Applies the changes of one edited row to its cached AccrualItem, then sends the
            // whole item with Status "4" and replaces all rows with the reply.
            @Override
            public void commitChanges(Record record) {
                Mask.mask(getGrid(), MESSAGES.loadingData());
                AccrualItem ai = accrualItems.get(record.getRecordId());
                RecordValue newMod = null;
                RecordValue newValue = null;
                for (Store.Change<Record, ?> change : getTreeStore().getRecord(record).getChanges()) {
                    // A change tag is normally a column id and is mapped to its field name; a tag
                    // with no matching column is used as the field name itself.
                    ColumnMetadata cm = ColumnMetadataUtils.getColumnMetadataById(getRecordSetViewSupport().getColumnMetadatas(), (String) change.getChangeTag());
                    String attr;
                    if (cm != null) {
                        attr = cm.getFieldName();
                    } else {
                        attr = (String) change.getChangeTag();
                    }
                    switch (attr) {
                        case "PayType":
                            ai.setPayType(((RecordValue) change.getValue()).getId());
                            break;
                        case "FirstDate":
                            ai.setFirstDate(((RecordValue) change.getValue()).getText());
                            break;
                        case "LastDate":
                            ai.setLastDate(((RecordValue) change.getValue()).getText());
                            break;
                        // Value and Mod are only collected here, because the stored value joins
                        // the number and the mode shortcut, and either one may change without the
                        // other.
                        case "Value":
                            newValue = (RecordValue) change.getValue();
                            break;
                        case "Mod":
                            newMod = (RecordValue) change.getValue();
                            break;
                        case "Document":
                            ai.setDocId(((RecordValue) change.getValue()).getId());
                            break;
                    }
                }
                // If only Mod changed, the number comes from the row's Value and the mode from the
                // new Mod id; otherwise the mode comes from the item's tag. For example, value
                // "10" with shortcut "%" is stored as "10 %".
                if (newMod != null || newValue != null) {
                    String value = newValue != null ? newValue.getText() : record.getText("Value");
                    String shortCut = modes.get(newMod != null ? Integer.valueOf(newMod.getId()) : Integer.valueOf(ai.getTag())).getShortCut();
                    if (shortCut != null) {
                        value += " " + shortCut;
                    }
                    ai.setValue(value);
                }
                RpcRequest request = addParameters(new RpcRequest("amounts", "SetRendBaseSums"));
                request.setEmptyCommand().addContent("Item", getMapFromAccrualItem(ai, "4"));
                reloadDataInternal(Collections.singletonList(request));                
            }

            // Adds an item on the server: editing is cancelled, the grid is masked, and a deferred
            // task sends an empty item without ID, with Status "2".
            @Override
            public void createNewRecord(Record parent) {
                if (asAbiGrid().getGridEditing().isEditing()) {
                    asAbiGrid().getGridEditing().cancelEditing();
                }
                Mask.mask(getGrid(), MESSAGES.insertRecord());
                // отправляем данные
                Scheduler.get().scheduleDeferred(() -> {
                    final AccrualItem ai = new AccrualItem();
                    // The first date is joined from the context year and month with "-01"; the
                    // month is not zero-padded by this concatenation.
                    ai.setFirstDate(context.getYear() + "-" + context.getMonth() + "-01");
                    RpcRequest request = addParameters(new RpcRequest("amounts", "SetRendBaseSums"));
                    request.setEmptyCommand().addContent("Item", getMapFromAccrualItem(ai, "2"));
                    reloadDataInternal(Collections.singletonList(request));
                });
            }

            // Deletes by sending the key of records.get(0) with Status "8". Clearing
            // selectedRecordId lets reloadDataInternal select the first row instead of the removed
            // one.
            @Override
            protected void deleteRecordsInternal(List<Record> records) {
                selectedRecordId = null;
                RpcRequest request = addParameters(new RpcRequest("amounts", "SetRendBaseSums"));
                HashMap<String, String> map = new HashMap<>();
                map.put("ID", getTreeStore().getKeyProvider().getKey(records.get(0)));
                map.put("Status", "8");
                request.setEmptyCommand().addContent("Item", map);
                reloadDataInternal(Collections.singletonList(request));
            }
        };
        // Rows whose item reports isOutOfDate get the strike style; others get the default. Each
        // row's record id must be present in accrualItems.
        g.setRecordCellDecorator(new RecordCellDecorator() {
            @Override
            public String getCellStyle(Record record, ColumnMetadata cm, BaseTableMetadata<?> tm) {
                AccrualItem ai = accrualItems.get(record.getRecordId());
                if (ai.isOutOfDate()) {
                    return AbiCommonResources.CSS.strike() + " ";
                }
                return super.getCellStyle(record, cm, tm);
            }
        });
        // Selection drives the panel: a row is stored in the context and the panel is unmasked and
        // rebuilt for it, while an empty selection clears both the context record and
        // selectedRecordId.
        g.getGrid().getSelectionModel().addSelectionHandler((event) -> {
            Record record = event.getSelectedItem();
            if (record != null) {
                context.setAccrualRecord(record);
                selectedRecordId = record.getRecordId();
                Mask.forceUnmask(propertiesGrid);
                propertiesGrid.reload();
            } else {
                context.setAccrualRecord(null);
                selectedRecordId = null;
            }
        });
        // When the grid store is cleared, the panel is emptied and masked until a row is selected
        // again.
        g.getTreeStore().addStoreClearHandler((StoreClearEvent<Record> event) -> {
            propertiesGrid.getTreeStore().clear();
            Mask.mask(propertiesGrid, null);
        });
        // The grid selects its first cell, which through the selection handler fills the panel.
        g.setSelectFirstCell(true);
        g.asAbiGrid().setLoadAfterRenderView(false);
        g.setBorders(true);
        return g;
    }

    /**
     * Turns a link into a state-box row at depth 2 with the link id as its id; link type "2"
     * becomes check state 10 and any other type becomes 0. setPropertyValue maps the state back to
     * "2" or "0".
     */
    private ParamMetadata createParamMetadataFromAccrualLink(AccrualLink link) {
        return new StimateFieldMetadataBuilder()
                .header(link.getName()).id(link.getId()).fieldName("Link")
                .deep(2).editStyle(EditStyle.inputNotAllowed, EditStyle.stateBox).value(link.getValue()).multiCheckSet(1025).checkState("2".equals(link.getType()) ? 10 : 0).editable(true)
                .asParamMetadata();
    }
    /**
     * Builds the property panel. Its rows come from prepairParamMetadata for selectedRecordId, and
     * each edit is saved through one of three request paths.
     */
    private SimpleStimatePropertiesGrid<StimateFieldProperty> createPropertiesGrid() {
        SimpleStimatePropertiesGrid<StimateFieldProperty> propertiesGrid = new SimpleStimatePropertiesGrid<StimateFieldProperty>(
                PropertyGridHelper.createPropertyStore(), null) {
            @Override
            protected PropertyFieldCell createFieldCell(StimateFieldProperty prop) {
                PropertyFieldCell cell = super.createFieldCell(prop);
                // The Time row opens WorkTimeDialog for the current section.
                if ("Time".equals(prop.getMetadata().getFieldName())) {
                    cell.setCustomDialog(new WorkTimeDialog(context.getSectionId()));
                }
                return cell;
            }

            // Rows are built from the cached item alone, with no server call, so the panel can
            // only show what the last reply contained.
            @Override
            protected void loadPropertyStore(BaseStimatePropertiesGrid<StimateFieldProperty> grid, AsyncCallback<Void> callback) {
                PropertyGridHelper.fillProperyStore(grid, prepairParamMetadata(selectedRecordId), true);
                callback.onSuccess(null);
            }

            // The callback is answered with null at once; the edit is then saved through server
            // requests, and the reply replaces the grid rows and the caches.
            @Override
            protected void setPropertyValue(StimateFieldProperty fp, String id, String text, Integer checkState, Integer listIndex,
                                            boolean textChanged, AsyncCallback<RecordValueFiltered> callback) {
                callback.onSuccess(null);
                final List<RpcRequest> requests = new ArrayList<>();
                // Link rows: a positive check state sends Type "2" and any other state sends "0".
                // The item is then resent with Status "4" in the same batch.
                if ("Link".equals(fp.getMetadata().getFieldName())) {
                    requests.add(new RpcRequest("amounts", "ChangeAmountLink")
                            .addParameter("Key1", selectedRecordId)
                            .addParameter("Key2", fp.getMetadata().getId())
                            .addParameter("RenderingID", context.getActiveId())
                            .addParameter("Type", checkState > 0 ? "2" : "0"));
                    RpcRequest request = addParameters(new RpcRequest("amounts", "SetRendBaseSums"));
                    request.setEmptyCommand().addContent("Item", getMapFromAccrualItem(accrualItems.get(selectedRecordId), "4"));
                    requests.add(request);
                    // надо обновить сумму
                    reloadDataInternal(requests);
                } else if (fp.getMetadata().getId().startsWith("Param")) {
                    // Typed text is first resolved to an object ref by SetObjectText in the
                    // editor's module. The returned ref then goes into ChangeAmountParam, and
                    // GetRendBaseSums follows so the reply carries fresh data.
                    if (textChanged) {
                        RpcRequest request = new RpcRequest(fp.getMetadata().getEditor().getEditorConfig().getModule(), "SetObjectText")
                                .addParameter("Flag", -1)
                                .addParameter("ObjType", fp.getMetadata().getDataType())
                                .addParameter("ObjRef", id)
                                .addParameter("Text", text);
                        StimateCommonRpc.Async.sendCommandReturnStringFromAttribute("ObjRef", request,
                                new BaseAsyncCallback<String>() {
                            @Override
                            protected void onAny(String result, Throwable caught) {
                                // If resolving the text fails, nothing is sent and the grid keeps
                                // its rows.
                                if (caught != null) {
                                    return;
                                }
                                requests.add(new RpcRequest("amounts", "ChangeAmountParam")
                                        .addParameter("Name", fp.getMetadata().getFieldName())
                                        .addParameter("ID", selectedRecordId)
                                        .addParameter("RenderingID", context.getActiveId())
                                        .addParameter("ObjRef", result)
                                );
                                requests.add(addParameters(new RpcRequest("amounts", "GetRendBaseSums")));
                                reloadDataInternal(requests);
                            }
                        });
                    } else {
                        // A value picked from a list already has its ref in id, so it is sent
                        // directly.
                        requests.add(new RpcRequest("amounts", "ChangeAmountParam")
                                .addParameter("Name", fp.getMetadata().getFieldName())
                                .addParameter("ID", selectedRecordId)
                                .addParameter("RenderingID", context.getActiveId())
                                .addParameter("ObjRef", id)
                        );
                        requests.add(addParameters(new RpcRequest("amounts", "GetRendBaseSums")));
                        reloadDataInternal(requests);
                    }
                } else {
                    // Fixed rows write into the cached item and resend it with Status "4".
                    RpcRequest request = addParameters(new RpcRequest("amounts", "SetRendBaseSums"));
                    AccrualItem ai = accrualItems.get(selectedRecordId);
                    switch (fp.getMetadata().getFieldName()) {
                        case "Time":
                            ai.setTime(id);
                            ai.setTimeName(text);
                            break;
                        case "Type":
                            ai.setType(text);
                            break;
                        case "Mode":
                            ai.setMode(id);
                            ai.setModeName(text);
                            break;
                        case "Norm":
                            ai.setNorm(text);
                            break;
                        case "Month":
                            // Month ids are "-1", "0" and "1"; Month and Source both fall back to
                            // 0 when the id is not an integer.
                            ai.setMonth(Util.parseInt(id, 0));
                            break;
                        case "Source":
                            ai.setSource(Util.parseInt(id, 0));
                            break;
                        // Covers whichever of rows 6 to 8 is shown, storing both the display text
                        // and the ref.
                        case "Object":
                            ai.setObject(text);
                            ai.setObjRef(id);
                            break;
                    }
                    request.setEmptyCommand().addContent("Item", getMapFromAccrualItem(ai, "4"));
                    requests.add(request);
                    reloadDataInternal(requests);
                }

            }
        };
        propertiesGrid.setBorders(true);
        return propertiesGrid;
    }

    /**
     * Layout data of the given size with margins and a splitter.
     */
    private BorderLayoutContainer.BorderLayoutData getBorderLayoutData(double size, Margins margins) {
        BorderLayoutContainer.BorderLayoutData data = new BorderLayoutContainer.BorderLayoutData(size);
        data.setMargins(margins);
        data.setSplit(true);
        return data;
    }

    /**
     * Flattens an item into the request map under the server's keys, where the document id goes
     * under "DocID". Month and Source always appear because String.valueOf of an int is never
     * null; status is "2" for new items and "4" for updates.
     */
    private HashMap<String, String> getMapFromAccrualItem(AccrualItem ai, String status) {
        HashMap<String, String> map = new HashMap<>();
        checkNotNullAndPut(ai.getId(), "ID", map);
        checkNotNullAndPut(ai.getPayType(), "PayType", map);
        checkNotNullAndPut(ai.getFirstDate(), "FirstDate", map);
        checkNotNullAndPut(ai.getLastDate(), "LastDate", map);
        checkNotNullAndPut(ai.getValue(), "Value", map);
        checkNotNullAndPut(ai.getTime(), "Time", map);
        checkNotNullAndPut(ai.getMode(), "Mode", map);
        checkNotNullAndPut(ai.getNorm(), "Norm", map);
        checkNotNullAndPut(ai.getType(), "Type", map);
        checkNotNullAndPut(String.valueOf(ai.getMonth()), "Month", map);
        checkNotNullAndPut(String.valueOf(ai.getSource()), "Source", map);
        checkNotNullAndPut(ai.getDocId(), "DocID", map);
        checkNotNullAndPut(ai.getObject(), "Object", map);
        checkNotNullAndPut(ai.getObjRef(), "ObjRef", map);
        checkNotNullAndPut(status, "Status", map);
        return map;
    }

    /**
     * Combo values for Mod: the id is the mode tag and the text is the name plus " (shortcut)"
     * when there is one. Needs accrual to be loaded.
     */
    private RecordValue[] getRecordValuesFromModes() {
        List<RecordValue> result = new ArrayList<>();
        for (AccrualMode am : accrual.getModes()) {
            result.add(new RecordValue(String.valueOf(am.getTag()), am.getName()
                    + (am.getShortCut() != null ? " (" + am.getShortCut() + ")" : "")));
        }
        return result.toArray(new RecordValue[0]);
    }

    /**
     * Replaces both caches completely, so items or modes missing from the new reply can no longer
     * be looked up.
     */
    private void handleAccrual(Accrual accrual) {
        this.accrual = accrual;
        accrualItems.clear();
        for (AccrualItem ai : accrual.getItems()) {
            accrualItems.put(ai.getId(), ai);
        }
        this.modes.clear();
        for (AccrualMode accrualMode : accrual.getModes()) {
            this.modes.put(accrualMode.getTag(), accrualMode);
        }
    }

    /**
     * Rows in order: 0 to 5, then the Source-specific row if Source is above 0, then 9, the link
     * rows and the item's own parameters. A second pass copies the item's values into the rows by
     * field name. For example, Source 2 adds [7] and shows values[2].
     */
    private ParamMetadata[] prepairParamMetadata(String id) {
        AccrualItem ai = accrualItems.get(id);
        List<ParamMetadata> metadatas = new ArrayList<ParamMetadata>();
        for (int i = 0; i < 6; i++) {
            metadatas.add(paramMetadatas[i]);
        }
        int source = ai.getSource();
        if (source > 0) {
            metadatas.add(paramMetadatas[5 + source]);
        }
        metadatas.add(paramMetadatas[9]);
        if (ai.getLinks() != null) {
            for (AccrualLink link : ai.getLinks()) {
                metadatas.add(createParamMetadataFromAccrualLink(link));
            }
        }
        if (ai.getParams() != null) {
            for (ParamMetadata pm : ai.getParams()) {
                // The id is rewritten so that setPropertyValue can tell parameter rows apart; the
                // field name is kept as the Name of ChangeAmountParam.
                pm.setId("Param" + pm.getFieldName());
                metadatas.add(pm);
            }
        }
        for (ParamMetadata pm : metadatas) {
            switch (pm.getFieldName()) {
                case "Time":
                    pm.setValue(ai.getTimeName());
                    pm.setObjRef(ai.getTime());
                    break;
                case "Type":
                    pm.setValue(ai.getType());
                    break;
                case "Mode":
                    pm.setValue(ai.getModeName());
                    pm.setObjRef(ai.getMode());
                    break;
                case "Norm":
                    pm.setValue(ai.getNorm());
                    break;
                case "Month":
                    // The Month text is found at index month + 1, following the -1, 0, 1 order of
                    // the values.
                    pm.setValue(pm.getValues()[ai.getMonth() + 1].getText());
                    break;
                case "Source":
                    pm.setValue(pm.getValues()[ai.getSource()].getText());
                    break;
                case "Object":
                    pm.setValue(ai.getObject());
                    pm.setObjRef(ai.getObjRef());
                    break;
                case "Base":
                    pm.setValue(ai.getBase());
                    break;
            }
        }
        return metadatas.toArray(new ParamMetadata[0]);
    }

    /**
     * Builds one Record per item, filling eight slots in attr order; slot 0 holds the item id as
     * both id and text, which makes it the record id.
     */
    private RecordSet prepairRecordSet(final AccrualItem[] items) {
        RecordSet recordSet = new RecordSet();
        recordSet.setAttributes(attr);
        List<Record> records = new ArrayList<>();
        for (AccrualItem ai : items) {
            Record r = new Record();
            RecordValue[] rvs = new RecordValue[8];
            rvs[0] = new RecordValue(ai.getId(), ai.getId());
            rvs[1] = new RecordValue(ai.getPayType(), ai.getName());
            rvs[2] = new RecordValue(null, ai.getFirstDate());
            String value = ai.getValue();
            // The mode comes from the item's tag; its shortcut is cut from the value for the Value
            // column and added back for the Amount column.
            AccrualMode mode = modes.get(ai.getTag());
            String shortCut = mode.getShortCut();
            if (value != null) {
                if (shortCut != null) {
                    // The server value includes the shortcut; for example, "10 %" with shortcut
                    // "%" is shown as "10". A null value becomes an empty string.
                    value = value.substring(0, value.indexOf(shortCut)).trim();
                }
            } else {
                value = "";
            }
            rvs[3] = new RecordValue(null, value);
            rvs[4] = new RecordValue(null, ai.getLastDate());
            rvs[5] = new RecordValue(ai.getDocId(), ai.getDocIdName());
            // The Mod cell keeps the tag as its id, which commitChanges reads back as the new
            // mode.
            rvs[6] = new RecordValue(String.valueOf(ai.getTag()), mode.getName() + (shortCut != null ? " (" + shortCut + ")" : ""));
            // The Amount text joins value, shortcut and amount; for example, "10", "%" and "500"
            // give "10 % 500".
            rvs[7] = new RecordValue(null, value + (shortCut != null ? " " + shortCut : "") + (ai.getAmount() != null ? " " + ai.getAmount() : ""));
            r.setData(rvs);
            r.setAttributes(attr);
            records.add(r);
        }
        recordSet.setRecords(records.toArray(new Record[0]));
        return recordSet;
    }

    /**
     * Sends every request in one call and rebuilds from the reply: the caches are refreshed, the
     * root rows are replaced, and a row is selected again so the panel reloads.
     */
    private void reloadDataInternal(final List<RpcRequest> requests) {
        SalaryRpc.Async.getAccrualData(requests.toArray(new RpcRequest[0]), new ClientAsyncCallback<Accrual>(grid.asAbiGrid()) {

            @Override
            public void success(Accrual result) {
                // Copied before the rows are replaced, because the selection handler sets
                // selectedRecordId to null when it receives no record.
                String lastSelected = selectedRecordId;
                handleAccrual(result);
                grid.getTreeStore().replaceChildren(null, Arrays.asList(prepairRecordSet(result.getItems()).getRecords()));
                // The previous row is reselected by id; with no previous row, the first row is
                // selected if there is one.
                if (lastSelected != null) {
                    grid.select(lastSelected);
                } else {
                    Record firstRecord = grid.getTreeStore().getFirstChild(null);
                    if (firstRecord != null) {
                        grid.select(grid.getTreeStore().getKeyProvider().getKey(firstRecord));
                    }
                }
            }
        });
    }

}
