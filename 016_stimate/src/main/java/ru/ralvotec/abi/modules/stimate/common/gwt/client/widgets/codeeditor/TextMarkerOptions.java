package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.codeeditor;

import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.dom.client.Element;

/**
 * Plain Java holder for editor mark options. It is turned into a fresh JavaScript object on each
 * toJavaScriptObject call, so later changes to this holder do not affect marks already added.
 */
public class TextMarkerOptions {

	// Assigns a CSS class to the marked stretch of text.
	private String className;

	// Determines whether text inserted on the left of the marker will end up inside or outside of it. 
	private boolean inclusiveLeft;

	// Like inclusiveLeft, but for the right side. 
	private boolean inclusiveRight;

	// Atomic ranges act as a single unit when cursor movememnt is concerned — i.e. it is impossible to place 
	// the cursor inside of them. In atomic ranges, inclusiveLeft and inclusiveRight have a different meaning 
	// — they will prevent the cursor from being placed respectively directly before and directly after the range.
	private boolean atomic;

	// If a range is collapsed, it will, when selected, be treated as a single atom. When one end of a selection 
	// is inside, and the other outside such a range, the selection will be extended until it covers the entire 
	// range. When the selection is entirely inside such range, the selection will be shrunk to cover only 
	// the start or end of the range.
	private boolean collapsed;

	// When enabled, will cause the mark to clear itself whenever the cursor enters its range.
	private boolean clearOnEnter;

	// Determines whether the mark is automatically cleared when it becomes empty. Default is true. 
	private boolean clearWhenEmpty = true;

	// Use a given node to display this range. Implies inclusiveLeft and inclusiveRight to be false, and will ignore 
	// copies of the range that end up in the undo history, or might re-appear as a result of clearing and re-adding 
	// a range with clearHistory.
	private Element replacedWith;

	// When the target document is linked to other documents, you can set handleMouseEvents to true to have mouse 
	// events on this mark fired on the signalling document.
	private boolean handleMouseEvents;

	// A read-only span can, as long as it is not cleared, not be modified except by calling setValue to reset the 
	// whole document. Note: adding a read-only span currently clears the undo history of the editor, because 
	// existing undo events being partially nullified by read-only spans would corrupt the history (in the 
	// current implementation).
	private boolean readOnly;

	// When set to true (default is false), adding this marker will create an event in the undo history that can be 
	// individually undone (clearing the marker).
	private boolean addToHistory;

	// Can be used to specify an extra CSS class to be applied to the leftmost span that is part of the marker.
	private String startStyle;

	// Equivalent to startStyle, but for the rightmost span.
	private String endStyle;

	// A string of CSS to be applied to the covered text. For example "color: #fe3".
	private String css;

	// When given, add a title attribute to the marked text, which will show up as a tooltip when the mouse hovers over it.
	private String title;

	// When the target document is linked to other documents, you can set shared to true to make the marker appear in all 
	// documents. By default, a marker appears only in its target document.
	private boolean shared;

