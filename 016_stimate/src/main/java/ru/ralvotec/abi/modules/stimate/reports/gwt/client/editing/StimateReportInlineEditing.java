/*
 * Adds inline cell editing to a report page shown inside a frame. A click selects a cell, and a
 * double-click on an editable cell either opens a positioned field widget (when the cell's
 * metadata has a button or list) or switches the cell into content editing. A changed value is
 * sent to the report service on editor blur, frame focus-out or Enter. While that request is
 * pending, awaitingSetTextCell is set, and later focus or double-click targets are held until the
 * response arrives. The response removes the editor, applies the returned cell changes and, for
 * pages without a URL, resizes the frame to its content.
 */
package ru.ralvotec.abi.modules.stimate.reports.gwt.client.editing;

import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.google.gwt.dom.client.NodeList;
import com.google.gwt.dom.client.Style;
import com.google.gwt.dom.client.Style.Overflow;
import com.google.gwt.dom.client.Style.Position;
import com.google.gwt.dom.client.Style.Unit;
import com.google.gwt.dom.client.StyleElement;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.DoubleClickEvent;
import com.google.gwt.event.dom.client.DoubleClickHandler;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyDownEvent;
import com.google.gwt.event.dom.client.KeyDownHandler;
import com.google.gwt.event.dom.client.LoadEvent;
import com.google.gwt.user.client.ui.InsertPanel;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.widget.core.client.ComponentHelper;
import com.sencha.gxt.widget.core.client.container.SimpleContainer;
import com.sencha.gxt.widget.core.client.event.BlurEvent;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;

import ru.ralvotec.abi.gateway.common.model.Page;
import ru.ralvotec.abi.gateway.common.model.ReportChange;
import ru.ralvotec.abi.gateway.common.model.ReportChanges;
import ru.ralvotec.abi.gateway.core.model.StimateAsyncResponse;
import ru.ralvotec.abi.gateway.refbook.model.EditStyle;
import ru.ralvotec.abi.gateway.shared.StimateFieldMetadataBuilder;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateAsyncCall;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateAsyncResponseCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.StimateUIEventBus;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.TransactionPrintFormResizeEvent;
import ru.ralvotec.abi.modules.stimate.reports.gwt.client.resources.ReportsResources;
import ru.ralvotec.abi.modules.stimate.reports.gwt.client.rpc.ReportService;
import ru.ralvotec.abi.modules.stimate.reports.gwt.client.views.PageAbiFrameLayout;
import ru.ralvotec.common.gwt.client.events.FocusOutEvent;
import ru.ralvotec.common.gwt.client.events.FocusOutEvent.FocusOutHandler;
import ru.ralvotec.common.gwt.client.events.MultipleHandlerRegistration;
import ru.ralvotec.common.gwt.client.widgets.FrameExt;
import ru.ralvotec.common.shared.util.EnumUtils;
import ru.ralvotec.common.shared.util.Lists;

public class StimateReportInlineEditing {

	private final PageAbiFrameLayout frameLayout;
	private final FrameExt frame;
	private final Page page;

	/**
	 * Metadata keyed by cell path and built lazily by getMetadata; paths named in a server
	 * response are evicted so their metadata is rebuilt from the updated cell.
	 */
	private final Map<String, ReportCellMetadata> metadataCache = new HashMap<>();

	/**
	 * Holds the blur handler registration of the active editor so removeEditor can drop it before
	 * detaching the widget.
	 */
	private final MultipleHandlerRegistration editorHandlerRegistration = new MultipleHandlerRegistration();
	/**
	 * Stays set until removeEditor runs, while activeEditorCell is cleared as soon as the blur
	 * sends its request, so a second blur during the request does nothing.
	 */
	private ReportStimateField activeEditor;
	private boolean initialized;

	private ReportCell selectedCell;
	/**
	 * Non-null exactly while a setCellText request is in flight; clicks, double-clicks and
	 * focus-outs consult it to defer their work.
	 */
	private ReportCell awaitingSetTextCell;
	private ReportCell deferredFocusCell;
	private Element deferredDoubleClickElement;

	private ReportCell activeEditorCell;
	/**
	 * Cell text captured when editing starts; Escape writes it back as inner HTML.
	 */
	private String currentCellValue;

