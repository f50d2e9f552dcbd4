/*
 * Carries one group's code, name, format, mask, preview and generated name, plus its NfaItem
 * entries. There are no setters, so these private fields can only be assigned through reflection,
 * for example by Property.setValue.
 */
package ru.ralvotec.abi.gateway.refbook.model;

import ru.ralvotec.abi.gateway.core.model.BaseStimateModel;

/**
 * The parameters of a group of a non-financial assets reference book.
 */
public class NfaParameters extends BaseStimateModel {
	private static final long serialVersionUID = 1L;

	private String code;
	private String format;
	private String genName;
	/**
	 * The getter returns this array itself, not a copy, so a caller's changes show up in this
	 * object.
	 */
	private NfaItem[] items;
	private String mask;
	private String name;
	private String preview;

	public String getCode() {
		return code;
	}

	public String getFormat() {
		return format;
	}

	public String getGenName() {
		return genName;
	}

	public NfaItem[] getItems() {
		return items;
	}

	public String getMask() {
		return mask;
	}

	public String getName() {
		return name;
	}

	public String getPreview() {
		return preview;
	}

	/**
	 * One item: a value paired with orgName and orgTypeCls, read-only like its outer class.
	 */
	public static class NfaItem extends BaseStimateModel {
		private static final long serialVersionUID = 1L;

		private String value;
		private String orgName;
		private String orgTypeCls;

		public String getValue() {
			return value;
		}

		public String getOrgName() {
			return orgName;
		}

		public String getOrgTypeCls() {
			return orgTypeCls;
		}
	}
}
