/*
 * Detail area for a document. For each detail metadata it creates a text view when the metadata
 * names a text field, and otherwise a grid view whose record set is linked to the parent record
 * set control. Only grid views forward row selection to the handler given at construction.
 */
package ru.ralvotec.abi.modules.stimate.documents.gwt.client.widgets;

import com.sencha.gxt.widget.core.client.selection.SelectionChangedEvent;

import ru.ralvotec.abi.gateway.document.model.DocumentContext;
import ru.ralvotec.abi.gateway.document.model.DocumentDetailMetadata;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.DetailView;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.BaseDetalization;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetControl;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.views.DocumentGridDetailView;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.views.DocumentTextDetailView;

public class DocumentDetalization extends BaseDetalization<DocumentDetailMetadata> {
    private final RecordSetControl parentRecordSetControl;
    private SelectionChangedEvent.SelectionChangedHandler<Record> selectionChangedHandler;
    private final String sectionId;
    private final boolean cached;

    public DocumentDetalization(SelectionChangedEvent.SelectionChangedHandler<Record> selectionChHandler, String sectionId, RecordSetControl parentRecordSetControl, DocumentDetailMetadata[] details, boolean cached) {
        // false and the detail array go unchanged to the base detalization, which calls
        // createDetailView.
        super(false, details);

        this.parentRecordSetControl = parentRecordSetControl;
        this.selectionChangedHandler = selectionChHandler;
        this.sectionId = sectionId;
        this.cached = cached;
    }

    @Override
    protected DetailView createDetailView(DocumentDetailMetadata detailMetadata) {
        // The presence of a text field decides the kind of view; the text view is built with the
        // parent control directly and no selection handler.
        if (detailMetadata.getTextField() != null) {
            return new DocumentTextDetailView(detailMetadata, parentRecordSetControl, null);
        } else {
            // Builds the context with "-1" as the parent key, links the view to the parent control
            // through asMasterHandler, and passes the cached flag through.
            DocumentGridDetailView view = new DocumentGridDetailView(detailMetadata, DocumentContext.forDetails(detailMetadata.getObjType(), sectionId, "-1"),
                    RecordSetControl.asMasterHandler(parentRecordSetControl), cached);
            // Registers the shared selection handler on each grid view's record set control, so
            // one handler receives selections from every grid detail.
            view.getRecordSetControl().addSelectionChangedHandler(selectionChangedHandler);
            return view;
        }
    }
}
