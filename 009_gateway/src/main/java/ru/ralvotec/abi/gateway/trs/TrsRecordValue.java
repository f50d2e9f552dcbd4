/*
 * Value of one .trs record column in one of three slots (string, number or binary); each static
 * factory fills a single slot, and a value with all three null counts as empty.
 */
package ru.ralvotec.abi.gateway.trs;

import java.io.Serializable;

/**
 * Значение одного столбца записи .trs: строка, число или двоичные данные (в зависимости от типа
 * столбца); пустое значение не содержит ничего.
 */
public class TrsRecordValue implements Serializable {
	private static final long serialVersionUID = 1L;

	private String string;
	private Number number;
	private byte[] binary;

	public static TrsRecordValue fromString(String value) {
		TrsRecordValue result = new TrsRecordValue();
		result.setString(value);
		return result;
	}

	/**
	 * Boxes to Integer through fromNumber, so fromInt(1).getNumber() is an Integer, not a Long.
	 */
	public static TrsRecordValue fromInt(int value) {
		return fromNumber(value);
	}

	public static TrsRecordValue fromNumber(Number value) {
		TrsRecordValue result = new TrsRecordValue();
		result.setNumber(value);
		return result;
	}

	/**
	 * True for new TrsRecordValue() and also for fromString(null), since that leaves every slot
	 * null.
	 */
	public boolean isNull() {
		return string == null && number == null && binary == null;
	}

	public String getString() {
		return string;
	}

	public void setString(String string) {
		this.string = string;
	}

	public Number getNumber() {
		return number;
	}

	public void setNumber(Number number) {
		this.number = number;
	}

	public byte[] getBinary() {
		return binary;
	}

	public void setBinary(byte[] binary) {
		this.binary = binary;
	}
}
