/*
 * Filter panel whose grid is an ExtendedFilterGrid built from document metadata. Before a filter
 * takes effect locally, the fields the grid builds are sent to the documents service in the master
 * context of this section and object type. Applying the filter runs the inherited apply only after
 * that call succeeds. Filling the grid from a saved filter sends the fields with no follow-up
 * step.
 */
package ru.ralvotec.abi.modules.stimate.documents.gwt.client.views.filter;

import java.util.List;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.gateway.core.model.ParamMetadata;
import ru.ralvotec.abi.gateway.document.model.DocumentContext;
import ru.ralvotec.abi.gateway.document.model.DocumentFilter;
import ru.ralvotec.abi.gateway.document.model.DocumentMetadata;
import ru.ralvotec.abi.gateway.document.model.FilterField;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.rpc.DocumentsService;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.views.SimpleStimateFilterPanel;

public class DocumentExtendedFilterPanel extends AbstractDocumentFilterPanel<ExtendedFilterProperty> {
    private String sectionId;
    private String objType;
    private ExtendedFilterGrid grid;

    public DocumentExtendedFilterPanel(SimpleStimateFilterPanel.FilterHandler handler, String sectionId, String objType, DocumentMetadata documentMetadata) {
        // Passing false turns off loading filter metadata while the base is constructed, so the
        // grid is filled through fillPropertiesGridStore.
        super(handler, getPath(sectionId, objType), new ExtendedFilterGrid(sectionId, objType, documentMetadata), false);

        this.sectionId = sectionId;
        this.objType = objType;

        // Keeps a typed reference to the same grid object the base holds, so ExtendedFilterGrid
        // methods can be called without a cast each time.
        grid = (ExtendedFilterGrid) propertiesGrid;
    }

    @Override
    public void fillPropertiesGridStore(ParamMetadata[] paramMetadatas) {
        grid.fillProperyStore(paramMetadatas);
    }

    @Override
    protected void applyFilter() {
        // The inherited apply runs from the success callback, so it happens only after the server
        // has accepted the new fields.
        applyFilterInternal(() -> super.applyFilter());
    }

    @Override
    public void fillPropertiesGridStore(ParamMetadata[] paramMetadatas, DocumentFilter filter) {
        grid.fillProperyStore(paramMetadatas, filter);
        // Sends the restored fields to the server straight away, passing no callback because
        // nothing else has to run afterwards.
        applyFilterInternal(null);
    }

    private void applyFilterInternal(Runnable applyCallback) {
        // A new DocumentFilter is built on each call from the grid's current fields; an empty
        // field list gives an empty array.
        DocumentFilter filter = new DocumentFilter();
        List<FilterField> fields = grid.buildFilterFields();
        filter.setFields(fields.toArray(new FilterField[0]));

        DocumentsService.Async.applyFilter(DocumentContext.forMaster(objType, sectionId), filter, new BaseAsyncCallback<Void>() {
            @Override
            protected void success(Void result) {
                if (applyCallback != null) {
                    applyCallback.run();
                }
            }
        });
    }
}
