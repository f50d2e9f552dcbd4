/*
 * Orders RecordValue items by their text, with the optional data type code choosing integer, date
 * or plain string comparison.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.data;

import com.google.common.base.Strings;

import java.util.Comparator;

import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.StimateFormats;

public class RecordValueComparator implements Comparator<RecordValue> {
	private final Integer dataType;

	public RecordValueComparator(final Integer dataType) {
		this.dataType = dataType;
	}

	@Override
	public int compare(RecordValue rv1, RecordValue rv2) {
		// Null values, and after them null or empty texts, sort before every other value and
		// compare equal to each other.
		if (rv1 == null) {
			return rv2 == null ? 0 : -1;
		} else {
			if (rv2 == null)
				return 1;
		}
		String t1 = rv1.getText();
		String t2 = rv2.getText();
		if (Strings.isNullOrEmpty(t1)) {
			return Strings.isNullOrEmpty(t2) ? 0 : -1;
		} else {
			if (Strings.isNullOrEmpty(t2))
				return 1;
		}
		// With no data type, or any code other than 2, 6 or 13, texts compare lexicographically,
		// so "10" sorts before "9".
		if (dataType == null) {
			return t1.compareTo(t2);
		} else { 
			switch (this.dataType) {
			case 0:
			case 1:
			case 5:
			case 10:
			case 12:
			case 15:
			default:
				return t1.compareTo(t2);
			// Code 2 compares as integers, so "9" sorts before "10".
			case 2:
				// Texts that are not plain integers are compared as strings.
				try {
					return Integer.valueOf(t1).compareTo(Integer.valueOf(t2));
				} catch (IllegalArgumentException e) {
					return t1.compareTo(t2);
				}

			// Codes 6 and 13 compare parsed dates.
			case 6:
			case 13:
				// Texts that do not match the date format are compared as strings.
				try {
					return StimateFormats.DATE_TEXT_FORMAT.parse(t1).compareTo(StimateFormats.DATE_TEXT_FORMAT.parse(t2));
				} catch (IllegalArgumentException e) {
					return t1.compareTo(t2);
				}

			}
		}
	}

}
