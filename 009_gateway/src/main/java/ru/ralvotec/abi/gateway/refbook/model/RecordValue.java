package ru.ralvotec.abi.gateway.refbook.model;

import java.util.Objects;

import ru.ralvotec.abi.gateway.core.model.BaseStimateModel;

/**
 * A value of a field: the key (id) the server stores and the text it shows.
 */
public class RecordValue extends BaseStimateModel {
	private static final long serialVersionUID = 1L;

	private String id;
	private String text;

	public RecordValue() {
	}

	public RecordValue(String id, String text) {
		this.id = id;
		this.text = text;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	/**
	 * True when neither the id nor the text holds anything.
	 */
	public boolean isNullOrEmpty() {
		return (id == null || id.isEmpty()) && (text == null || text.isEmpty());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		RecordValue other = (RecordValue) obj;
		return Objects.equals(id, other.id) && Objects.equals(text, other.text);
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, text);
	}

	@Override
	public String toString() {
		return text;
	}
}
