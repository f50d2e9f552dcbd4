/*
 * Shows a read-only grid of the documents of one document configuration, where the ID column is
 * drawn as a link whose text is the document title. The constructor asks DocumentsService for the
 * document metadata, and the success callback builds the grid, sets it as content and then calls
 * reload for the first load. If the request fails, refresh is switched off. reload does nothing
 * until the control exists.
 */
package ru.ralvotec.abi.modules.stimate.dashboard.gwt.client.view.widget.document;

import com.google.gwt.cell.client.Cell;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.gateway.document.model.DocumentContext;
import ru.ralvotec.abi.gateway.document.model.DocumentMetadata;
import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.DocumentColumnConfigsFactory;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.cells.RecordSetGridCell;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.GridRecordSetView2;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetContext;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetControl;
import ru.ralvotec.abi.modules.stimate.dashboard.gwt.client.view.widget.BaseWidget;
import ru.ralvotec.abi.modules.stimate.dashboard.gwt.shared.model.DocumentsListWidgetMetadata;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.rpc.DocumentsService;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.utils.StimateDocumentUrlBuilder;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.views.DocumentsRpcRequestBuilder;

public class DocumentsGridWidget extends BaseWidget<DocumentsListWidgetMetadata> {
    /**
     * These three fields are null until createGrid runs in the metadata callback.
     */
    private RecordSetContext<DocumentMetadata> recordSetContext;
    private RecordSetControl recordSetControl;
    private GridRecordSetView2 gridRecordSetView2;

    public DocumentsGridWidget(DocumentsListWidgetMetadata metadata) {
        super(metadata);
        init();
    }

    protected void createGrid(DocumentMetadata documentMetadata, final String objType, String sectionId) {
        // The ID column metadata is inserted into the column list before the column factory is
        // built, so the factory's override below has an ID column to render as a link.
        documentMetadata.getGrid().setColumns(insertIdColumnMetadata(documentMetadata.getGrid().getColumns(), false));
        documentMetadata.setObjType(objType);
        final DocumentContext dc = DocumentContext.forMaster(objType, sectionId);
        recordSetContext = new RecordSetContext<>(documentMetadata);
        recordSetContext.setEditable(false);
        recordSetControl = new RecordSetControl(new DocumentsRpcRequestBuilder(dc), recordSetContext);
        this.gridRecordSetView2 = new GridRecordSetView2(recordSetControl.getStimateLoader(), recordSetContext,
                createDocumentColumnConfigsFactory(documentMetadata, dc));
        // Hides the icons column in this dashboard grid.
        gridRecordSetView2.setIconsColumnVisible(false);

        // Attaching the view does not load data: the first load comes from the reload call in
        // init.
        recordSetControl.setView(gridRecordSetView2);
    }

    @Override
    protected void reload() {
        if (recordSetControl != null) {
            // Each reload fetches the records again and keeps no selection.
            recordSetControl.reload();
        }
    }

    private DocumentColumnConfigsFactory createDocumentColumnConfigsFactory(DocumentMetadata documentMetadata,
            DocumentContext documentContext) {

        // Receives recordSetControl, so it must be called after the control is assigned in
        // createGrid.
        DocumentColumnConfigsFactory columnConfigsFactory = new DocumentColumnConfigsFactory(documentContext,
                recordSetControl) {
            @Override
            public RecordSetGridCell createRenderingCell(ColumnMetadata cm) {
                // Only the ID column gets the link cell, and every other column keeps the default
                // cell.
                if (cm.getFieldName().equals("ID")) {
                    return new RecordSetGridCell(cm) {
                        @Override
                        public void render(Cell.Context context, RecordValue value, SafeHtmlBuilder sb) {
                            // The cell text is the record id, which becomes the docId in the URL.
                            // The URL is HTML-escaped because it is placed inside a constant
                            // attribute. For example, id 42 gives an href for document 42.
                            sb.appendHtmlConstant("<a href=\""
                                    + SafeHtmlUtils.htmlEscape(createDocumentLink(value.getText())) + "\">");
                            // The title is escaped, and String.valueOf prints a null title as
                            // "null".
                            sb.appendEscaped(String.valueOf(getRecord(context).getTitle()));
                            sb.appendHtmlConstant("</a>");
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


    private void init() {
        final String sectionId = "-1"; //todo: исправить
        final String objType = getMetadata().getDocCfgId();
        DocumentsService.Async.getDocumentsMetadata(sectionId, objType,
                new BaseAsyncCallback<DocumentMetadata>(this) {
                    @Override
                    public void onFailure(Throwable caught) {
                        super.onFailure(caught);
                        // With no grid built there is nothing to refresh, so the refresh control
                        // is disabled after the default failure handling.
                        setRefreshEnable(false);
                    }

                    @Override
                    protected void success(DocumentMetadata documentMetadata) {
                        // Order matters: createGrid assigns the view, setContent shows it, and
                        // reload then triggers the first load.
                        createGrid(documentMetadata, objType, sectionId);
                        setContent(DocumentsGridWidget.this.gridRecordSetView2.asWidget());
                        reload();
                    }
                });
    }
}
