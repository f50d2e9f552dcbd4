package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.codeeditor;

/**
 * One completion offered to the user: the text put into the editor in place of the range from..to,
 * the text shown in the list and the CSS class of the list item.
 */
public class AutoCompletionChoice {
	private final String text;
	private final String displayText;
	private final String className;
	private final EditorPosition from;
	private final EditorPosition to;

	public AutoCompletionChoice(String text, String displayText, String className, EditorPosition from, EditorPosition to) {
		this.text = text;
		this.displayText = displayText;
		this.className = className;
		this.from = from;
		this.to = to;
	}

	public String getText() {
		return text;
	}

	public String getDisplayText() {
		return displayText;
	}

	public String getClassName() {
		return className;
	}

	public EditorPosition getFrom() {
		return from;
	}

	public EditorPosition getTo() {
		return to;
	}
}
