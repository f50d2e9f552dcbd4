/*
 * Base for document filter panels: it passes the handler, filter path, properties grid and
 * construct-time loading flag to the shared filter-panel base. Each subclass must fill its grid
 * from parameter metadata together with a saved filter.
 */
package ru.ralvotec.abi.modules.stimate.documents.gwt.client.views.filter;

import ru.ralvotec.abi.gateway.core.model.ParamMetadata;
import ru.ralvotec.abi.gateway.document.model.DocumentFilter;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.data.StimateFieldProperty;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.SimpleStimatePropertiesGrid;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.views.BaseStimateFilterPanel;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.views.SimpleStimateFilterPanel;

public abstract class AbstractDocumentFilterPanel<M extends StimateFieldProperty> extends BaseStimateFilterPanel<M> {
    public AbstractDocumentFilterPanel(SimpleStimateFilterPanel.FilterHandler handler, String path, SimpleStimatePropertiesGrid<M> grid, boolean loadingFilterMetadataOnConstruct) {
        super(handler, path, grid, loadingFilterMetadataOnConstruct);
    }

    /**
     * Delegates to ExtendedFilterGrid, so the simple and the extended panel both build the path
     * the same way from a section id and object type.
     */
    protected static String getPath(String sectionId, String objType) {
        return ExtendedFilterGrid.getPath(sectionId, objType);
    }

    public abstract void fillPropertiesGridStore(ParamMetadata[] paramMetadatas, DocumentFilter filter);
}
