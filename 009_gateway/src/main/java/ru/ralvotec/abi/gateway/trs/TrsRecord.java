package ru.ralvotec.abi.gateway.trs;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Запись набора данных .trs: значения в порядке столбцов
 */
public class TrsRecord implements Serializable {
	private static final long serialVersionUID = 1L;

	private List<TrsRecordValue> values = new ArrayList<>();

	public static TrsRecord from(TrsRecordValue... values) {
		TrsRecord result = new TrsRecord();
		result.setValues(new ArrayList<>(Arrays.asList(values)));
		return result;
	}

	public List<TrsRecordValue> getValues() {
		return values;
	}

	public void setValues(List<TrsRecordValue> values) {
		this.values = values;
	}

	/**
	 * Строковое значение столбца; null для пустого значения
	 */
	public String stringValue(int index) {
		TrsRecordValue value = value(index);
		return value != null ? value.getString() : null;
	}

	/**
	 * Целое значение столбца; 0 для пустого значения, как в TrsConnectionMappers
	 */
	public int intValue(int index) {
		TrsRecordValue value = value(index);
		return value != null && value.getNumber() != null ? value.getNumber().intValue() : 0;
	}

	private TrsRecordValue value(int index) {
		return values != null && index < values.size() ? values.get(index) : null;
	}
}
