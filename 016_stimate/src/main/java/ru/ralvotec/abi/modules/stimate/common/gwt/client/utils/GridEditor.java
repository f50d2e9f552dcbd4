package ru.ralvotec.abi.modules.stimate.common.gwt.client.utils;

import com.sencha.gxt.data.shared.Converter;
import com.sencha.gxt.widget.core.client.form.IsField;

import ru.ralvotec.abi.gateway.refbook.model.RecordValue;

/**
 * Editor of a grid column: the field and the converter between the column value and the field
 * value, as given to GridEditing.addEditor.
 */
@SuppressWarnings("rawtypes")
public class GridEditor {
	private final Converter<RecordValue, RecordValue> converter;
	private final IsField<RecordValue> field;

	public GridEditor(Converter<RecordValue, RecordValue> converter, IsField<RecordValue> field) {
		this.converter = converter;
		this.field = field;
	}

	/**
	 * Raw, as the editing columns are typed by their value (RecordValue or Object).
	 */
	public Converter getConverter() {
		return converter;
	}

	public IsField getField() {
		return field;
	}
}
