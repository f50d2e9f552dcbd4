/*
 * Wraps a rendered report cell in the DOM and keeps its state as properties on the cell element
 * itself (recordValue, editing, textBeforeEdititng), so any wrapper later made for the same
 * element sees the same state. Editing runs in order: beforeEditing records the content HTML,
 * startContentEditing makes the content editable and focuses it, isTextChanged compares against
 * the record, and finishEditing clears it. applyChanges applies server-sent styling and text.
 */
package ru.ralvotec.abi.modules.stimate.reports.gwt.client.editing;

import com.google.common.base.Objects;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NodeList;
import com.google.gwt.dom.client.Style;

import ru.ralvotec.abi.gateway.common.model.ReportChange;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.ColorUtils;
import ru.ralvotec.common.shared.util.SafeUtils;

class ReportCell {
	static final String ATTR_DATA_PATH = "data-path";

	private Element cellElement;
	private Element contentElement;

	/**
	 * Walks up from the given element, which may be a nested span, to the nearest element that has
	 * data-path, itself included; returns null if no ancestor has it.
	 */
	static ReportCell of(Element element) {
		Element el = element;
		while (el != null) {
			if (el.hasAttribute(ATTR_DATA_PATH)) {
				break;
			}
			el = el.getParentElement();
		}
		return el != null ? new ReportCell(el) : null;
	}

	private ReportCell(Element el) {
		this.cellElement = el;
		this.contentElement = findContentElement();
		if (contentElement == null) {
			throw new NullPointerException("Content element is null");
		}
	}

	String getPath() {
		String path = cellElement.getAttribute(ATTR_DATA_PATH);
		// The literal "\\\\" is two backslash characters and "\\" is one, so a path stored as a\\b
		// is returned as a\b.
		return path != null ? path.replace("\\\\", "\\") : null;
	}

	Element getCellElement() {
		return cellElement;
	}

	Element getContentElement() {
		return contentElement;
	}

	void setSelected(boolean b) {
		if (b) {
			cellElement.addClassName("abi-editor-cell-selected");
		} else {
			cellElement.removeClassName("abi-editor-cell-selected");
		}
	}

	int getWidth() {
		return cellElement.getOffsetWidth();
	}

	int getHeight() {
		return cellElement.getOffsetHeight();
	}

	int getAbsoluteLeft() {
		return cellElement.getAbsoluteLeft();
	}

	int getAbsoluteTop() {
		return cellElement.getAbsoluteTop();
	}

	RecordValue getValue() {
		// The value stored by setValue is preferred; without one, a value is built with a null id
		// and the visible text.
		RecordValue value = (RecordValue) cellElement.getPropertyObject("recordValue");
		if (value == null) {
			value = new RecordValue(null, this.getContentElement().getInnerText());
		}
		return value;
	}

	void setValue(RecordValue value) {
		String newText = "";
		if (value != null) {
			// Text is shown when present, otherwise the id; a null value blanks the text but
			// leaves any earlier stored recordValue in place.
			newText = value.getText() != null ? value.getText() : value.getId();
			cellElement.setPropertyObject("recordValue", new RecordValue(value.getId(), value.getText()));
		}
		contentElement.setInnerText(newText);
	}

	void setContentEditable(boolean b) {
		if (b) {
			contentElement.setAttribute("contenteditable", "true");
		} else {
			contentElement.removeAttribute("contenteditable");
		}
	}

	boolean isContentEditable() {
		return contentElement.hasAttribute("contenteditable");
	}

	/**
	 * Включить редактирование содержимого ячейки. Фокус будет передан в элемент с
	 * контентом.
	 */
	void startContentEditing() {
		setContentEditable(true);
		// Focus is deferred until the current event handling has finished, after the element has
		// become editable.
		Scheduler.get().scheduleDeferred(() -> {
			contentElement.focus();
		});
	}

	boolean isTextChanged() {
		// Outside an edit session this always reports no change; inside one it compares inner
		// HTML, not plain text.
		if (!isEdititng()) {
			return false;
		}

		return !Objects.equal(this.getTextBeforeEdititng(), contentElement.getInnerHTML());
	}

	void beforeEditing() {
		setEditing(true);
		setTextBeforeEdititng(contentElement.getInnerHTML());
	}

	void finishEditing() {
		setContentEditable(false);
		setEditing(false);
		setTextBeforeEdititng(null);
	}

	String getText() {
		return contentElement.getInnerText();
	}

	int getEditStyle() {
		// A missing or non-numeric attribute yields the fallback 0 passed to SafeUtils.toInteger.
		return SafeUtils.toInteger(cellElement.getAttribute("edit-style"), 0);
	}

	void applyChanges(ReportChange change) {
		Style style = cellElement.getStyle();

		// Only non-null fields are applied, so a partial change leaves the other styles and the
		// text untouched; colors are converted from Delphi color values.
		if (change.getColor() != null) {
			// цвет ячейки
			style.setBackgroundColor(ColorUtils.delphiColorToHtmlColor(change.getColor()));
		}

		if (change.getFontColor() != null) {
			// цвет шрифта
			style.setColor(ColorUtils.delphiColorToHtmlColor(change.getFontColor()));
		}

		if (change.getFontName() != null) {
			// шрифт
			style.setProperty("fontFamily", change.getFontName());
		}

		if (change.getFontSize() != null) {
			// размер шрифта
			style.setFontSize(change.getFontSize(), Style.Unit.PX);
		}

		if (change.getText() != null) {
			contentElement.setInnerText(change.getText());
		}
	}

	String getTextBeforeEdititng() {
		return cellElement.getPropertyString("textBeforeEdititng");
	}

	private Element findContentElement() {
		NodeList<Element> spans = cellElement.getElementsByTagName("span");
		// The first span descendant holds the text; a cell without spans uses itself.
		Element contentElement = spans.getLength() > 0 ? spans.getItem(0) : cellElement;
		return contentElement;
	}

	private void setTextBeforeEdititng(String textBeforeEdititng) {
		cellElement.setPropertyString("textBeforeEdititng", textBeforeEdititng);
	}

	private boolean isEdititng() {
		// An unset property reads as false.
		return cellElement.getPropertyBoolean("editing");
	}

	private void setEditing(boolean b) {
		cellElement.setPropertyBoolean("editing", b);
	}
}
