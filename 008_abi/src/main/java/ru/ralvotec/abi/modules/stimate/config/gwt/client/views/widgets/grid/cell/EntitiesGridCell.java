/*
 * Grid cell for entity columns that adds nothing to RecordSetGridCell and only passes the column
 * metadata to its constructor.
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.client.views.widgets.grid.cell;

import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.cells.RecordSetGridCell;

public class EntitiesGridCell extends RecordSetGridCell {

	public EntitiesGridCell(ColumnMetadata metadata) {
		super(metadata);
	}

}
