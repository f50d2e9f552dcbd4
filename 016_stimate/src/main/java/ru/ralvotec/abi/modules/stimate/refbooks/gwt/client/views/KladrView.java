/*
 * Shows a grid of records from one reference table, with a type-ahead "Сопоставить" filter field
 * under it, and hands the selected record to callers. The constructor builds the layout and at
 * once asks the "kladr" module for the table metadata. The record set control and grid are created
 * only when that call succeeds, so getSelection and the filter refresh depend on that asynchronous
 * step having finished. Every request carries the object type from the runtime context. Filter
 * text is sent to the server as its own command before the grid reloads.
 */
package ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.views;

import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer.VerticalLayoutData;

import java.util.Arrays;
import java.util.HashSet;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.common.gwt.client.ui.UI;
import ru.ralvotec.abi.common.gwt.client.util.Mask;
import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.common.gwt.client.widgets.TypeAheadTextField;
import ru.ralvotec.abi.common.gwt.client.widgets.container.AbiBorderLayoutContainer;
import ru.ralvotec.abi.gateway.common.model.RpcCommand;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.common.model.StimateRuntimeContext;
import ru.ralvotec.abi.gateway.core.model.SimpleTableMetadata;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.StimateCommonRpc;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.RecordSetGridColumnConfigsFactory;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.GridRecordSetView2;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetContext;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetControl;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RpcRequestBuilder;

public class KladrView extends CompositeLayout {

    /**
     * Module name used by every request here: metadata, table handling and filter.
     */
    private static final String MODULE = "kladr";

    private final VerticalLayoutContainer wrapContainer = new VerticalLayoutContainer();
    /**
     * Built with a null first argument; only its object type is read, and it is added to each
     * request.
     */
    private final StimateRuntimeContext context;
    private final String code;
    private final AbiBorderLayoutContainer container;
    /**
     * Stays null until the metadata callback assigns it in createGridRecordSetView.
     */
    private RecordSetControl recordSetControl;
    private TypeAheadTextField filterField;
    /**
     * Row to select once the grid is built; a negative value means no row is selected.
     */
    private int recordIndex;

    public KladrView(String objType, String code, int index) {
        this.code = code;
        this.recordIndex = index;
        this.context = new StimateRuntimeContext(null, objType);
        this.container = new AbiBorderLayoutContainer();
        // The border container fills the width and takes the space left over (1, 1); the filter
        // form is added after it in buildView, so it sits below the grid at its own height.
        wrapContainer.add(container, new VerticalLayoutData(1, 1));
        initWidget(wrapContainer);
        buildView();
    }

    /**
     * Reads the selection from the record set control, so it may only be called after the metadata
     * has loaded.
     */
    public Record getSelection(){
        return recordSetControl.getSelectedItem();
    }

    private void buildView() {
        wrapContainer.add(UI.form()
                .labelWidth(85)
                .widget("Сопоставить", filterField = new TypeAheadTextField())
                .build(), new VerticalLayoutData(1, -1));

        filterField.addValueChangeHandler(this::onFilterValueChanged);

        // The grid area stays masked while the metadata request runs; the callback gets the same
        // container.
        Mask.mask(container, "Загрузка...");
        // Sends two requests: GetTableLayout, and HandleTable with the GetFields command. Both
        // name the table by code and object type.
        StimateCommonRpc.Async.getSimpleTableMetadata(
                new RpcRequest(MODULE, "GetTableLayout")
                        .addParameter("Code", code)
                        .addParameter("ObjType", context.getObjType()),
                new RpcRequest(MODULE, "HandleTable")
                        .addParameter("Code", code)
                        .addParameter("ObjType", context.getObjType())
                        .setCommand(new RpcCommand("GetFields")),
                new BaseAsyncCallback<SimpleTableMetadata>(container) {
                    @Override
                    protected void success(SimpleTableMetadata result) {
                        onMetadataLoaded(result);
                    }
                }
        );
    }

    private void onMetadataLoaded(SimpleTableMetadata result) {
        createGridRecordSetView(result);
        // Re-lays out the vertical container so the new center widget gets its size.
        wrapContainer.forceLayout();
    }

    private void createGridRecordSetView(SimpleTableMetadata tableMetadata) {
        RecordSetContext<SimpleTableMetadata> recordSetContext = new RecordSetContext<>(tableMetadata);
        // Adds ObjType to the common parameters, so each HandleTable request from the record set
        // control carries the object type, as the metadata requests do.
        RpcRequestBuilder requestBuilder = new RpcRequestBuilder(MODULE, "HandleTable") {
            @Override
            protected RpcRequest addCommonParameters(final RpcRequest request) {
                return super.addCommonParameters(request)
                        .addParameter("ObjType", context.getObjType());
            }
        };

        recordSetControl = new RecordSetControl(requestBuilder, recordSetContext);
        GridRecordSetView2 gridRecordSetView = new GridRecordSetView2(
                recordSetControl.getStimateLoader(),
                recordSetContext,
                new RecordSetGridColumnConfigsFactory()
        );
        gridRecordSetView.asWidget().ensureDebugId("kladrMasterGrid");

        recordSetControl.setView(gridRecordSetView);
        // For example, index 3 selects the set {3}, while -1 skips selection. The selection is set
        // before the grid is placed in the container.
        if(recordIndex >= 0)
            recordSetControl.selectByIndexes(new HashSet<>(Arrays.asList(recordIndex)));

        container.setCenterWidget(gridRecordSetView);
    }

    /**
     * Runs on each value change of the type-ahead field and sends its raw value as the Filter
     * parameter.
     */
    private void onFilterValueChanged(ValueChangeEvent<String> event) {
        Mask.mask(container, "Загрузка...");
        StimateCommonRpc.Async.sendCommand(
                new RpcRequest(MODULE, "SetFilter")
                        .addParameter("Filter", event.getValue())
                        .addParameter("ObjType", context.getObjType()),
                new BaseAsyncCallback<Void>(container) {
                    @Override
                    protected void success(Void result) {
                        // The filter is sent to the server as a separate command and the grid is
                        // reloaded only after it succeeds. Reloading earlier could show rows from
                        // the previous filter. recordSetControl is null until the metadata has
                        // loaded; the grid created then loads with the filter already set.
                        if (recordSetControl != null)
                            recordSetControl.refresh(null);
                    }
                }
        );
    }
}
