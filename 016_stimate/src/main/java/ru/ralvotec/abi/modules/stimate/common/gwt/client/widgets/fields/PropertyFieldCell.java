/*
 * Cell whose color and state come from the StimateFieldPropertyExtensionProvider singleton, given
 * the row model and the field metadata.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.fields;

import ru.ralvotec.abi.gateway.core.model.StimateFieldMetadata;
import ru.ralvotec.abi.gateway.refbook.model.ProbableValue;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.data.StimateFieldProperty;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.data.StimateFieldPropertyExtensionProvider;

public class PropertyFieldCell extends StimateFieldCell<StimateFieldMetadata> {

    public PropertyFieldCell(StimateFieldMetadata metadata) {
        super(metadata);
    }

    /**
     * The model is cast to StimateFieldProperty, so a non-null model of any other type throws
     * ClassCastException; getState does the same.
     */
    @Override
    protected String getColor(Object model, RecordValue value, StimateFieldMetadata metadata) {
        return StimateFieldPropertyExtensionProvider.getInstance().getColor((StimateFieldProperty) model, value, metadata);
    }

    @Override
    protected Integer getState(Object model, StimateFieldMetadata metadata) {
        return StimateFieldPropertyExtensionProvider.getInstance().getState((StimateFieldProperty) model, metadata);
    }

    @Override
    protected StimateFieldSaveSupport<ProbableValue, StimateFieldSaveSupport.SaveContext> createSaveSupport() {
        return null;
    }

}
