/*
 * A Frame that hooks into its inner document after the frame is written or reattached.
 * doAttachFrame stores the content document's root element in el, sinks context-menu, mouse and
 * registered event types on it, and routes events through onFrameEvent to the optional context
 * menu and a separate HandlerManager. wrapAnchor then wraps each link in that document so a click
 * passes the link's attributes to anchorClickExtHandler; a true result cancels navigation. write
 * and reattach run detach, attach and wrap in that order. While el is null, sinking and wrapping
 * do nothing.
 */
package ru.ralvotec.common.gwt.client.widgets;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.core.client.Scheduler.ScheduledCommand;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.FrameElement;
import com.google.gwt.dom.client.IFrameElement;
import com.google.gwt.dom.client.NodeList;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.DomEvent;
import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerManager;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.EventListener;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Frame;
import com.sencha.gxt.core.client.Style;
import com.sencha.gxt.core.shared.event.CancellableEvent;
import com.sencha.gxt.core.shared.event.GroupingHandlerRegistration;
import com.sencha.gxt.widget.core.client.ComponentHelper;
import com.sencha.gxt.widget.core.client.event.BeforeShowContextMenuEvent;
import com.sencha.gxt.widget.core.client.event.HideEvent;
import com.sencha.gxt.widget.core.client.event.ShowContextMenuEvent;
import com.sencha.gxt.widget.core.client.menu.Menu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import ru.ralvotec.common.gwt.client.events.DelegatingHandlerRegistration;

public class FrameExt extends Frame {
	/**
	 * Hands the wrapped handler only the "href" entry of the attribute map; a link without href
	 * passes null.
	 */
	public static Function<Map<String, String>, Boolean> adaptSimpleHandler(Function<String, Boolean> handler) {
		return new Function<Map<String, String>, Boolean>() {
			@Override
			public Boolean apply(Map<String, String> attributes) {
				return handler.apply(attributes.get("href"));
			}
		};
	}

	// wraps an anchor element of the frame document so that click handlers can be attached to it
	private static class AnchorWrap extends Anchor {
		AnchorWrap(Element element) {
			super(element);
			// Attaching the wrapper sets its element's event listener; without this, click
			// handlers added to it would never fire.
			super.onAttach();
		}
	}

	/**
	 * Created once and shared by every wrapped link. It reads anchorClickExtHandler at click time,
	 * so a later setter call takes effect without rewrapping.
	 */
	private ClickHandler anchorClickHandler;
	private Function<Map<String, String>, Boolean> anchorClickExtHandler;
	/**
	 * Groups the click registrations of the current wrapping so they can be removed together on
	 * rewrap or detach.
	 */
	private GroupingHandlerRegistration ghr;

	private boolean disableFrameContextMenu;
	private Menu frameContextMenu;
	private HandlerManager frameHandlerManager;
	/**
	 * Lets doAttachFrame sink each type again on a newly written document. A type added twice is
	 * stored twice, and removing one registration drops one copy.
	 */
	private List<DomEvent.Type<?>> frameRegisteredDomEventHandlerTypes = new ArrayList<DomEvent.Type<?>>();
	/**
	 * Root element of the frame's current document; null before attachment and after
	 * doDetachFrame.
	 */
	private Element el = null;

	public FrameExt() {
	}

	public FrameExt(Function<Map<String, String>, Boolean> anchorClickExtHandler) {
		this.anchorClickExtHandler = anchorClickExtHandler;
	}

	public Function<Map<String, String>, Boolean> getAnchorClickExtHandler() {
		return anchorClickExtHandler;
	}

	public String getWindowLocationHref() {
		return getWindowLocationHref0(getElement());
	}

	public void print() {
		printIframeContent(IFrameElement.as(getElement()));
	}

	public void reattach() {
		doDetachFrame();
		doAttachFrame();
		wrapAnchor();
	}

	public void reload() {
		reload0(getElement());
	}

	public void replaceLocation(String url) {
		replaceLocation0(getElement(), url);
	}

	public void setAnchorClickExtHandler(Function<Map<String, String>, Boolean> anchorClickExtHandler) {
		this.anchorClickExtHandler = anchorClickExtHandler;
	}

	public void setFrameContextMenu(Menu menu) {
		this.frameContextMenu = menu;
		// Setting a menu also turns on suppression of the browser's own context menu inside the
		// frame.
		disableFrameContextMenu(true);
	}