	public StimateReportInlineEditing(final PageAbiFrameLayout frameLayout) {
		this.frameLayout = frameLayout;
		this.frame = frameLayout.getFrame();
		this.page = frameLayout.getPage();
		// append container for fixed page
		if (!this.page.hasUrl()) {
			final Widget parent = this.frame.getParent();
			if (parent instanceof InsertPanel) {
				final SimpleContainer wrapper = new SimpleContainer();
				if (!this.page.hasUrl()) {
					wrapper.setResize(false);
					wrapper.getElement().getStyle().setOverflow(Overflow.AUTO);
				}
				final InsertPanel indexedPanel = (InsertPanel) parent;
				final int widgetIndex = indexedPanel.getWidgetIndex(this.frame);
				wrapper.setLayoutData(this.frame.getLayoutData());
				wrapper.setWidget(this.frame);
				indexedPanel.insert(wrapper, widgetIndex);
			}
		}
		// register frame handlers
		this.frame.addFrameDomHandler((ClickHandler) this::onFrameElementClicked, ClickEvent.getType());
		this.frame.addFrameDomHandler((DoubleClickHandler) this::onFrameElementDoubleClicked, DoubleClickEvent.getType());
		this.frame.addFrameDomHandler((FocusOutHandler) this::onFrameElementBlured, FocusOutEvent.TYPE);
		this.frame.addLoadHandler(this::onFrameLoaded);
		// Key handling covers only Escape (restore the saved text) and Enter (apply the value).
		this.frame.addFrameDomHandler((KeyDownHandler) this::onInsideEditorButtonsClick, KeyDownEvent.getType());
		// add bus listeners
		StimateUIEventBus.getInstance().addHandler(TransactionPrintFormResizeEvent.TYPE,
				(TransactionPrintFormResizeEvent.TransactionPrintFormResizeEventHandler) event -> {
					syncFrameSizeWithContet();
				});
	}

	public void cleanupView() {
		// cleanup edit box and selection
		this.removeEditor();
		this.selectCell(null);
	}

	/**
	 * Size is synced on every load, but styles are injected only on the first load because
	 * initialize sets the flag.
	 */
	private void onFrameLoaded(final LoadEvent e) {
		this.syncFrameSizeWithContet();
		if (!this.initialized) {
			this.initialize();
		}
	}

	private void initialize() {
		final Document frameDocument = this.frame.getFrameDocument();
		final StyleElement editorStyles = frameDocument.createStyleElement();
		editorStyles.setPropertyString("language", "text/css");
		editorStyles.setInnerText(ReportsResources.INSTANCE.reportInlineEditorInjectedStyles().getText());
		frameDocument.getHead().appendChild(editorStyles);
		this.initialized = true;
	}

	/**
	 * The target may not map to a cell, in which case selection is cleared. The editor is kept
	 * while a request is pending because the response handler removes it itself.
	 */
	private void onFrameElementClicked(final ClickEvent event) {
		final Element target = (Element) event.getNativeEvent().getEventTarget().cast();
		this.selectCell(ReportCell.of(target));
		if (this.awaitingSetTextCell == null) {
			this.removeEditor();
		}
	}

	/**
	 * During a pending request only the latest double-clicked element is kept and replayed after
	 * the response.
	 */
	private void onFrameElementDoubleClicked(final DoubleClickEvent event) {
		final Element target = (Element) event.getNativeEvent().getEventTarget().cast();
		if (this.awaitingSetTextCell != null) {
			this.deferredDoubleClickElement = target;
		} else {
			this.handleFrameElementDoubleClicked(target);
		}
	}

	private void handleFrameElementDoubleClicked(final Element element) {
		final ReportCell reportCell = ReportCell.of(element);
		// Cells without metadata, or whose metadata has neither a button or list nor the editable
		// flag, are ignored.
		if (reportCell == null || !this.isCellEditable(reportCell)) {
			return;
		}
		this.startEditing(reportCell);
	}

	private void startEditing(final ReportCell cell) {
		cell.beforeEditing();
		// save real content before editing
		this.currentCellValue = cell.getTextBeforeEdititng();
		// Cells with a button or list get a field widget; other editable cells are edited directly
		// in the document.
		if (this.hasEditor(cell)) {
			final ReportStimateField field = this.createEditor(cell);
			field.setValue(cell.getValue());
			this.activeEditor = field;
			this.activeEditorCell = cell;
		} else {
			cell.startContentEditing();
		}
	}

