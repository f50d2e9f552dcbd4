/*
 * Read-only work range with string first and final dates, an id and an array of per-field values;
 * nothing here parses the dates or checks their order.
 */
package ru.ralvotec.abi.gateway.salary.model;

import ru.ralvotec.abi.gateway.core.model.BaseStimateModel;

/**
 * A work range of a person with its field values.
 */
public class WorkRangeItem extends BaseStimateModel {
	private static final long serialVersionUID = 1L;

	private String finalDate;
	private String firstDate;
	private String id;
	private FieldItem[] items;

	public String getFinalDate() {
		return finalDate;
	}

	public String getFirstDate() {
		return firstDate;
	}

	public String getId() {
		return id;
	}

	public FieldItem[] getItems() {
		return items;
	}

	/**
	 * One field of the range: fieldName names it, and value and text are two separate strings,
	 * each read-only here.
	 */
	public static class FieldItem extends BaseStimateModel {
		private static final long serialVersionUID = 1L;

		private String fieldName;
		private String value;
		private String text;

		public String getFieldName() {
			return fieldName;
		}

		public String getValue() {
			return value;
		}

		public String getText() {
			return text;
		}
	}
}
