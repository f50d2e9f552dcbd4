package ru.ralvotec.abi.modules.stimate.common.gwt.client.data;

import com.sencha.gxt.data.shared.Converter;

import ru.ralvotec.abi.gateway.refbook.model.RecordValue;

/**
 * Обеспечивает преобразование данных из {@link RecordValue} в Boolean 
 */
public class RecordValueToBooleanConverter implements Converter<RecordValue, Boolean> {

	@Override
	public RecordValue convertFieldValue(Boolean object) {
		if (object != null) {
			// Stored as the text "true" or "false" with no id.
			return new RecordValue((String)null, object.toString());
		} else {
			return null;
		}
	}

	@Override
	public Boolean convertModelValue(RecordValue object) {
		// Only the exact lowercase text "true" counts as true; any other text gives false.
		if (object == null || object.getText() == null) {
			return null;
		} else {
			// TODO разные признаки true при приеме от сервера и от пользователей?
			return "true".equals(object.getText());
		}
	}
}