	private ReportStimateField createEditor(final ReportCell cell) {
		final ReportStimateField field = new ReportStimateField(this.getMetadata(cell));
		this.editorHandlerRegistration.add(field.addBlurHandler(e -> this.onEditorBlured(e)));
		final Style fieldStyle = field.getElement().getStyle();
		fieldStyle.setPosition(Position.ABSOLUTE);
		fieldStyle.setOverflow(Overflow.HIDDEN);
		// Width is never below 80 px: a 50 px cell gets an 80 px editor, and a 120 px cell keeps
		// 120 px.
		field.setWidth(Math.max(80, cell.getWidth()));
		final int left = cell.getAbsoluteLeft();
		final int top = cell.getAbsoluteTop();
		fieldStyle.setLeft(left, Unit.PX);
		fieldStyle.setTop(top, Unit.PX);
		// The editor is appended next to the frame element and placed at the cell's absolute
		// coordinates. It is then attached to frameLayout as a logical parent so the widget
		// lifecycle runs; removeEditor reverses both steps.
		this.frame.getElement().getParentElement().appendChild(field.getElement());
		ComponentHelper.setParent(this.frameLayout, field);
		ComponentHelper.doAttach(field);
		return field;
	}

	private ReportCellIdentity createCellIdentityFor(final ReportCell cell) {
		return new ReportCellIdentity(this.page.getViewIdent(), cell.getPath());
	}

	private void onEditorBlured(final BlurEvent e) {
		if (this.activeEditorCell == null) {
			return;
		}
		// The field's value is copied into the cell first so isTextChanged and the request text
		// reflect the edit.
		this.activeEditorCell.setValue(this.activeEditor.getValue());
		this.sendSetCellTextRequest(this.activeEditorCell);
		this.activeEditorCell = null;
	}

	private void onFrameElementBlured(final FocusOutEvent event) {
		final ReportCell reportCell = ReportCell.of((Element) event.getNativeEvent().getEventTarget().cast());
		// Routed through applyCellValue so a focus-out during a pending request only records the
		// cell.
		this.applyCellValue(reportCell);
	}


	private void onInsideEditorButtonsClick(final KeyDownEvent event) {
		final ReportCell cell = ReportCell.of((Element) event.getNativeEvent().getEventTarget().cast());
		if (event.getNativeKeyCode() == KeyCodes.KEY_ESCAPE) {
			if (cell != null && cell.isContentEditable()) {
				// Escape restores the saved text without contacting the server.
				cell.getContentElement().setInnerHTML(this.currentCellValue);
				cell.finishEditing();
			}
		} else if (event.getNativeKeyCode() == KeyCodes.KEY_ENTER) {
			this.applyCellValue(cell);
			if (cell != null) {
				cell.finishEditing();
			}
		}
	}

	/**
	 * During a pending request the cell is stored and focused after the response. Otherwise only
	 * content-editable cells are sent, since field editors send through onEditorBlured.
	 */
	private void applyCellValue(final ReportCell reportCell) {
		if (this.awaitingSetTextCell != null) {
			this.deferredFocusCell = reportCell;
		} else {
			if (reportCell != null && reportCell.isContentEditable()) {
				this.sendSetCellTextRequest(reportCell);
			}
		}
	}

	private void sendSetCellTextRequest(final ReportCell cell) {
		// don't send request on unchanged value
		if (!cell.isTextChanged()) {
			this.removeEditor();
			cell.finishEditing();
			return;
		}
		final ReportCellIdentity cellIdentity = this.createCellIdentityFor(cell);
		// Set before the asynchronous call so events arriving in the meantime are deferred.
		this.awaitingSetTextCell = cell;
		StimateAsyncCall.doCall(() -> {
			final String text = cell.getValue().getText();
			ReportService.Async.setCellText(cellIdentity, text, new StimateAsyncResponseCallback<ReportChanges>() {
				// Runs for both success and failure; a null result skips applying changes but the
				// editor is still removed and editing finished.
				@Override
				protected void onAny(final StimateAsyncResponse<ReportChanges> result, final Throwable caught) {
					// remove editor after receiving response
					StimateReportInlineEditing.this.removeEditor();
					cell.finishEditing();
					// update changed
					if (result != null) {
						StimateReportInlineEditing.this.applyReportChanges(result.getResult());
					}
					StimateReportInlineEditing.this.syncFrameSizeWithContet();
					// if user clicks on another cell during await
					StimateReportInlineEditing.this.awaitingSetTextCell = null;
					if (StimateReportInlineEditing.this.deferredFocusCell != null) {
						StimateReportInlineEditing.this.deferredFocusCell.getContentElement().focus();
						StimateReportInlineEditing.this.deferredFocusCell = null;
					} else if (StimateReportInlineEditing.this.deferredDoubleClickElement != null) {
						StimateReportInlineEditing.this.handleFrameElementDoubleClicked(StimateReportInlineEditing.this.deferredDoubleClickElement);
						StimateReportInlineEditing.this.deferredDoubleClickElement = null;
					}
				}
			});
		});
	}

