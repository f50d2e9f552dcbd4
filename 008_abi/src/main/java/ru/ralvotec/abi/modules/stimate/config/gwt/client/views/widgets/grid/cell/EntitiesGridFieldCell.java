/*
 * Field cell for entity grids that adds nothing to RecordSetFieldCell and passes the column
 * metadata straight to its constructor.
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.client.views.widgets.grid.cell;

import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.fields.RecordSetFieldCell;

public class EntitiesGridFieldCell extends RecordSetFieldCell {

	public EntitiesGridFieldCell(ColumnMetadata metadata) {
		super(metadata);
	}

}
