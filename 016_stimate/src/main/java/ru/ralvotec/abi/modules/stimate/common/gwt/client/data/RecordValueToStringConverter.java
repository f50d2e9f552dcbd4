/*
 * Maps a RecordValue to its text and back. A null string becomes empty text, while a null value
 * becomes a null string.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.data;

import com.sencha.gxt.data.shared.Converter;

import ru.ralvotec.abi.gateway.refbook.model.RecordValue;

public class RecordValueToStringConverter implements Converter<RecordValue, String> {

	@Override
	public RecordValue convertFieldValue(String object) {
		return object != null ? new RecordValue((String)null, object) : new RecordValue((String)null, "");
	}

	@Override
	public String convertModelValue(RecordValue object) {
        return object != null ? object.getText() : null;
	}

}
