/*
 * Carries a browser paste as a GWT event: the native clipboard event plus the element that held
 * focus when the paste happened. Handlers register under the shared TYPE key, and dispatch hands
 * the event to each one through onClipboardPasteEvent. Both values are set once in the constructor
 * and only read afterwards.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.grid;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerRegistration;

import elemental2.dom.ClipboardEvent;
import elemental2.dom.Element;

public class ClipboardPasteEvent extends GwtEvent<ClipboardPasteEvent.ClipboardPasteEventHandler> {

	public interface HasClipboardPasteEventHandlers {
		HandlerRegistration addClipboardPasteEventHandler(ClipboardPasteEventHandler handler);
	}

	public interface ClipboardPasteEventHandler extends EventHandler {
		void onClipboardPasteEvent(ClipboardPasteEvent event);
	}

	/**
	 * One static key shared by all instances, so a handler added under it receives every
	 * ClipboardPasteEvent fired on the same handler manager.
	 */
	public static final GwtEvent.Type<ClipboardPasteEventHandler> TYPE = new GwtEvent.Type<>();
	
	private final ClipboardEvent nativeEvent;
	private final Element focusedElement;

	public ClipboardPasteEvent(final ClipboardEvent nativeEvent, final Element focusedElement) {
		this.nativeEvent = nativeEvent;
		this.focusedElement = focusedElement;
	}

	@Override
	public Type<ClipboardPasteEventHandler> getAssociatedType() {
		return TYPE;
	}

	@Override
	protected void dispatch(ClipboardPasteEventHandler handler) {
		handler.onClipboardPasteEvent(this);
	}

	public ClipboardEvent getNativeEvent() {
		return nativeEvent;

	}

	public Element getFocusedElement() {
		return focusedElement;
	}

}
