/*
 * Describes a cell's display state: a state number, text colour, style and background colour. The
 * shorter constructors fill omitted strings with empty text, while the no-argument constructor
 * leaves them null. equals compares state, text colour and style, and hashCode uses state alone,
 * which stays consistent because equal objects always share a state.
 */
package ru.ralvotec.abi.gateway.refbook.model;

import java.util.Objects;

import ru.ralvotec.abi.gateway.core.model.BaseStimateModel;

public class RecordValueProperties extends BaseStimateModel {
	private static final long serialVersionUID = -3220191108851105539L;

	private int state;
	private String textColor;
	private String style;
	private String backColor;

	public RecordValueProperties() {

	}

	public RecordValueProperties(int state) {
		this(state, "", "");

	}

	/**
	 * The color argument is stored as textColor, the field that getColor and setColor also use.
	 */
	public RecordValueProperties(int state, String color, String style) {
		this(state, color, style, "");

	}

	public RecordValueProperties(int state, String color, String style, String backColor) {
		super();
		this.state = state;
		this.textColor = color;
		this.style = style;
		this.backColor = backColor;

	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	@Override
	public int hashCode() {
		// The result is 31 + state, for example 31 for state 0.
		final int prime = 31;
		int result = 1;
		result = prime * result + state;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		RecordValueProperties other = (RecordValueProperties) obj;
		// backColor is ignored.
		if (state != other.state || !Objects.equals(textColor, other.textColor) || !Objects.equals(style, other.style))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "RecordValueProperties [state=" + state + ", color=" + textColor + ", style=" + style + "]"
				+ ", backColor=" + backColor;
	}

	public String getColor() {
		return textColor;
	}

	public void setColor(String color) {
		this.textColor = color;
	}

	public String getStyle() {
		return style;
	}

	public void setStyle(String style) {
		this.style = style;
	}

	public String getBackColor() {
		return backColor;
	}

	public void setBackColor(String backColor) {
		this.backColor = backColor;
	}
}
