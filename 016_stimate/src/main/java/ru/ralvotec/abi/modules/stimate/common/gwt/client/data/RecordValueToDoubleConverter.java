/*
 * Number converter that returns the parsed double unchanged, using the format supplied by the
 * caller.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.data;

import com.google.gwt.i18n.client.NumberFormat;

public class RecordValueToDoubleConverter extends RecordValueToNumberConverter<Double>{
	
	public RecordValueToDoubleConverter(NumberFormat format) {
		super(format);
	}
	@Override
	protected Double toNumber(Double doubleValue) {
		return doubleValue;
	}
}
