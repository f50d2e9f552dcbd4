/*
 * Grid-level counterpart of the clipboard paste event: it holds the same native clipboard event
 * and focused element, and StimateGrid fires it only for pastes whose focus lies inside that grid.
 * Handlers added under TYPE receive it through onGridPasteEvent.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.grid;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerRegistration;

import elemental2.dom.ClipboardEvent;
import elemental2.dom.Element;

public class GridPasteEvent extends GwtEvent<GridPasteEvent.GridPasteEventHandler> {

	public interface HasGridPasteEventHandlers {
		HandlerRegistration addGridPasteEventHandler(GridPasteEventHandler handler);
	}

	public interface GridPasteEventHandler extends EventHandler {
		void onGridPasteEvent(GridPasteEvent event);
	}

	public static final GwtEvent.Type<GridPasteEventHandler> TYPE = new GwtEvent.Type<>();

	/**
	 * Kept as the native event so handlers can read the clipboard data from it; both fields are
	 * set once in the constructor.
	 */
	private final ClipboardEvent nativeEvent;
	private final Element focusedElement;

	public GridPasteEvent(final ClipboardEvent nativeEvent, final Element focusedElement) {
		this.nativeEvent = nativeEvent;
		this.focusedElement = focusedElement;
	}

	@Override
	public Type<GridPasteEventHandler> getAssociatedType() {
		return TYPE;
	}

	@Override
	protected void dispatch(GridPasteEventHandler handler) {
		handler.onGridPasteEvent(this);
	}

	public ClipboardEvent getNativeEvent() {
		return nativeEvent;

	}

	public Element getFocusedElement() {
		return focusedElement;
	}

}
