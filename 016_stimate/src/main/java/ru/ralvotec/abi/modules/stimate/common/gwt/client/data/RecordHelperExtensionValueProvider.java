/*
 * A single shared ExtensionBoxesProvider for Record rows, using the column's ColumnMetadata to
 * choose a cell's background color and its check-box state.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.data;

import com.google.common.base.Strings;

import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;

public class RecordHelperExtensionValueProvider implements ExtensionBoxesProvider<Record, ColumnMetadata> {
	
	private static final RecordHelperExtensionValueProvider INSTANCE = new RecordHelperExtensionValueProvider();
	public static RecordHelperExtensionValueProvider getInstance() {
		return INSTANCE;
	}

	private RecordHelperExtensionValueProvider() {
		
	}

	@Override
	public String getColor(Record model, RecordValue value, ColumnMetadata metadata) {
		if (model == null)
			return null;
		// Without a color field, the color is the value's id, or, if no value is given, the id
		// stored in the row under the column's own field. Otherwise it is the text of the color
		// field.
		if (Strings.isNullOrEmpty(metadata.getColorField())) {
			return value != null ? value.getId() : model.getId(metadata.getFieldName());
		} else {
			return model.getText(metadata.getColorField()); // FIXME check accordingly to serializable role
		}
	}

	@Override
	public Integer getState(Record model, ColumnMetadata metadata) {
		if (model == null)
			return null;
		// A named check field overrides the column's own field. The value goes through the state
		// converter, so a missing value gives Unchecked's ordinal, never null.
		String fieldName = Strings.isNullOrEmpty(metadata.getCheckField()) ? metadata.getFieldName() : metadata.getCheckField();
		RecordValue rv = model.get(fieldName);
		return RecordValueToStateConverter.getInstance().convertModelValue(rv).ordinal();
	}
}
