/*
 * Pairs a program header with the program text; the two-argument constructor stores both
 * references as given, and either may be null.
 */
package ru.ralvotec.abi.gateway.core.model;

/**
 * An ABL program: its header and text.
 */
public class Program extends BaseStimateModel {
	private static final long serialVersionUID = 1L;

	private ProgramHeader header;
	private String text;

	public Program() {
	}

	public Program(ProgramHeader header, String text) {
		this.header = header;
		this.text = text;
	}


	public ProgramHeader getHeader() {
		return header;
	}

	public void setHeader(ProgramHeader header) {
		this.header = header;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