	public void wrapAnchor() {
		if (el != null && anchorClickExtHandler != null) {
			// The first call creates the group; later calls clear the previous handlers so clicks
			// do not fire once per earlier wrapping.
			if (ghr == null) {
				ghr = new GroupingHandlerRegistration();
			} else {
				ghr.removeHandler();
			}

			if (anchorClickHandler == null) {
				anchorClickHandler = new ClickHandler() {
					@Override
					public void onClick(ClickEvent event) {
						// True stops the event and cancels the browser's navigation; false lets
						// the link act normally.
						if (anchorClickExtHandler.apply(
							getAttributes(event.getRelativeElement(), new HashMap<String, String>()))) {

							event.stopPropagation();
							event.preventDefault();
						}
					}
				};
			}

			// Only links present at this moment are wrapped; links added later need another call.
			NodeList<Element> nodes = el.getElementsByTagName("a");
			for (int i = 0; i < nodes.getLength(); ++i) {
				AnchorWrap anchor = new AnchorWrap(nodes.getItem(i));
				ghr.add(anchor.addClickHandler(anchorClickHandler));
			}
		}
	}

	/**
	 * Replacing the content creates a new document, so its root element has to be fetched and
	 * hooked up again afterwards.
	 */
	public void write(String htmlBodyContent) {
		doDetachFrame();
		fillIframe(IFrameElement.as(this.getElement()), htmlBodyContent);
		doAttachFrame();
		wrapAnchor();
	}

	public final <H extends EventHandler> HandlerRegistration addFrameDomHandler(final H handler,
		DomEvent.Type<H> type) {
		assert handler != null : "handler must not be null";
		assert type != null : "type must not be null";

		// While no document is hooked, only the type is recorded and doAttachFrame sinks it later.
		frameRegisteredDomEventHandlerTypes.add(type);
		if (el != null) {
			sinkFrameEvents(type);
		}
		// Removal also drops one recorded copy of the type, so later attachments stop sinking it
		// unless it was recorded more than once.
		return new DelegatingHandlerRegistration(ensureFrameHandlers().addHandler(type, handler)) {
			@Override
			public void removeHandler() {
				super.removeHandler();
				frameRegisteredDomEventHandlerTypes.remove(type);
			}
		};
	}

	public Document getFrameDocument() {
		// Gives null while the widget is detached.
		return isAttached() ? getElement().<FrameElement>cast().getContentDocument() : null;
	}

	@Override
	protected void onDetach() {
		super.onDetach();

		// Releases the link click registrations; the next wrapAnchor call creates a new group.
		if (ghr != null) {
			ghr.removeHandler();
			ghr = null;
		}
	}

	@Override
	protected void onLoad() {
		super.onLoad();
	}

	protected void disableFrameContextMenu(boolean disable) {
		this.disableFrameContextMenu = disable;
	}

	protected void doAttachFrame() {
		try {
			// If this lookup throws, el keeps its earlier value, and the finally block still hooks
			// that element when it is not null.
			this.el = getFrameDocument().getDocumentElement();
		} finally {
			if (el != null) {
				// Context-menu and mouse events are always sunk, and the registered types are
				// added on top.
				DOM.sinkEvents(el, Event.ONCONTEXTMENU | Event.MOUSEEVENTS);
				for (DomEvent.Type<?> type : frameRegisteredDomEventHandlerTypes) {
					sinkFrameEvents(type);
				}
				DOM.setEventListener(el, new EventListener() {
					@Override
					public void onBrowserEvent(Event event) {
						handleFrameDocumentEvent(event);
					}
				});
			}
		}
	}

	protected void doDetachFrame() {
		if (el != null) {
			// Clearing the listener stops events from the old document reaching this widget.
			DOM.setEventListener(el, null);
			el = null;
		}
	}

	protected boolean fireCancellableEvent(GwtEvent<?> event) {
		fireEvent(event);
		if (event instanceof CancellableEvent) {
			CancellableEvent ce = (CancellableEvent) event;
			// A cancelled event gives false; events that cannot be cancelled always give true.
			return !ce.isCancelled();
		}
		return true;
	}

	protected void onHideFrameContextMenu(HideEvent he) {

	}

	protected void onRightClickFrame(Event event) {
		if (this.frameContextMenu != null) {
			// Listeners can cancel BeforeShowContextMenuEvent to skip the custom menu.
			if (fireCancellableEvent(new BeforeShowContextMenuEvent(frameContextMenu))) {
				event.preventDefault();
				event.stopPropagation();
				// The coordinates are copied now because the menu is shown in a deferred command
				// after this event has been handled.
				final int x = event.getClientX();
				final int y = event.getClientY();

				Scheduler.get().scheduleDeferred(new ScheduledCommand() {
					@Override
					public void execute() {
						onShowFrameContextMenu(x, y);
					}
				});
			}
		}
	}

