/*
 * Supplies column configs, rendering cells and editing fields for EntitiesGrid. Every column gets
 * an EntitiesGridColumnConfig that renders through an EntitiesGridCell. Field creation is handed
 * to a pluggable FieldFactory, so callers can change editors without changing rendering. The
 * default factory wraps an EntitiesGridFieldCell and attaches a colour selection dialog when that
 * cell shows a colour box.
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.client.views.widgets.grid;

import com.google.common.base.Preconditions;
import com.sencha.gxt.widget.core.client.grid.ColumnConfig;

import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.RecordSetGridColumnConfigsFactory;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.ColorView;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.SelectRecordValueDialog;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.fields.RecordSetField;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.cells.RecordSetGridCell;
import ru.ralvotec.abi.modules.stimate.config.gwt.client.views.widgets.grid.cell.EntitiesGridCell;
import ru.ralvotec.abi.modules.stimate.config.gwt.client.views.widgets.grid.cell.EntitiesGridFieldCell;
import ru.ralvotec.abi.modules.stimate.config.gwt.shared.grid.EntitiesGridMetadata;

public class EntitiesGridColumnConfigsFactory extends RecordSetGridColumnConfigsFactory {
	
	public static class DefaultFieldFactory implements FieldFactory {
		@Override
		public RecordSetField createField(ColumnMetadata columnMetadata) {
			EntitiesGridFieldCell renderingCell = new EntitiesGridFieldCell(columnMetadata); 
			if (renderingCell.isColorBoxVisible()) {
				// Colour picker dialog built from ColorView, titled "Colour selection", with the
				// numeric arguments 300 and 150.
				renderingCell.setCustomDialog(new SelectRecordValueDialog(ColorView::new, "Выбор цвета", 300, 150));
			}
			return new RecordSetField(renderingCell, columnMetadata);
		}
	};

	/**
	 * Strategy called once per column when the grid asks for an editing field.
	 */
	public static interface FieldFactory {
		RecordSetField createField(ColumnMetadata columnMetadata);
	}
	
	private final FieldFactory fieldFactory;

	public EntitiesGridColumnConfigsFactory(EntitiesGridMetadata gridMetadata) {
		// Uses DefaultFieldFactory when the caller gives none.
		this(gridMetadata, new DefaultFieldFactory());
	};

	public EntitiesGridColumnConfigsFactory(EntitiesGridMetadata gridMetadata, FieldFactory fieldFactory) {
		// A null factory fails here with NullPointerException, not later in createField.
		Preconditions.checkNotNull(fieldFactory);
		this.fieldFactory = fieldFactory;
	}

	protected ColumnConfig<Record, RecordValue> createColumnConfig(ColumnMetadata columnMetadata) {
		// Each config gets a new rendering cell from createRenderingCell, so subclasses overriding
		// that method change the cells used here.
		return new EntitiesGrid.EntitiesGridColumnConfig(columnMetadata, createRenderingCell(columnMetadata));
	}
	
	@Override
	public RecordSetGridCell createRenderingCell(ColumnMetadata columnMetadata) {
		return new EntitiesGridCell(columnMetadata);
	}

	@Override
	public RecordSetField createField(ColumnMetadata columnMetadata) {
		return fieldFactory.createField(columnMetadata);
	}

}
