/*
 * Validates the text of a RecordValue against a regular expression that must match the whole text,
 * with configurable handling of empty input. A null value, or a value with null or empty text, is
 * either accepted or rejected with a separate message, depending on which public constructor was
 * used. Non-empty text is checked against the pattern compiled once at construction.
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.client.views.widgets.grid.validator;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.gwt.editor.client.Editor;
import com.google.gwt.editor.client.EditorError;
import com.google.gwt.regexp.shared.MatchResult;
import com.google.gwt.regexp.shared.RegExp;
import com.sencha.gxt.widget.core.client.form.Validator;
import com.sencha.gxt.widget.core.client.form.error.DefaultEditorError;

import java.util.ArrayList;
import java.util.List;

import ru.ralvotec.abi.gateway.refbook.model.RecordValue;

public class RegExpRecordValueTextValidator implements Validator<RecordValue> {

	private final RegExp regExp;
	private final boolean nullAllowed;
	private String errorMsg;
	private String emptyErrorMsg;

	public RegExpRecordValueTextValidator(String regExp, String errorMsg) {
		// Empty values pass here, so no empty-value message is needed; it is never read when
		// nullAllowed is true.
		this(regExp, errorMsg, null, true);
	}

	/**
	 * Если значение не пустое, проверяет регулярное выражение
	 *
	 * @param regExp      регулярное выражение
	 * @param errorMsg    сообщение об ошибке при несоответствии регулярному
	 *                    выражению
	 * @param emptyErrMsg сообщение об ошибке в случае пустого значения
	 */
	public RegExpRecordValueTextValidator(String regExp, String errorMsg, String emptyErrMsg) {
		// Java requires the this(...) call to come first, so the null check of emptyErrMsg can
		// only follow it; with this constructor, empty values are rejected with that message.
		this(regExp, errorMsg, emptyErrMsg, false);
		Preconditions.checkNotNull(emptyErrMsg);
	}

	protected RegExpRecordValueTextValidator(String regExp, String errorMsg, String emptyErrMsg, boolean nullAllowed) {
		Preconditions.checkNotNull(regExp);
		Preconditions.checkNotNull(errorMsg);
		this.regExp = RegExp.compile(regExp);
		this.nullAllowed = nullAllowed;
		this.errorMsg = errorMsg;
		this.emptyErrorMsg = emptyErrMsg;
	}

	@Override
	public List<EditorError> validate(Editor<RecordValue> editor, RecordValue value) {
		// A null value and null or empty text are treated alike; returning null reports no errors
		// to GXT.
		if (value == null || Strings.isNullOrEmpty(value.getText())) {
			if (!nullAllowed)
				return createOneError(editor, value, emptyErrorMsg);
			else
				return null;
		}
		MatchResult matcher = regExp.exec(value.getText());
		// exec finds the first match anywhere in the text, so group 0 is compared with the whole
		// text to demand a full match. With pattern \d+, text "123" passes, while "12a" matches
		// only "12" and fails.
		if (matcher == null || matcher.getGroupCount() == 0 || !matcher.getGroup(0).equals(value.getText()))
			return createOneError(editor, value, this.errorMsg);
		return null;
	}

	private List<EditorError> createOneError(Editor<RecordValue> editor, RecordValue value, String errorMsg) {
		// Sized for the single error that each failing check reports.
		List<EditorError> errors = new ArrayList<>(1);
		errors.add(new DefaultEditorError(editor, errorMsg, value));
		return errors;
	}

}