	protected void onShowFrameContextMenu(int x, int y) {
		// x and y are client coordinates from the frame document, used as offsets from the frame
		// element's top-left corner.
		frameContextMenu.show(getElement(),
			new Style.AnchorAlignment(Style.Anchor.TOP_LEFT, Style.Anchor.TOP_LEFT), x, y);
		if (frameContextMenu.isVisible()) {
			fireEvent(new ShowContextMenuEvent(frameContextMenu));
			// The handler removes itself on the first hide, so onHideFrameContextMenu runs once
			// for each showing.
			frameContextMenu.addHideHandler(new HideEvent.HideHandler() {
				@Override
				public void onHide(HideEvent event) {
					ComponentHelper.removeHandler(frameContextMenu, HideEvent.getType(), this);
					onHideFrameContextMenu(event);
				}
			});
		}
	}

	protected void onFrameEvent(Event event) {
		switch (DOM.eventGetType(event)) {
			case Event.ONCONTEXTMENU: {
				// While the flag is on, the browser menu is suppressed even if no custom menu is
				// set.
				if (this.disableFrameContextMenu) {
					event.preventDefault();
				}
				onRightClickFrame(event);
				break;
			}
		}

		// Every frame event, context menus included, then reaches the handlers added through
		// addFrameDomHandler.
		fireFrameNativeEvent(event);
	}

	protected void fireFrameNativeEvent(Event event) {
		DomEvent.fireNativeEvent(event, ensureFrameHandlers(), el);
	}

	private native void fillIframe(IFrameElement iframe, String html) /*-{
		var idoc = iframe.contentDocument;
		idoc.open();
		idoc.write("<html><body id='bod'>"+ html +"</body></html>");
		idoc.close();
	}-*/;

	/**
	 * Copies each attribute name and value of the clicked element into r; a null node gives r back
	 * unchanged.
	 */
	private native Map<String, String> getAttributes(Element node, Map<String, String> r) /*-{
		if (node === null)
			return r;

		for (var i = 0; i < node.attributes.length; i++) {
			var a = node.attributes[i];
			r.@java.util.Map::put(Ljava/lang/Object;Ljava/lang/Object;)(a.name, a.value);
		}
		// the link's text, which the anchor click handlers read beside its attributes (the wiki's page name)
		r.@java.util.Map::put(Ljava/lang/Object;Ljava/lang/Object;)('innerText', node.innerText);
		return r;
	}-*/;

	/**
	 * Any exception while reading the location, such as the one browsers raise for a document from
	 * another origin, gives null.
	 */
	private native String getWindowLocationHref0(Element iframeElement) /*-{
		try {
			return '' + iframeElement.contentWindow.location.href;
		} catch (ex) {
			return null;
		}
	}-*/;

	private native void printIframeContent(IFrameElement iframeElement) /*-{
		try {
			var cw = iframeElement.contentWindow;
			cw.focus();
			cw.print();
		} catch (ex) {
			console.error(ex);
		}
	}-*/;

	/**
	 * Setting src to its own value makes the browser load the frame's URL again.
	 */
	private native void reload0(Element iframeElement) /*-{
		iframeElement.src = iframeElement.src;
	}-*/;

	/**
	 * replace leaves the current address out of the frame's history; when the target equals the
	 * current address, the page is reloaded instead.
	 */
	private native void replaceLocation0(Element iframeElement, String url) /*-{
		var iw = iframeElement.contentWindow;
		if (iw.location.href !== url) {
			iw.location.replace(url);
		} else {
			iframeElement.contentWindow.location.reload();
		}
	}-*/;

	private void handleFrameDocumentEvent(Event event) {
		// The event goes through GWT's event preview before the frame's own handling.
		DOM.previewEvent(event);
		onFrameEvent(event);
	}

	private void sinkFrameEvents(DomEvent.Type<?> type) {
		int eventBits = Event.getTypeInt(type.getName());
		// Types with no bit in GWT's event mask are sunk by name; others are combined with the
		// bits already sunk, so earlier sinks are kept.
		if (eventBits == -1) {
			DOM.sinkBitlessEvent(el, type.getName());
		} else {
			DOM.sinkEvents(el, eventBits | DOM.getEventsSunk(el));
		}
	}

	private HandlerManager ensureFrameHandlers() {
		// Created lazily with this widget as source. It is separate from the widget's own
		// handlers, so events from the frame document do not mix with events on the iframe
		// element.
		return frameHandlerManager == null ? (frameHandlerManager = new HandlerManager(this)) : frameHandlerManager;
	}

}
