/*
 * Three-level result: the result holds fields, each field holds a name and details, and each
 * detail holds a name and a value. Every level extends BaseStimateModel with serialVersionUID 1.
 * The edited flag is stored apart from the fields array, and nothing here ties the two together.
 */
package ru.ralvotec.abi.gateway.address.model;

import ru.ralvotec.abi.gateway.core.model.BaseStimateModel;

/**
 * The address fields the KLADR editor changed.
 */
public class KladrEditResult extends BaseStimateModel {
	private static final long serialVersionUID = 1L;

	/**
	 * Getter and setter pass the array itself, so a caller's changes to its elements show in this
	 * object; null until set.
	 */
	private KladrField[] fields;
	private boolean edited;

	public KladrField[] getFields() {
		return fields;
	}

	public void setFields(KladrField[] fields) {
		this.fields = fields;
	}

	public boolean isEdited() {
		return edited;
	}

	public void setEdited(boolean edited) {
		this.edited = edited;
	}

	/**
	 * Static, so a field can exist without an enclosing result.
	 */
	public static class KladrField extends BaseStimateModel {
		private static final long serialVersionUID = 1L;

		private KladrFieldDetail[] details;
		private String name;

		public KladrFieldDetail[] getDetails() {
			return details;
		}

		public void setDetails(KladrFieldDetail[] details) {
			this.details = details;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}
	}

	public static class KladrFieldDetail extends BaseStimateModel {
		private static final long serialVersionUID = 1L;

		private String name;
		private String value;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}
	}
}
