/*
 * BigDecimal converter fixed to the shared money format.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.data;

import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.StimateFormats;

public class RecordValueToMoneyConverter extends RecordValueToBigDecimalConverter {

	public RecordValueToMoneyConverter() {
		super(StimateFormats.MONEY_FORMAT);
	}
}
