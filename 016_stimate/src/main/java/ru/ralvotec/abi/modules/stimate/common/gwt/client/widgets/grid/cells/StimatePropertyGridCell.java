/*
 * Binds the record-value cell to StimateFieldProperty rows. The state and color lookups are
 * delegated to the shared StimateFieldPropertyExtensionProvider singleton. Both lookups return
 * null when no model is available, for example when the context is not a GridCellContext.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.cells;

import ru.ralvotec.abi.gateway.core.model.StimateFieldMetadata;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.data.StimateFieldProperty;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.data.StimateFieldPropertyExtensionProvider;

public class StimatePropertyGridCell extends RecordValueGridCell<StimateFieldMetadata, StimateFieldProperty>
{

	public StimatePropertyGridCell(StimateFieldMetadata metadata)
	{
		super(metadata);
	}

	@Override
	public Integer getState(Context cntxt, StimateFieldProperty model, StimateFieldMetadata metadata)
	{
		// Without a model there is no property to query, so null is returned and passed on to
		// StateBoxState.byOrder.
		if (model != null)
		    return StimateFieldPropertyExtensionProvider.getInstance().getState(model, metadata);
		return null;
	}

	@Override
	public String getColor(Context cntxt, StimateFieldProperty model, RecordValue recordValue, StimateFieldMetadata metadata)
	{
            // A null model returns null instead of calling the provider.
            if (model != null)
                return StimateFieldPropertyExtensionProvider.getInstance().getColor(model, recordValue, metadata);
            return null;
        }
}
