/*
 * Passes a RecordValue through in both directions. Null is replaced by a new value with a null id
 * and empty text.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.data;

import com.sencha.gxt.data.shared.Converter;

import ru.ralvotec.abi.gateway.refbook.model.RecordValue;

public class RecordValueToRecordValueConverter implements Converter<RecordValue, RecordValue> {
	
	@Override
	public RecordValue convertFieldValue(RecordValue object) {
		return object != null ? object : new RecordValue((String)null, "");
	}

	@Override
	public RecordValue convertModelValue(RecordValue object) {
        return object != null ? object : new RecordValue((String)null, "");
	}
}
