/*
 * Declares what a grid needs for each ColumnMetadata: GXT column configs for Record rows, an
 * editor for one column, a standalone field for editing a value, and a cell that renders it.
 * Implementations decide which concrete types are produced.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.utils;

import com.sencha.gxt.widget.core.client.grid.ColumnConfig;

import java.util.List;

import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.fields.RecordSetField;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.cells.RecordSetGridCell;

public interface ColumnConfigsFactory {
	List<ColumnConfig<Record, ?>> createColumnConfigs(ColumnMetadata[] columns);

	GridEditor createGridEditing(ColumnConfig<Record, RecordValue> column, ColumnMetadata columnMeta);

	RecordSetField createField(ColumnMetadata columnMeta);

	RecordSetGridCell createRenderingCell(ColumnMetadata columnMeta);
}
