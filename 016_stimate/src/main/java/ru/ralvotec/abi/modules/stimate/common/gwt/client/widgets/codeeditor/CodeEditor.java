/*
 * Wraps a GWTCodeMirror widget as a layout composite. The editor's scripts and stylesheets are
 * injected into the page once, when the class is first initialized. Callers choose a language mode
 * from the MODE_ constants, load text with setValue and later ask hasChanges whether it was
 * edited. Most other methods pass straight through to the wrapped widget. The error helpers mark
 * text ranges or attach message widgets styled with the errorMarker class. Enabled and disabled
 * states are mirrored onto the wrapped editor, which is redrawn after each change.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.codeeditor;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.HeadElement;
import com.google.gwt.dom.client.ScriptElement;
import com.google.gwt.dom.client.StyleInjector;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.resources.client.TextResource;
import com.google.gwt.user.client.DOM;

import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;

public class CodeEditor extends CompositeLayout {

	/**
	 * Mode names passed to GWTCodeMirror; the static block below injects the scripts for these
	 * modes.
	 */
	public static final String MODE_ABL = "text/x-abl";
	public static final String MODE_DIFF = "text/x-diff";
	public static final String MODE_XML = "text/xml";
	public static final String MODE_PGSQL = "text/x-sql";

	//
	// Styling
	//
	public interface CodeEditorStyle extends CssResource {
		String errorMarker();
	}

	public interface CodeEditorResources extends ClientBundle {
		@Source("codeeditor.css")
		CodeEditorStyle css();
	}

	public static final CodeEditorResources RESOURCES = GWT.create(CodeEditorResources.class);
	public static final CodeEditorStyle STYLE = RESOURCES.css();

	/**
	 * This is a static field initializer, so the errorMarker stylesheet is injected at class
	 * initialization, before the later static block injects the scripts.
	 */
	static boolean[] _injected = { STYLE.ensureInjected() };

	//
	// Scripts
	//
	private static class JavaScriptInjector {

		/**
		 * Each call appends a new inline script element to the page head, and the browser runs it
		 * on insertion, so injecting the same source twice runs it twice.
		 */
		public static void inject(String javascript) {
			HeadElement head = getHead();
			ScriptElement element = createScriptElement();
			element.setText(javascript);
			head.appendChild(element);
		}

		private static ScriptElement createScriptElement() {
			ScriptElement script = Document.get().createScriptElement();
			script.setAttribute("language", "javascript");
			return script;
		}

		private static HeadElement head;

		/**
		 * The first head element is looked up once and cached in the static field; the assert is
		 * checked only when assertions are enabled.
		 */
		private static HeadElement getHead() {
			if (head == null) {
				Element element = Document.get().getElementsByTagName("head").getItem(0);
				assert element != null : "HTML Head element required";
				HeadElement head = HeadElement.as(element);
				JavaScriptInjector.head = head;
			}

			return head;
		}

	}

	public interface CodeMirrorSources extends ClientBundle {
		@Source("codemirror.js")
		TextResource codeMirrorJs();

		@Source("codemirror.css")
		TextResource codeMirrorCss();

		@Source("show-hint.js")
		TextResource showHintJs();

		@Source("show-hint.css")
		TextResource showHintCss();

		@Source("abl.js")
		TextResource ablJs();

		@Source("diff.js")
		TextResource diffJs();

		@Source("xml.js")
		TextResource xmlJs();

		@Source("sql.js")
		TextResource sqlJs();
	}

	private static final CodeMirrorSources sources = GWT.create(CodeMirrorSources.class);

	static {

		// Runs once per page before any CodeEditor is constructed. The core script goes in first
		// and the two stylesheets last, and every instance shares them.
		JavaScriptInjector.inject(sources.codeMirrorJs().getText());

		JavaScriptInjector.inject(sources.showHintJs().getText());

		JavaScriptInjector.inject(sources.ablJs().getText());

		JavaScriptInjector.inject(sources.diffJs().getText());

		JavaScriptInjector.inject(sources.xmlJs().getText());

		JavaScriptInjector.inject(sources.sqlJs().getText());

		StyleInjector.inject(sources.codeMirrorCss().getText());

		StyleInjector.inject(sources.showHintCss().getText());
	}

	private final GWTCodeMirror cm;

	public CodeEditor() {
		// By default, ABL mode is enabled
		initWidget(cm = new GWTCodeMirror(CodeEditor.MODE_ABL));
	}

	public CodeEditor(String mode) {
		initWidget(cm = new GWTCodeMirror(mode));
	}

	/**
	 * Holds the text as the editor returned it in setValue. It stays null until the first setValue
	 * call, which keeps hasChanges false until then.
	 */
	private String initialText;

	/**
	 * Clearing history keeps the loaded text from being undone away. Reading the value back stores
	 * the editor's form of the text, not the argument, so later comparisons are against what the
	 * editor actually holds.
	 */
	public void setValue(String value) {
		cm.setValue(value);
		cm.clearHistory();

		initialText = cm.getValue();
	}

	/**
	 * Example: load "a" and type "b", giving "ab", which differs, so the result is true. Deleting
	 * the "b" brings the text back to "a", and the result is false again.
	 */
	public boolean hasChanges() {
		return (initialText != null && !initialText.equals(getValue())) ? true : false;
	}

	public String getValue() {
		return cm.getValue();
	}

	/**
	 * Clearing first means repeated calls move the highlighted range instead of piling up marks.
	 */
	public void replaceErrorSelection(EditorPosition start, EditorPosition end) {
		cm.clearTextMarks();
		cm.addTextMarker(start, end, "error");
	}

	/**
	 * Marks from the first non-space character to the end of the line, so indentation is left
	 * unmarked. For example, "    x = 1" has 9 characters and is marked from column 4 to 9.
	 */
	public void addLineError(int line, String errorText) {
		final String lineText = cm.getLine(line);
		final int spaceCount = startingSpacesCount(lineText);
		EditorPosition start = new EditorPosition(line, spaceCount);
		EditorPosition end = new EditorPosition(line, lineText.length());
		addErrorMarker(start, end, errorText);
	}

	/**
	 * The loop stops before the last character, so "   " gives 2, an empty or one-character string
	 * gives 0, and a tab ends the count.
	 */
	private int startingSpacesCount(final String text) {
		int spaceCount = 0;
		for (int i = 0; i < text.length() - 1; i++) {
			if (text.charAt(i) == ' ') spaceCount++; else break;
		}
		return spaceCount;
	}

	/**
	 * The marker shows the error text as a tooltip, clears itself when the cursor enters its
	 * range, and is returned to the caller.
	 */
	public GWTCodeMirror.TextMarker addErrorMarker(EditorPosition start, EditorPosition end, String errorText) {
		TextMarkerOptions options = new TextMarkerOptions();
		options.setClassName(STYLE.errorMarker());
		options.setClearOnEnter(true);
		options.setTitle(errorText);
		return addTextMarker(start, end, options);
	}

	/**
	 * Builds a span that shows the error text with the same class and title as marker errors. With
	 * withOffset, the span is wrapped after one &nbsp; for each leading space of that line, so a
	 * line with 4 spaces of indentation puts the message at column 4.
	 */
	public GWTCodeMirror.LineWidget addLineWidgetError(int line, String errorText, boolean withOffset) {
		Element span = DOM.createSpan();
		span.setClassName(STYLE.errorMarker());
		span.setTitle(errorText);
		span.setInnerText(errorText);
		if (withOffset) {
			Element wrap = DOM.createSpan();
			wrap.setInnerHTML(Strings.repeat("&nbsp;", startingSpacesCount(cm.getLine(line))));
			wrap.appendChild(span);
			return addLineWidget(line, wrap);

		} else {
			return addLineWidget(line, span);
		}
	}

	public void setAutoCompletionHandler(GWTCodeMirror.AutoCompletionHandler autoCompletionHandler) {
		cm.setAutoCompletionHandler(autoCompletionHandler);
	}

	public void addHtmlWidget(EditorPosition position, Element element) {
		cm.addHtmlWidget(position, element);
	}

	public GWTCodeMirror.LineWidget addLineWidget(int line, Element element) {
		return cm.addLineWidget(line, element);
	}

	public GWTCodeMirror.TextMarker addTextMarker(EditorPosition start, EditorPosition end, TextMarkerOptions options) {
		return cm.addTextMarker(start, end, options);
	}

	public String getTextRange(EditorPosition start, EditorPosition end) {
		return cm.getTextRange(start, end);
	}

	public void clearAutoCompletionHandler() {
		cm.clearAutoCompletionHandler();
	}

	public void clearTextMarks() {
		cm.clearTextMarks();
	}

	public void clearHistory() {
		cm.clearHistory();
	}

	public void scrollIntoView(int linePos, int colPos, int margin) {
		cm.scrollIntoView(linePos, colPos, margin);
	}

	public void setCursor(EditorPosition pos) {
		cm.setCursor(pos);
	}

	/**
	 * On every attach, the last loaded text is applied again and undo history is reset, so edits
	 * made before a detach are replaced. Nothing happens when the loaded text is null or empty.
	 */
	@Override
	protected void onAttach() {
		super.onAttach();
		if (!Strings.isNullOrEmpty(initialText)) setValue(initialText);
	}

	@Override
	protected void onDetach() {
		super.onDetach();
	}

	/**
	 * The wrapped editor is refreshed after each toggle so it redraws in its new state; onEnable
	 * does the same.
	 */
	@Override
	protected void onDisable() {
		super.onDisable();
		cm.disable();
		cm.refresh();
	}

	@Override
	protected void onEnable() {
		super.onEnable();
		cm.enable();
		cm.refresh();
	}

}
