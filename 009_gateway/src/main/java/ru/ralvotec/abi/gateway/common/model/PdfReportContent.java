/*
 * Holds the PDF bytes; the getter and setter pass the array itself, not a copy.
 */
package ru.ralvotec.abi.gateway.common.model;

import ru.ralvotec.abi.gateway.core.model.BaseStimateModel;

/**
 * A report exported as PDF.
 */
public class PdfReportContent extends BaseStimateModel {
	private static final long serialVersionUID = 1L;

	private byte[] data;

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
}
