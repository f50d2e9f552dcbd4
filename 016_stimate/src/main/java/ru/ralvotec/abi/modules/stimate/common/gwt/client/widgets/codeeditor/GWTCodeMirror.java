package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.codeeditor;

import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.dom.client.Element;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.widget.core.client.container.HasLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Widget over a CodeMirror editor (the CodeMirror scripts are injected into the page by
 * {@link CodeEditor}). Ctrl+Space asks the auto completion handler, if one is set, for completions
 * and shows them with the show-hint add-on. It lays itself out (as {@link CodeEditor}'s layout) by refreshing the editor.
 */
public class GWTCodeMirror extends Widget implements HasLayout {

	/**
	 * Supplies completions for the text at the caret; caretIndex is the caret's offset in text.
	 */
	public interface AutoCompletionHandler {
		void onAutoCompletion(String text, EditorPosition caretPosition, int caretIndex, AutoCompletionCallback callback);
	}

	/**
	 * A marked range of text, as returned by the editor's markText.
	 */
	public static class TextMarker extends JavaScriptObject {
		protected TextMarker() {
		}

		public final native void clear() /*-{
			this.clear();
		}-*/;
	}

	/**
	 * A widget shown below a line, as returned by the editor's addLineWidget.
	 */
	public static class LineWidget extends JavaScriptObject {
		protected LineWidget() {
		}

		public final native void clear() /*-{
			this.clear();
		}-*/;
	}

	private final JavaScriptObject editor;
	private final List<TextMarker> textMarkers = new ArrayList<>();
	private AutoCompletionHandler autoCompletionHandler;

	public GWTCodeMirror(String mode) {
		setElement(DOM.createDiv());
		editor = createEditor(getElement(), mode);
	}

	private native JavaScriptObject createEditor(Element parent, String mode) /*-{
		var self = this;
		var hint = function(cm, callback) {
			self.@ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.codeeditor.GWTCodeMirror::requestCompletions(Lcom/google/gwt/core/client/JavaScriptObject;)(callback);
		};
		hint.async = true;
		return $wnd.CodeMirror(parent, {
			mode: mode,
			lineNumbers: true,
			extraKeys: {
				"Ctrl-Space": function(cm) {
					cm.showHint({hint: hint, completeSingle: false});
				}
			}
		});
	}-*/;

	/**
	 * Called by the editor's hint add-on; without a handler no completions are shown.
	 */
	private void requestCompletions(final JavaScriptObject hintCallback) {
		if (autoCompletionHandler == null)
			return;
		final EditorPosition caret = new EditorPosition(getCursorLine(), getCursorColumn());
		autoCompletionHandler.onAutoCompletion(getValue(), caret, getCursorIndex(), result -> {
			EditorPosition from = result.getFrom() != null ? result.getFrom() : caret;
			JavaScriptObject hints = createHints(from.getLineNumber(), from.getColumnNumber(), caret.getLineNumber(), caret.getColumnNumber());
			for (AutoCompletionChoice choice : result.getChoices()) {
				EditorPosition choiceFrom = choice.getFrom() != null ? choice.getFrom() : from;
				EditorPosition choiceTo = choice.getTo() != null ? choice.getTo() : caret;
				addHint(hints, choice.getText(), choice.getDisplayText(), choice.getClassName(),
						choiceFrom.getLineNumber(), choiceFrom.getColumnNumber(), choiceTo.getLineNumber(), choiceTo.getColumnNumber());
			}
			callHintCallback(hintCallback, hints);
		});
	}

	private static native JavaScriptObject createHints(int fromLine, int fromCh, int toLine, int toCh) /*-{
		return {list: [], from: $wnd.CodeMirror.Pos(fromLine, fromCh), to: $wnd.CodeMirror.Pos(toLine, toCh)};
	}-*/;

	private static native void addHint(JavaScriptObject hints, String text, String displayText, String className,
			int fromLine, int fromCh, int toLine, int toCh) /*-{
		var item = {text: text, from: $wnd.CodeMirror.Pos(fromLine, fromCh), to: $wnd.CodeMirror.Pos(toLine, toCh)};
		if (displayText) item.displayText = displayText;
		if (className) item.className = className;
		hints.list.push(item);
	}-*/;

	private static native void callHintCallback(JavaScriptObject callback, JavaScriptObject hints) /*-{
		callback(hints);
	}-*/;

	private native int getCursorLine() /*-{
		return this.@ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.codeeditor.GWTCodeMirror::editor.getCursor().line;
	}-*/;

	private native int getCursorColumn() /*-{
		return this.@ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.codeeditor.GWTCodeMirror::editor.getCursor().ch;
	}-*/;

	private native int getCursorIndex() /*-{
		var cm = this.@ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.codeeditor.GWTCodeMirror::editor;
		return cm.indexFromPos(cm.getCursor());
	}-*/;

	public void setAutoCompletionHandler(AutoCompletionHandler autoCompletionHandler) {
		this.autoCompletionHandler = autoCompletionHandler;
	}

	public void clearAutoCompletionHandler() {
		this.autoCompletionHandler = null;
	}

	public native void setValue(String value) /*-{
		this.@ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.codeeditor.GWTCodeMirror::editor.setValue(value == null ? "" : value);
	}-*/;

	public native String getValue() /*-{
		return this.@ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.codeeditor.GWTCodeMirror::editor.getValue();
	}-*/;

	public native String getLine(int line) /*-{
		return this.@ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.codeeditor.GWTCodeMirror::editor.getLine(line);
	}-*/;

	public native String getTextRange(EditorPosition start, EditorPosition end) /*-{
		var cm = this.@ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.codeeditor.GWTCodeMirror::editor;
		return cm.getRange(@ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.codeeditor.GWTCodeMirror::toPos(Lru/ralvotec/abi/modules/stimate/common/gwt/client/widgets/codeeditor/EditorPosition;)(start),
			@ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.codeeditor.GWTCodeMirror::toPos(Lru/ralvotec/abi/modules/stimate/common/gwt/client/widgets/codeeditor/EditorPosition;)(end));
	}-*/;

	public native void clearHistory() /*-{
		this.@ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.codeeditor.GWTCodeMirror::editor.clearHistory();
	}-*/;

	public TextMarker addTextMarker(EditorPosition start, EditorPosition end, String className) {
		TextMarkerOptions options = new TextMarkerOptions();
		options.setClassName(className);
		return addTextMarker(start, end, options);
	}

	/**
	 * The marker is kept so that {@link #clearTextMarks()} removes it.
	 */
	public TextMarker addTextMarker(EditorPosition start, EditorPosition end, TextMarkerOptions options) {
		TextMarker marker = markText(toPos(start), toPos(end), options.toJavaScriptObject());
		textMarkers.add(marker);
		return marker;
	}

	private native TextMarker markText(JavaScriptObject from, JavaScriptObject to, JavaScriptObject options) /*-{
		return this.@ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.codeeditor.GWTCodeMirror::editor.markText(from, to, options);
	}-*/;

	public void clearTextMarks() {
		for (TextMarker marker : textMarkers)
			marker.clear();
		textMarkers.clear();
	}

	public native LineWidget addLineWidget(int line, Element element) /*-{
		return this.@ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.codeeditor.GWTCodeMirror::editor.addLineWidget(line, element);
	}-*/;

	public void addHtmlWidget(EditorPosition position, Element element) {
		addWidget(toPos(position), element);
	}

	private native void addWidget(JavaScriptObject pos, Element element) /*-{
		this.@ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.codeeditor.GWTCodeMirror::editor.addWidget(pos, element, true);
	}-*/;

	public void scrollIntoView(int line, int column, int margin) {
		scrollIntoView(toPos(new EditorPosition(line, column)), margin);
	}

	private native void scrollIntoView(JavaScriptObject pos, int margin) /*-{
		this.@ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.codeeditor.GWTCodeMirror::editor.scrollIntoView(pos, margin);
	}-*/;

	public void setCursor(EditorPosition position) {
		setCursor(toPos(position));
	}

	private native void setCursor(JavaScriptObject pos) /*-{
		this.@ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.codeeditor.GWTCodeMirror::editor.setCursor(pos);
	}-*/;

	/**
	 * A disabled editor is read-only and shows no cursor.
	 */
	public native void disable() /*-{
		this.@ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.codeeditor.GWTCodeMirror::editor.setOption("readOnly", "nocursor");
	}-*/;

	public native void enable() /*-{
		this.@ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.codeeditor.GWTCodeMirror::editor.setOption("readOnly", false);
	}-*/;

	public native void refresh() /*-{
		this.@ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.codeeditor.GWTCodeMirror::editor.refresh();
	}-*/;

	/**
	 * The editor fills its element, so laying it out is measuring it again.
	 */
	@Override
	public void forceLayout() {
		refresh();
	}

	@Override
	public boolean isLayoutRunning() {
		return false;
	}

	@Override
	public boolean isOrWasLayoutRunning() {
		return false;
	}

	/**
	 * The editor is built on a detached element, so it measures itself again once on the page.
	 */
	@Override
	protected void onLoad() {
		super.onLoad();
		refresh();
	}

	private static JavaScriptObject toPos(EditorPosition position) {
		return toPos(position.getLineNumber(), position.getColumnNumber());
	}

	private static native JavaScriptObject toPos(int line, int ch) /*-{
		return $wnd.CodeMirror.Pos(line, ch);
	}-*/;
}