	private void applyReportChanges(final ReportChanges changes) {
		if (Lists.isNullOrEmpty(changes.getChanges())) {
			return;
		}
		for (final ReportChange change : changes.getChanges()) {
			final String path = change.getPath();
			// Evicting the cached metadata makes the next getMetadata rebuild it from the changed
			// cell's edit style.
			this.metadataCache.remove(path);
			final ReportCell cell = this.findCell(path);
			if (cell != null) {
				cell.applyChanges(change);
			}
		}
	}

	private ReportCell findCell(String path) {
		// Backslashes are doubled before comparing with the data-path attribute: a path a\b
		// matches an attribute value a\\b.
		path = path.replace("\\", "\\\\");
		final Queue<Node> queue = new ArrayDeque<>();
		// Breadth-first walk over all nodes under the body. Only element nodes are compared, and
		// the first match in level order is returned; null if none matches.
		NodeList<Node> nodes = this.frame.getFrameDocument().getBody().getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			final Node node = nodes.getItem(i);
			queue.add(node);
		}
		while (!queue.isEmpty()) {
			final Node node = queue.poll();
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				final Element el = (Element) node.cast();
				if (path.equals(el.getAttribute("data-path"))) {
					return ReportCell.of(el);
				}
			}
			nodes = node.getChildNodes();
			for (int i = 0; i < nodes.getLength(); i++) {
				queue.add(nodes.getItem(i));
			}
		}
		return null;
	}

	private boolean isCellEditable(final ReportCell cell) {
		final ReportCellMetadata cellMetadata = this.getMetadata(cell);
		// Editable means a button or list, or the editable flag; hasEditor below requires the
		// button or list alone.
		return cellMetadata != null && (cellMetadata.hasButtonOrList() || cellMetadata.isEditable());
	}

	private boolean hasEditor(final ReportCell cell) {
		final ReportCellMetadata cellMetadata = this.getMetadata(cell);
		return cellMetadata != null && cellMetadata.hasButtonOrList();
	}

	/**
	 * Metadata is created once per path and reused until applyReportChanges evicts it.
	 */
	private ReportCellMetadata getMetadata(final ReportCell cell) {
		final String path = cell.getPath();
		ReportCellMetadata metadata = this.metadataCache.get(path);
		if (metadata == null) {
			metadata = this.createEditorMetadata(cell);
			this.metadataCache.put(path, metadata);
		}
		return metadata;
	}

	private ReportCellMetadata createEditorMetadata(final ReportCell cell) {
		// The edit style is a bitmask: the button bit adds an onEdit handler and the comboBox bit
		// an onCloseUpList handler, and both may be set at once.
		final int editStyle = cell.getEditStyle();
		final StimateFieldMetadataBuilder fieldMetadataBuilder = new StimateFieldMetadataBuilder();
		fieldMetadataBuilder.editStyle(editStyle);
		if (EnumUtils.checkBit(EditStyle.button, editStyle)) {
			fieldMetadataBuilder.onEdit("handler");
		}
		if (EnumUtils.checkBit(EditStyle.comboBox, editStyle)) {
			fieldMetadataBuilder.onCloseUpList("handler");
		}
		return new ReportCellMetadata(this.createCellIdentityFor(cell), fieldMetadataBuilder.asColumnMetadata());
	}

	/**
	 * Passing null only clears the current selection; the previous cell is always deselected
	 * first.
	 */
	private void selectCell(final ReportCell cell) {
		if (this.selectedCell != null) {
			this.selectedCell.setSelected(false);
		}
		this.selectedCell = cell;
		if (this.selectedCell != null) {
			this.selectedCell.setSelected(true);
		}
	}

	/**
	 * Does nothing without an editor; otherwise handlers are removed, the widget is detached and
	 * its element taken out of the DOM.
	 */
	private void removeEditor() {
		if (this.activeEditor == null) {
			return;
		}
		this.editorHandlerRegistration.removeAllHandlers();
		ComponentHelper.doDetach(this.activeEditor);
		this.activeEditor.getElement().removeFromParent();
		this.activeEditor = null;
	}

	private void syncFrameSizeWithContet() {
		// Pages with a URL keep their own size; for others the frame takes the body's scroll
		// height and width, and nothing happens before the frame document exists.
		if (this.page.hasUrl()) {
			return;
		}
		final Document frameDocument = this.frame.getFrameDocument();
		if (frameDocument == null) {
			return;
		}
		this.frame.setHeight(frameDocument.getBody().getScrollHeight() + "px");
		this.frame.setWidth(frameDocument.getBody().getScrollWidth() + "px");
	}
}
