/*
 * Attaches per-column validators to a grid's inline editors lazily. Validators are stored by
 * column in a map, and a handler registered at construction adds the stored one to that column's
 * editor field just before each edit starts. A column can only be registered if it belongs to the
 * grid's column model.
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.client.views.widgets.grid.validator;

import com.google.common.base.Preconditions;
import com.sencha.gxt.widget.core.client.event.BeforeStartEditEvent;
import com.sencha.gxt.widget.core.client.form.Field;
import com.sencha.gxt.widget.core.client.form.IsField;
import com.sencha.gxt.widget.core.client.form.Validator;
import com.sencha.gxt.widget.core.client.grid.ColumnConfig;
import com.sencha.gxt.widget.core.client.grid.editing.GridInlineEditing;

import java.util.HashMap;
import java.util.Map;

import ru.ralvotec.abi.common.gwt.client.widgets.grid.AbiGrid;

public class GridValidator<M> {

	private final AbiGrid<M> grid;
	private final GridInlineEditing<M> gridEditing;

	/**
	 * Holds at most one validator per column; a later setValidator call for the same column
	 * replaces the map entry.
	 */
	private final Map<ColumnConfig<M, ?>, Validator<?>> validators = new HashMap<>();

	public GridValidator(AbiGrid<M> grid) {
		this.grid = grid;
		this.gridEditing = grid.getGridEditing();

		// Registered once here, so every edit start of any column passes through
		// onBeforeStartEdit.
		this.gridEditing.addBeforeStartEditHandler(this::onBeforeStartEdit);

	}

	private <V> void onBeforeStartEdit(BeforeStartEditEvent<M> event) {
		ColumnConfig<M, ?> cc = grid.getColumnModel().getColumn(event.getEditCell().getCol());
		IsField<V> editor = gridEditing.getEditor(cc);
		Field<V> field = (Field<V>) editor;//TODO разобраться, как без кастинга
		Validator<V> validator = (Validator<V>) validators.get(cc);
		// The contains check keeps repeated edits of the same column from adding the same
		// validator again; columns with no stored validator are left untouched.
		if (validator != null && !field.getValidators().contains(validator))
			field.addValidator(validator);
	}

	public <V> void setValidator(ColumnConfig<M, ?> columnConfig, Validator<V> editorValidator) {
		// Rejects columns not in the grid's column model with IllegalArgumentException, since
		// onBeforeStartEdit resolves columns only through that model.
		Preconditions.checkArgument(grid.getColumnModel().getColumns().contains(columnConfig), "Грид не содержит такой колонки");
		validators.put(columnConfig, editorValidator);
	}

	public AbiGrid<M> getGrid() {
		return grid;
	}

}
