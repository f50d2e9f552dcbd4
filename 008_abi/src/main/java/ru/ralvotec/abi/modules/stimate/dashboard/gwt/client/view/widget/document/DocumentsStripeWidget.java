/*
 * Shows the latest documents of one document configuration as a compact striped list, built on the
 * RecordsGridWidget template. getGridMetadata fetches the document metadata, adds the ID column
 * and passes the fields and grid to the base class. createGridInternal turns that metadata into a
 * tree grid whose ID column links to each document. loadRecords fetches the requested number of
 * latest documents from DashboardRpc and tags each record with the field names that
 * createGridInternal stored. Because of that shared field, loadRecords relies on
 * createGridInternal having run first.
 */
package ru.ralvotec.abi.modules.stimate.dashboard.gwt.client.view.widget.document;

import com.google.common.base.Preconditions;
import com.google.common.collect.FluentIterable;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.core.client.GWT;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.sencha.gxt.data.shared.TreeStore;
import com.sencha.gxt.widget.core.client.grid.ColumnConfig;
import com.sencha.gxt.widget.core.client.grid.ColumnModel;
import com.sencha.gxt.widget.core.client.tree.Tree;
import com.sencha.gxt.widget.core.client.treegrid.TreeGrid;

import java.util.ArrayList;
import java.util.List;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.AbiColumnModel;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.AbiGrid;
import ru.ralvotec.abi.common.gwt.client.widgets.tree.AbiTreeAppearance;
import ru.ralvotec.abi.gateway.core.model.BaseTableMetadata;
import ru.ralvotec.abi.gateway.core.model.DocumentType;
import ru.ralvotec.abi.gateway.core.model.Section;
import ru.ralvotec.abi.gateway.document.model.DocumentContext;
import ru.ralvotec.abi.gateway.document.model.DocumentMetadata;
import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.shared.RecordUtils;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.DocumentColumnConfigsFactory;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.GridUtils;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.RecordSetViewSupport;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.cells.RecordSetGridCell;
import ru.ralvotec.abi.modules.stimate.dashboard.gwt.client.rpc.DashboardRpc;
import ru.ralvotec.abi.modules.stimate.dashboard.gwt.client.view.widget.RecordsGridWidget;
import ru.ralvotec.abi.modules.stimate.dashboard.gwt.client.view.widget.StripeGridAppearance;
import ru.ralvotec.abi.modules.stimate.dashboard.gwt.shared.model.DocumentsListWidgetMetadata;
import ru.ralvotec.abi.modules.stimate.dashboard.gwt.shared.model.ListWidgetMetadata;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.rpc.DocumentsService;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.utils.StimateDocumentUrlBuilder;
import ru.ralvotec.common.shared.util.Lists;
import ru.ralvotec.common.shared.util.SafeUtils;

public class DocumentsStripeWidget extends RecordsGridWidget<DocumentsListWidgetMetadata> {
    /**
     * Field names derived from the grid metadata, used both to create the store and to set the
     * attributes of every loaded record.
     */
    private String[] recordFields;
    public DocumentsStripeWidget(DocumentsListWidgetMetadata metadata) {
        super(metadata);
        // Guava's checkArgument throws IllegalArgumentException with this message unless the
        // metadata type is Strip. It runs after the superclass constructor has already run.
        Preconditions.checkArgument(metadata.getType() == ListWidgetMetadata.Type.Strip,
                "Данный виджет предназначен только для отображения ленты документов!");
    }

    @Override
    protected TreeGrid<Record> createGridInternal(final WidgetGridMetadata metadata) {

        // The section and document type built here are used only to make the master
        // DocumentContext for the column factory.
        Section section = new Section();
        section.setId("-1");
        DocumentType documentType = new DocumentType(String.valueOf(getMetadata().getDocCfgId()));
        DocumentColumnConfigsFactory columnConfigsFactory = createDocumentColumnConfigsFactory(metadata,
                DocumentContext.forMaster(documentType, section));
        // The same field list builds the store here and is applied to records in loadRecords,
        // which keeps the record values aligned with the store's fields.
        recordFields = RecordUtils.getRecordFields(metadata.getGridMetadata(), metadata.getFields());
        final TreeStore<Record> store = RecordSetViewSupport.createTreeStore(recordFields);

        ColumnModel<Record> columnModel = createColumnModel(columnConfigsFactory,
                metadata.getGridMetadata().getColumns(), recordFields);

        // The tree appearance comes from GWT deferred binding through GWT.create, and the stripe
        // appearance sets the row styling.
        AbiGrid<Record> grid = new AbiGrid<>(store, columnModel, null,
                new StripeGridAppearance(),
                (Tree.TreeAppearance) GWT.create(AbiTreeAppearance.class));
        // The first column absorbs spare width, and autoFill and forceFit make the columns fill
        // the grid's width.
        grid.getView().setAutoExpandColumn(columnModel.getColumn(0));
        grid.getView().setAutoFill(true);
        grid.getView().setForceFit(true);
        return grid;

    }

