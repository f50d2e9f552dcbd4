package ru.ralvotec.abi.modules.stimate.common.gwt.client.data;

import com.google.gwt.i18n.client.NumberFormat;

import java.math.BigDecimal;

public class RecordValueToBigDecimalConverter extends RecordValueToNumberConverter<BigDecimal> {

	public RecordValueToBigDecimalConverter(NumberFormat format) {
		super(format);
	}
	
	@Override
	protected BigDecimal toNumber(Double doubleValue) {
		// Built from the double, so the binary value is kept exactly, for example 0.1 gives many
		// more digits than the text showed.
		return new BigDecimal(doubleValue);
	}
}
