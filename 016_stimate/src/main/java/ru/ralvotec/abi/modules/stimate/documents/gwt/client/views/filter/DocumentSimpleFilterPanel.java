/*
 * Filter panel with a plain properties grid that loads its own filter metadata from the documents
 * service for the given section and object type. The anonymous grid creates a ParamFieldCell for
 * each property using the grid's path. It fills its store from the returned metadata before
 * reporting success to the caller. Saved filter values are not applied, because the two-argument
 * fill ignores the filter.
 */
package ru.ralvotec.abi.modules.stimate.documents.gwt.client.views.filter;

import com.google.gwt.user.client.rpc.AsyncCallback;

import ru.ralvotec.abi.gateway.core.model.ParamMetadata;
import ru.ralvotec.abi.gateway.document.model.DocumentFilter;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.ClientAsyncCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.data.StimateFieldProperty;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.PropertyGridHelper;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.fields.ParamFieldCell;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.BaseStimatePropertiesGrid;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.SimpleStimatePropertiesGrid;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.rpc.DocumentsService;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.views.SimpleStimateFilterPanel;

public class DocumentSimpleFilterPanel extends AbstractDocumentFilterPanel<StimateFieldProperty> {
    public DocumentSimpleFilterPanel(SimpleStimateFilterPanel.FilterHandler handler, String sectionId, String objType) {
        // The path is computed twice from the same arguments, once for the panel and once for the
        // grid, so both use the same value; false turns off metadata loading during construction.
        super(handler,  getPath(sectionId, objType), new SimpleStimatePropertiesGrid<StimateFieldProperty>(PropertyGridHelper.createPropertyStore(), null, null, getPath(sectionId, objType)) {
            @Override
            protected ParamFieldCell createFieldCell(StimateFieldProperty prop) {
                return new ParamFieldCell(prop, path);
            }

            @Override
            protected void loadPropertyStore(final BaseStimatePropertiesGrid<StimateFieldProperty> propertiesGrid, final AsyncCallback<Void> callback) {
                // The metadata request uses the section id and object type captured from the
                // constructor arguments.
                DocumentsService.Async.getFiltersMetadata(sectionId, objType, new ClientAsyncCallback<ParamMetadata[]>() {
                    @Override
                    protected void success(ParamMetadata[] result) {
                        // The store is filled before callback.onSuccess is called, so whatever
                        // waits on the callback sees the populated grid.
                        PropertyGridHelper.fillProperyStore(propertiesGrid, result, true);
                        callback.onSuccess(null);
                    }
                });
            }
        }, false);
    }

    /**
     * Falls back to the inherited one-argument fill, so the filter argument is dropped.
     */
    @Override
    public void fillPropertiesGridStore(ParamMetadata[] paramMetadatas, DocumentFilter filter) {
        // этот фильтр не поддерживает конфигурацию
        fillPropertiesGridStore(paramMetadatas);
    }
}
