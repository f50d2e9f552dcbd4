/*
 * Chooses and builds the detail view for an item in the document hierarchy, and wires grid views
 * back into the documents view. All created views share the section id taken from the settings.
 * The text and grid cases read the parent item's record set control, so each parent must already
 * hold its control before its children are built. The grid builder stores its own control on the
 * item for the same reason. Section views call back into createDocumentGridDetailView to build
 * their inner grids.
 */
package ru.ralvotec.abi.modules.stimate.documents.gwt.client.views;

import java.util.Objects;

import ru.ralvotec.abi.gateway.core.model.BaseTableMetadata;
import ru.ralvotec.abi.gateway.document.model.DocumentContext;
import ru.ralvotec.abi.gateway.document.model.DocumentDetailMetadata;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.DetailView;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.SelectableViewGridCardDelegate;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetControl;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.widgets.multipanelcontainer.BaseTableMetadataHierarchyItem;

@SuppressWarnings({"rawtypes"})
class DocumentDetailViewFactory {

    private final DocumentsView documentsView;

    private final SelectableViewGridCardDelegate selectableViewDelegate;
    private final DocumentViewSettingsBuilder.DocumentViewSettings settings;
    private final String sectionId;
    private final boolean autoCommit;


    DocumentDetailViewFactory(DocumentsView documentsView, SelectableViewGridCardDelegate selectableViewDelegate, DocumentViewSettingsBuilder.DocumentViewSettings settings, boolean autoCommit) {
        this.documentsView = documentsView;
        this.selectableViewDelegate = selectableViewDelegate;
        this.settings = settings;
        this.autoCommit = autoCommit;
        sectionId = settings.getSectionId();
    }

    // A section guid takes priority and yields a section view. Otherwise a text field yields a
    // text view. In every other case a grid view is built.
    DetailView createDetailView(BaseTableMetadataHierarchyItem hierarchyItem) {
        DocumentDetailMetadata detailMetadata = (DocumentDetailMetadata) hierarchyItem.getBaseTableMetadata();
        DocumentContext detailDocumentContext = DocumentContext.forDetails(detailMetadata.getObjType(), sectionId, "-1");
        if (detailMetadata.getSectionGuid() != null) {
            return new DocumentSectionDetailView(this, hierarchyItem, detailDocumentContext);
        } else if (detailMetadata.getTextField() != null) {
            // The text view edits a field of the parent record. So it gets the parent's record set
            // control and a master context built from the parent's object type.
            BaseTableMetadata<?> documentMetadata = hierarchyItem.getParent().getBaseTableMetadata();
            DocumentContext documentContext = DocumentContext.forMaster(documentMetadata.getObjType(), sectionId);
            return new DocumentTextDetailView(detailMetadata, hierarchyItem.getParent().getRecordSetControl(), documentContext);
        } else {
            return createDocumentGridDetailView(hierarchyItem, (DocumentDetailMetadata) hierarchyItem.getBaseTableMetadata(), detailDocumentContext);
        }
    }

    @SuppressWarnings("unchecked")
    DocumentGridDetailView createDocumentGridDetailView(BaseTableMetadataHierarchyItem hierarchyItem, DocumentDetailMetadata detailMetadata, DocumentContext documentContext) {
        DocumentGridDetailView gridView = new DocumentGridDetailView(detailMetadata,
            documentContext, RecordSetControl.asMasterHandler(hierarchyItem.getParent().getRecordSetControl()), autoCommit);
        // Any selection change in the grid is reported to the documents view with this hierarchy
        // item, not with the selected record.
        gridView.getRecordSetControl().addSelectionChangedHandler(event -> documentsView.onRecordSelected(hierarchyItem));
        // Replaces the item's record set control, so children created after this use this grid as
        // their master.
        hierarchyItem.setRecordSetControl(gridView.getRecordSetControl());
        // The selectable view is set only when a delegate was supplied and this detail's object
        // type equals the one named in the settings. For any other detail type the delegate is
        // left unchanged.
        if (selectableViewDelegate != null && Objects.equals(settings.getDetailObjType(), detailMetadata.getObjType())) {
            selectableViewDelegate.setDelegate(gridView.createSelectableView(settings.getDialogMetadata()));
        }
        return gridView;
    }
}
