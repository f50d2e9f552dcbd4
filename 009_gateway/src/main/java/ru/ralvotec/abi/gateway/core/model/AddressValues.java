/*
 * Groups the parts of one address under the address's id and caption, all mutable.
 */
package ru.ralvotec.abi.gateway.core.model;

/**
 * The parts of one address with its id and caption.
 */
public class AddressValues extends BaseStimateModel {
	private static final long serialVersionUID = 1L;

	private String caption;
	private String id;
	/**
	 * The array is stored and returned as given, not copied, so changes to its elements show in
	 * this object; it is null until set.
	 */
	private AddressValue[] values;

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public AddressValue[] getValues() {
		return values;
	}

	public void setValues(AddressValue[] values) {
		this.values = values;
	}
}
