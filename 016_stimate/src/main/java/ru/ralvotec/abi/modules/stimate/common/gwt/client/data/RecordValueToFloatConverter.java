/*
 * Number converter that narrows the parsed double to a float. The no-argument constructor uses the
 * shared float format.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.data;

import com.google.gwt.i18n.client.NumberFormat;

import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.StimateFormats;

public class RecordValueToFloatConverter extends RecordValueToNumberConverter<Float> {
	
	public RecordValueToFloatConverter() {
		this(StimateFormats.FLOAT_FORMAT);
	}
	public RecordValueToFloatConverter(NumberFormat format) {
		super(format);
	}
	@Override
	protected Float toNumber(Double doubleValue) {
		// Narrowing to float can drop digits that the double held.
		return doubleValue.floatValue();
	}
}
