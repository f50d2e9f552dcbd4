package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.codeeditor;

/**
 * Position in the editor's text: line and column, both counted from 0.
 */
public class EditorPosition {
	private final int lineNumber;
	private final int columnNumber;

	public EditorPosition(int lineNumber, int columnNumber) {
		this.lineNumber = lineNumber;
		this.columnNumber = columnNumber;
	}

	public int getLineNumber() {
		return lineNumber;
	}

	public int getColumnNumber() {
		return columnNumber;
	}
}