	/**
	 * Every boolean starts false except clearWhenEmpty, which starts true like the editor default,
	 * and every reference starts null. With the copy rule in
	 * toJavaScriptObject, a new instance sends an empty options object.
	 */
	public TextMarkerOptions() {
		super();
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public boolean isInclusiveLeft() {
		return inclusiveLeft;
	}

	public void setInclusiveLeft(boolean inclusiveLeft) {
		this.inclusiveLeft = inclusiveLeft;
	}

	public boolean isInclusiveRight() {
		return inclusiveRight;
	}

	public void setInclusiveRight(boolean inclusiveRight) {
		this.inclusiveRight = inclusiveRight;
	}

	public boolean isAtomic() {
		return atomic;
	}

	public void setAtomic(boolean atomic) {
		this.atomic = atomic;
	}

	public boolean isCollapsed() {
		return collapsed;
	}

	public void setCollapsed(boolean collapsed) {
		this.collapsed = collapsed;
	}

	public boolean isClearOnEnter() {
		return clearOnEnter;
	}

	public void setClearOnEnter(boolean clearOnEnter) {
		this.clearOnEnter = clearOnEnter;
	}

	public boolean isClearWhenEmpty() {
		return clearWhenEmpty;
	}

	public void setClearWhenEmpty(boolean clearWhenEmpty) {
		this.clearWhenEmpty = clearWhenEmpty;
	}

	public Element getReplacedWith() {
		return replacedWith;
	}

	public void setReplacedWith(Element replacedWith) {
		this.replacedWith = replacedWith;
	}

	public boolean isHandleMouseEvents() {
		return handleMouseEvents;
	}

	public void setHandleMouseEvents(boolean handleMouseEvents) {
		this.handleMouseEvents = handleMouseEvents;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public boolean isAddToHistory() {
		return addToHistory;
	}

	public void setAddToHistory(boolean addToHistory) {
		this.addToHistory = addToHistory;
	}

	public String getStartStyle() {
		return startStyle;
	}

	public void setStartStyle(String startStyle) {
		this.startStyle = startStyle;
	}

	public String getEndStyle() {
		return endStyle;
	}

	public void setEndStyle(String endStyle) {
		this.endStyle = endStyle;
	}

	public String getCss() {
		return css;
	}

	public void setCss(String css) {
		this.css = css;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public boolean isShared() {
		return shared;
	}

	public void setShared(boolean shared) {
		this.shared = shared;
	}

	/**
	 * Arguments are positional and must stay in the same order as the native method's parameters.
	 * Adding a field means updating the field list, this call, the native signature and the copy
	 * lines together.
	 */
	public JavaScriptObject toJavaScriptObject() {
		return toJavaScriptObject(
			className, 
			inclusiveLeft,
			inclusiveRight,
			atomic,
			collapsed,
			clearOnEnter,
			clearWhenEmpty,
			replacedWith,
			handleMouseEvents,
			readOnly,
			addToHistory,
			startStyle,
			endStyle,
			css,
			title,
			shared
		);
	}

	/**
	 * Only truthy values are copied. false, null and empty strings leave the key out entirely, so
	 * the editor falls back to its own default for that option. clearWhenEmpty is the exception: it is
	 * copied only when false, since the editor default is true. The other copied booleans are always
	 * true, the Element is passed as a DOM node, and the
	 * object is built anew on each call.
	 */
	private native JavaScriptObject toJavaScriptObject(
		String className,
		boolean inclusiveLeft,
		boolean inclusiveRight,
		boolean atomic,
		boolean collapsed,
		boolean clearOnEnter,
		boolean clearWhenEmpty,
		Element replacedWith,
		boolean handleMouseEvents,
		boolean readOnly,
		boolean addToHistory,
		String startStyle,
		String endStyle,
		String css, 
		String title,
		boolean shared
	) /*-{
		var options = {};
		if (className) options.className = className;
		if (inclusiveLeft) options.inclusiveLeft = inclusiveLeft;
		if (inclusiveRight) options.inclusiveRight = inclusiveRight;
		if (atomic) options.atomic = atomic;
		if (collapsed) options.collapsed = collapsed;
		if (clearOnEnter) options.clearOnEnter = clearOnEnter;
		if (!clearWhenEmpty) options.clearWhenEmpty = clearWhenEmpty;
		if (replacedWith) options.replacedWith = replacedWith;
		if (handleMouseEvents) options.handleMouseEvents = handleMouseEvents;
		if (readOnly) options.readOnly = readOnly;
		if (addToHistory) options.addToHistory = addToHistory;
		if (startStyle) options.startStyle = startStyle;
		if (endStyle) options.endStyle = endStyle;
		if (css) options.css = css;
		if (title) options.title = title;
		if (shared) options.shared = shared;
		return options;
	}-*/;

}
