/*
 * Holds an error message and the start and end anchors of the program text it covers; each anchor
 * is a line and a position.
 */
package ru.ralvotec.abi.gateway.core.model;

/**
 * A compile error of an ABL program with the text positions it covers.
 */
public class ProgramCompileErrorInfo extends BaseStimateModel {
	private static final long serialVersionUID = 1L;

	/**
	 * Start and end are separate objects; nothing here checks that the end comes after the start.
	 */
	private Anchor endPos;
	private String message;
	private Anchor startPos;

	public Anchor getEndPos() {
		return endPos;
	}

	public void setEndPos(Anchor endPos) {
		this.endPos = endPos;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Anchor getStartPos() {
		return startPos;
	}

	public void setStartPos(Anchor startPos) {
		this.startPos = startPos;
	}

	public static class Anchor extends BaseStimateModel {
		private static final long serialVersionUID = 1L;

		private int line;
		private int pos;

		public Anchor() {
		}

		public Anchor(int line, int pos) {
			this.line = line;
			this.pos = pos;
		}


		public int getLine() {
			return line;
		}

		public void setLine(int line) {
			this.line = line;
		}

		public int getPos() {
			return pos;
		}

		public void setPos(int pos) {
			this.pos = pos;
		}
	}
}
