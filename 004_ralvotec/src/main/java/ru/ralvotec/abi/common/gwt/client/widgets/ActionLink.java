/*
 * Renders a clickable text link as a span element that sends its click events to registered click
 * handlers and takes its look from a style loaded from a stylesheet bundle. The nested resource
 * interface creates the bundle and injects its CSS once when that interface is first initialised.
 * The constructor then builds the element, enables click events, adds the given handler, sets the
 * text and applies the style.
 */
package ru.ralvotec.abi.common.gwt.client.widgets;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Document;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.HasText;
import com.sencha.gxt.widget.core.client.Component;

import ru.ralvotec.abi.ui.gwt.theme.abi.client.common.AbiCommonResources;

public class ActionLink extends Component implements HasText, HasClickHandlers {

    interface ActionLinkResources extends AbiCommonResources {
        public static final ActionLinkResources INSTANCE = GWT.create(ActionLinkResources.class);
        public static final Styles CSS = INSTANCE.css();
        /**
         * Calling ensureInjected inside a static initialiser makes the stylesheet injection happen
         * as part of loading the CSS constant.
         */
        public static final boolean[] _injected = {INSTANCE.css().ensureInjected()};

        @ClientBundle.Source("ActionLink.css")
        Styles css();

        interface Styles extends CssResource{
            String outer();
        }
    }

    public ActionLink(String text, ClickHandler clickHandler) {
        setElement(Document.get().createSpanElement());
        // Without sinking ONCLICK the span would not deliver click events, and handlers added
        // through addClickHandler would never run.
        sinkEvents(Event.ONCLICK);
        addClickHandler(clickHandler);
        setText(text);
        this.setStyleName(ActionLinkResources.CSS.outer());
    }

    @Override
    public HandlerRegistration addClickHandler(ClickHandler handler) {
        return addHandler(handler, ClickEvent.getType());
    }

    @Override
    public String getText() {
        // Returns plain text, matching what setText writes.
        return getElement().getInnerText();
    }

    @Override
    public void setText(String text) {
        // The text is inserted as plain text, so markup in it is escaped rather than rendered.
        getElement().setInnerText(text);
    }

}
