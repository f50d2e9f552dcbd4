/*
 * Integer converter that replaces both base-class conversions: it writes plain decimal text and
 * reads a leading run of digits, minus signs, commas, dots and '|' characters.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.data;

import com.google.gwt.regexp.shared.MatchResult;
import com.google.gwt.regexp.shared.RegExp;

import ru.ralvotec.abi.gateway.refbook.model.RecordValue;

public class RecordValueToIntegerConverter extends RecordValueToNumberConverter<Integer> {
	
	public RecordValueToIntegerConverter() {
		super(null);
	}
	
	@Override
	public RecordValue convertFieldValue(Integer object) {
		return object != null ? new RecordValue((String)null, String.valueOf(object.toString())) : null; 
	}
	@Override
	public Integer convertModelValue(RecordValue object) {
		if (object != null) {
			try {
				// Text not starting with such characters gives null. Integer.parseInt then rejects
				// any run containing a separator, so "12 pcs" gives 12 but "1,5" gives null.
				MatchResult result = RegExp.compile("^[0-9|\\-|,|\\.]+").exec(object.getText());
				if (result == null)
					return null;
				return Integer.parseInt(result.getGroup(0));
			} catch (NumberFormatException nfe) {
				return null;
			}
		} else {
			return null;
		}
	}
	@Override
	protected Integer toNumber(Double doubleValue) {
		return doubleValue.intValue();
	}

}
