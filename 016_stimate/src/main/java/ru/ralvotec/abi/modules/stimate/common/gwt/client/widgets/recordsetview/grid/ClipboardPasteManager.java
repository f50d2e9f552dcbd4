/*
 * Turns every paste on the page into a ClipboardPasteEvent for registered handlers. The single
 * instance is built when the class loads, and its constructor adds one window-level paste listener
 * that stays for the life of the page. On each paste it reads the document's active element at
 * that moment and fires the event through its own handler manager to whatever handlers are
 * registered then.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.grid;

import com.google.gwt.event.shared.HandlerManager;
import com.google.gwt.event.shared.HandlerRegistration;

import elemental2.dom.ClipboardEvent;
import elemental2.dom.DomGlobal;
import elemental2.dom.Element;
import elemental2.dom.Event;
import elemental2.dom.EventListener;

import jsinterop.base.Js;

public class ClipboardPasteManager implements ClipboardPasteEvent.HasClipboardPasteEventHandlers {

	private final HandlerManager handlerManager = new HandlerManager(this);
	private static ClipboardPasteManager instance = new ClipboardPasteManager();

	private ClipboardPasteManager() {

		DomGlobal.window.addEventListener("paste", new EventListener() {

			@Override
			public void handleEvent(Event event) {
				ClipboardEvent clipboardEvent = (ClipboardEvent) (Object) event;
				handlerManager.fireEvent(new ClipboardPasteEvent(clipboardEvent, getFocusedElement()));
			}

		});
	}

	public static ClipboardPasteManager get() {
		return instance;
	}

	@Override
	public HandlerRegistration addClipboardPasteEventHandler(ClipboardPasteEvent.ClipboardPasteEventHandler handler) {

		return handlerManager.addHandler(ClipboardPasteEvent.TYPE, handler);
	}

	private static Element getFocusedElement() {
		// Reads activeElement as a plain property and casts it to Element without a runtime check.
		return Js.asAny(Js.asPropertyMap(DomGlobal.document).get("activeElement")).cast();
	}

}