    private DocumentColumnConfigsFactory createDocumentColumnConfigsFactory(WidgetGridMetadata metadata,
                                                                            final DocumentContext documentContext) {

        BaseTableMetadata<?> btMetadata = new BaseTableMetadata<>();
        btMetadata.setFields(metadata.getFields());
        btMetadata.setGrid(metadata.getGridMetadata());
        // No record-set control is passed, because this list is driven by the base widget's own
        // loading rather than a RecordSetControl.
        DocumentColumnConfigsFactory columnConfigsFactory = new DocumentColumnConfigsFactory(documentContext,
                null) {
            @Override
            public RecordSetGridCell createRenderingCell(ColumnMetadata cm) {
                if (cm.getFieldName().equals("ID")) {
                    return new RecordSetGridCell(cm) {
                        @Override
                        public void render(Cell.Context context, RecordValue value, SafeHtmlBuilder sb) {
                            // The row's record is read from the grid's store by the cell's row
                            // index, rather than from the cell value.
                            Record record = grid.getStore().get(context.getIndex());
                        // A null ID value renders nothing, leaving the cell empty.
                        if(value != null) { //не удалять!
                            sb.appendHtmlConstant("<a href=\""
                                    + SafeHtmlUtils.htmlEscape(createDocumentLink(value.getText())) + "\">");
                            sb.appendEscaped(String.valueOf(record.getTitle()));
                            sb.appendHtmlConstant("</a>");
                            }
                        }
                    };
                }
                return super.createRenderingCell(cm);
            }
        };
        return columnConfigsFactory;
    }

    private String createDocumentLink(String docId) {
        // Builds the URL from the widget's own section id and document configuration id, plus the
        // given document id.
        return new StimateDocumentUrlBuilder().document(getMetadata().getSectionId(), getMetadata().getDocCfgId())
                .docId(docId).build();
    }

    protected ColumnModel<Record> createColumnModel(DocumentColumnConfigsFactory columnConfigsFactory,
                                                    ColumnMetadata columnsMetadata[], String[] recordFields) {
        // Builds one column config per column metadata through the factory, then GridUtils groups
        // the column headers from the same metadata.
        List<ColumnConfig<Record, ?>> columns = new ArrayList<>();
        columns.addAll(columnConfigsFactory.createColumnConfigs(columnsMetadata));
        AbiColumnModel<Record> cm = new AbiColumnModel<>(columns);
        GridUtils.setupColumnGroups(cm, columnsMetadata);
        return cm;
    }

    @Override
    protected void getGridMetadata(final AsyncCallback<WidgetGridMetadata> callback) {
        // The section argument is built the same way in loadRecords, so both requests use the same
        // section.
        DocumentsService.Async.getDocumentsMetadata(SafeUtils.safeGet(getMetadata().getSectionId(), "0"),
                getMetadata().getDocCfgId(), new BaseAsyncCallback<DocumentMetadata>() {
                    @Override
                    protected void failure(Throwable caught) {
                        super.failure(caught);
                        // The base failure handling runs first, and the failure is then forwarded
                        // so the base widget learns the metadata request failed.
                        callback.onFailure(caught);
                    }

                    @Override
                    protected void success(DocumentMetadata result) {
                        super.success(result);
                        // The ID column is added before the metadata goes to the base class, so
                        // createGridInternal sees it among the columns.
                        result.getGrid().setColumns(DocumentsStripeWidget.insertIdColumnMetadata(
                                result.getGrid().getColumns(), false));
                        callback.onSuccess(new WidgetGridMetadata(result.getFields(), result.getGrid()));
                    }
                });
    }

    @Override
    protected void loadRecords(int recordsCount, final AsyncCallback<Record[]> callback) {
        // Requests recordsCount of the latest documents for this section and document
        // configuration.
        DashboardRpc.Async.getLastDocuments(SafeUtils.safeGet(getMetadata().getSectionId(), "0"),
                getMetadata().getDocCfgId(), recordsCount, new BaseAsyncCallback<Record[]>() {
                    @Override
                    protected void success(Record[] result) {
                        // A null or empty result is passed on unchanged. Otherwise every record is
                        // given recordFields so that its values line up with the store columns.
                        if (!Lists.isNullOrEmpty(result))
                            FluentIterable.from(result).forEach(r -> r.setAttributes(recordFields));
                        callback.onSuccess(result);
                    }

                    @Override
                    protected void failure(Throwable caught) {
                        // Unlike getGridMetadata, this forwards the failure without calling the
                        // base failure handler.
                        callback.onFailure(caught);
                    }
                });
    }


}
