/*
 * Lists the ways a signature can be made, each with an int code and a note. Codes map back to
 * constants through a table filled once when the class loads.
 */
package ru.ralvotec.crypto;

import java.util.HashMap;
import java.util.Map;

public enum SignType {
	/**
	 * Способ создания подписи не определен
	 */
	Unknown(0) {
		@Override
		public String note() {
			return "Неизвестный тип подписи";
		}
	},

	/**
	 * CMS его еще называют PKCS7
	 */
	CMS(1) {
		@Override
		public String note() {
			return "CMS подпись";
		}
	},

	/**
	 * XML-Dsig
	 */
	XMLDSig(2) {
		@Override
		public String note() {
			return "XMLDSig подпись";
		}
	},

	/**
	 * CAdES
	 */
	CAdES(3) {
		@Override
		public String note() {
			return "CAdES подпись";
		}
	};

	/**
	 * The static block fills this from values(). The codes 0 to 3 are distinct, so each constant
	 * gets its own entry.
	 */
	private static final Map<Integer, SignType> enumByValue = new HashMap<Integer, SignType>();
	static {
		for (SignType en : values()) {
			enumByValue.put(en.value, en);
		}
	}

	/**
	 * Возвращает именование типа в виде строки
	 */
	public abstract String note();

	private int value;

	private SignType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/**
	 * Returns null for an unmapped code such as 9.
	 */
	public static SignType forValue(int value) {
		return enumByValue.get(value);
	}

	@SuppressWarnings("hiding")
	public static String noteForValue(Integer value) {
		if (value == null)
			return Unknown.note();
		else {
			SignType type = enumByValue.get(value);
			return type != null ? type.note() : Unknown.note();
		}
	}
}
