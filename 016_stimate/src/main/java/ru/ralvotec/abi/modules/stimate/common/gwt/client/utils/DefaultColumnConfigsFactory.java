/*
 * Default factory that builds grid column configs, form fields, grid editors and rendering cells,
 * each from one column metadata entry.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.utils;

import com.sencha.gxt.widget.core.client.grid.ColumnConfig;

import java.util.ArrayList;
import java.util.List;

import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.data.RecordValueToRecordValueConverter;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.fields.RecordSetField;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.cells.RecordSetGridCell;

public class DefaultColumnConfigsFactory implements ColumnConfigsFactory {

	@SuppressWarnings("rawtypes")
	@Override
	public List<ColumnConfig<Record, ?>> createColumnConfigs(ColumnMetadata[] columnsMetadata) {
		// Builds one config per metadata entry, in array order. Each goes through
		// createColumnConfig, so a subclass that overrides createRenderingCell changes the cell of
		// every column.
		List<ColumnConfig<Record, ?>> columns = new ArrayList<ColumnConfig<Record, ?>>();
		for( ColumnMetadata columnMetadata : columnsMetadata )
			columns.add( createColumnConfig( columnMetadata ) );

		return columns;
	}

	@Override
	public RecordSetField createField( ColumnMetadata columnMetadata ) {
		return new RecordSetField( columnMetadata );
	}

	@Override
	public GridEditor createGridEditing( ColumnConfig<Record, RecordValue> columnConfig, ColumnMetadata columnMetadata) {
		// The editor wraps the field from createField, so overriding createField also changes
		// inline grid editing.
		return new GridEditor(new RecordValueToRecordValueConverter(), createField( columnMetadata ));
	}

	@Override
	public RecordSetGridCell createRenderingCell( ColumnMetadata metadata ) {
		return new RecordSetGridCell( metadata );
	}

	protected ColumnConfig<Record, RecordValue> createColumnConfig( ColumnMetadata columnMetadata ) {
		// GridUtils sets the style, header, width, tooltip and sorting; this factory only supplies
		// the rendering cell.
		return GridUtils.createColumnConfig( columnMetadata, createRenderingCell( columnMetadata ) );
	}
}
