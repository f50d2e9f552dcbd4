/*
 * Adds or removes a "focused" CSS class on a component when it gains or loses focus. One handler
 * listens both to the component's GXT focus and blur events and to DOM focus and blur events. Each
 * event records its source and desired state and restarts a 100 ms DelayedTask. Only the last
 * event within that window is applied when the task runs. This way a quick blur followed by focus,
 * for example while focus moves inside the component, does not make the highlight flicker.
 */
package ru.ralvotec.abi.common.gwt.client.widgets;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.BlurEvent;
import com.google.gwt.event.dom.client.BlurHandler;
import com.google.gwt.event.dom.client.FocusEvent;
import com.google.gwt.event.dom.client.FocusHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.core.client.util.DelayedTask;
import com.sencha.gxt.widget.core.client.Component;
import com.sencha.gxt.widget.core.client.ComponentPlugin;

public class FocusHighliterPlugin implements ComponentPlugin<Component> {

	public interface Resources extends ClientBundle{

		Resources INSTANCE = GWT.create(Resources.class);

		Styles CSS = INSTANCE.css();

		@Source("FocusHighliterPlugin.css")
		Styles css();

		/**
		 * Evaluating this constant when the interface initialises injects the stylesheet, so the
		 * class name from CSS is usable without an explicit injection call.
		 */
		boolean[] _injected = {INSTANCE.css().ensureInjected()};
	}

	public interface Styles extends CssResource {
		String focused();
	}
	
	private class EventsHandler implements FocusHandler, com.sencha.gxt.widget.core.client.event.FocusEvent.FocusHandler,
			BlurHandler, com.sencha.gxt.widget.core.client.event.BlurEvent.BlurHandler {

		private final DelayedTask delayedTask = new DelayedTask() {
			@Override
			public void onExecute() {
				onFocusChanged(focused);
			}
		};
		
		/**
		 * Milliseconds to wait after the latest focus or blur event before the style is updated.
		 */
		private int delay = 100;
		private Object lastEventSource;
		private boolean focused;
		
		@Override
		public void onBlur(BlurEvent event) {
			scheduleFocusChage(event, false);
		}

		@Override
		public void onBlur(com.sencha.gxt.widget.core.client.event.BlurEvent event) {
			scheduleFocusChage(event, false);
		}

		@Override
		public void onFocus(FocusEvent event) {
			scheduleFocusChage(event, true);
		}

		@Override
		public void onFocus(com.sencha.gxt.widget.core.client.event.FocusEvent event) {
			scheduleFocusChage(event, true);
		}
		
		/**
		 * The source and state are overwritten on each event, and delay reschedules the pending
		 * task. Only the most recent event within the delay takes effect.
		 */
		private void scheduleFocusChage(GwtEvent<?> event, boolean focused){
			lastEventSource = event.getSource();
			this.focused = focused;
			delayedTask.delay(delay);
		}
		
		private void onFocusChanged(boolean focused){
			// The source is cleared after use, so a run with no new event since the last one
			// changes nothing.
			if(lastEventSource == null){
				return;
			}
			// Assumes the event source is a Widget, which holds for events sent by the component
			// these handlers are attached to.
			Widget widget = (Widget)lastEventSource;
			lastEventSource = null;
			if(focused){
				widget.addStyleName(Resources.CSS.focused());
			} else {
				widget.removeStyleName(Resources.CSS.focused());
						
			}
		}
		
	}

	private Component component;
	
	public FocusHighliterPlugin(Component grid) {
		// Binding happens in the constructor, so the component is watched as soon as the plugin is
		// created.
		initPlugin(grid);
	}

	@Override
	public void initPlugin(Component component) {
		this.component = component;
		bind();
	}
	
	private void bind(){
		EventsHandler handler = new EventsHandler();
		this.component.addFocusHandler(handler);
		this.component.addBlurHandler(handler);
		// DOM-level handlers catch native focus and blur on the component's element in addition to
		// the component-level events.
		this.component.addDomHandler(handler, FocusEvent.getType());
		this.component.addDomHandler(handler, BlurEvent.getType());
	}
	
}
