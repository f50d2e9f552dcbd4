package ru.ralvotec.abi.modules.stimate.common.gwt.client.data;

import com.google.gwt.i18n.client.NumberFormat;

import java.math.BigDecimal;

public class RecordValueToBigDecimalConverter extends RecordValueToNumberConverter<BigDecimal> {

	public RecordValueToBigDecimalConverter(NumberFormat format) {
		super(format);
	}
	
	@Override
	protected BigDecimal toNumber(Double doubleValue) {
		// Built from the double's decimal text, so the digits the text showed are kept, for example
		// 0.1 gives 0.1.
		return BigDecimal.valueOf(doubleValue);
	}
}
