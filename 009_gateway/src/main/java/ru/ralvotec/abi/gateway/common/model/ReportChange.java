/*
 * Read-only change record with six fields and getters only. The colours and font size are boxed,
 * so each can be null, which a primitive could not show.
 */
package ru.ralvotec.abi.gateway.common.model;

import ru.ralvotec.abi.gateway.core.model.BaseStimateModel;

/**
 * A change of a report cell: text, colours and font.
 */
public class ReportChange extends BaseStimateModel {
	private static final long serialVersionUID = 1L;

	/**
	 * Boxed Integer, null rather than 0 when absent.
	 */
	private Integer color;
	private Integer fontColor;
	private String fontName;
	private Integer fontSize;
	private String path;
	private String text;

	public Integer getColor() {
		return color;
	}

	public Integer getFontColor() {
		return fontColor;
	}

	public String getFontName() {
		return fontName;
	}

	public Integer getFontSize() {
		return fontSize;
	}

	public String getPath() {
		return path;
	}

	public String getText() {
		return text;
	}
}
