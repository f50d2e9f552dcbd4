/*
 * Specialises GridValidator for record grids so validators can be registered by field name instead
 * of by column object. It also fixes, at construction, whether the grid's inline editing reverts
 * invalid values.
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.client.views.widgets.grid.validator;

import com.google.common.base.Preconditions;
import com.sencha.gxt.widget.core.client.form.Validator;
import com.sencha.gxt.widget.core.client.grid.ColumnConfig;

import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.RecordSetGrid;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.StimateColumnConfig;

public class RecordSetGridValidator extends GridValidator<Record> {

	public RecordSetGridValidator(RecordSetGrid grid, boolean revertInvalid) {
		super(grid.asAbiGrid());
		// Applied to the same editing instance that GridValidator listens on, so the setting
		// governs every edit validated here.
		grid.asAbiGrid().getGridEditing().setRevertInvalid(revertInvalid);
	}

	public <V> void setValidator(String fieldName, Validator<RecordValue> editorValidator) {
		ColumnConfig<Record, ?> columnConfig = findColumnConfig(fieldName);
		// An unknown field name fails with a NullPointerException carrying the field name, before
		// the column-model check in the base setValidator runs.
		Preconditions.checkNotNull(columnConfig, "Поле [" + fieldName + "] не найдено для грида");
		setValidator(columnConfig, editorValidator);
	}

	private ColumnConfig<Record, ?> findColumnConfig(String fieldName) {
		for (ColumnConfig<Record, ?> cc : getGrid().getColumnModel().getColumns()) {
			// Every column is cast to StimateColumnConfig, so all columns of the grid must be of
			// that type; the first column whose field name matches is returned.
			if (((StimateColumnConfig) cc).getFieldName().equals(fieldName))
				return cc;
		}
		return null;
	}

}
