package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.codeeditor;

import java.util.List;

/**
 * Completions for the word that starts at the position from and ends at the caret.
 */
public class AutoCompletionResult {
	private final List<AutoCompletionChoice> choices;
	private final EditorPosition from;

	public AutoCompletionResult(List<AutoCompletionChoice> choices, EditorPosition from) {
		this.choices = choices;
		this.from = from;
	}

	public List<AutoCompletionChoice> getChoices() {
		return choices;
	}

	public EditorPosition getFrom() {
		return from;
	}
}
