/*
 * Renders a header made of three divs (title, delimiter and detail) from an XTemplate whose class
 * names come from a CSS resource. setDetail fills the detail text and toggles a no-detail style.
 * setDetailClickHandler stores the handler and styles the detail element as a link. A click whose
 * target is the detail element runs the stored handler after the current event finishes.
 */
package ru.ralvotec.abi.modules.stimate.documents.gwt.client.widgets.multipanelcontainer;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.EventTarget;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.user.client.Event;
import com.sencha.gxt.core.client.XTemplates;
import com.sencha.gxt.core.client.dom.XElement;
import com.sencha.gxt.widget.core.client.Component;

public class HeaderFlex
        extends Component {
    public static final String DELIMETER_DEFAULT = ":";
    private static final HeaderFlexResources resources = GWT.create(HeaderFlexResources.class);

    static {
        resources.style().ensureInjected();
    }

    private final Template innerTemplate = GWT.create(Template.class);
    private DetailClickHandler textClickHandler;

    public HeaderFlex() {
        this(DELIMETER_DEFAULT);
    }

    public HeaderFlex(final String delimeter) {
        setElement(Document.get().createDivElement());
        setStyleName(resources.style().headerFlex());
        addStyleName(resources.style().noDetail());
        // The delimiter is fixed at construction; the title and detail divs start empty.
        getElement().setInnerSafeHtml(innerTemplate.render(resources.style(), delimeter));
        // Only clicks are sunk, so onBrowserEvent receives no other event types.
        sinkEvents(Event.ONCLICK);
    }

    @Override
    public void onBrowserEvent(final Event event) {
        super.onBrowserEvent(event);
        // The target itself must carry the detail class. Because setDetail writes plain text, the
        // detail div has no child elements that could be the target instead.
        if ("click".equals(event.getType()) && isDetailElement(event.getEventTarget()) && textClickHandler != null) {
            // Deferred so the handler runs after the current browser event has been fully
            // dispatched.
            Scheduler.get().scheduleDeferred(() -> textClickHandler.onDetailClick());
        }
    }

    public void setDetail(final String detail) {
        if (detail != null) {
            removeStyleName(resources.style().noDetail());
        } else {
            addStyleName(resources.style().noDetail());
        }
        // A null detail is written as empty text, so old text does not stay visible.
        getDetailElement().setInnerText(detail != null ? detail : "");
    }

    public void setDetailClickHandler(final DetailClickHandler clickHandler) {
        // Adds or removes the link class to match whether a handler is set; the handler field is
        // updated in both cases.
        if (getDetailElement() != null) {
            if (clickHandler != null) {
                getDetailElement().addClassName(resources.style().link());
            } else {
                getDetailElement().removeClassName(resources.style().link());
            }
        }
        this.textClickHandler = clickHandler;
    }

    public void setTitle(final String title) {
        getTitleElement().setInnerText(title != null ? title : "");
    }

    private XElement getDetailElement() {
        // Finds the element by its generated class name each time instead of keeping a reference
        // to it.
        return getElement().selectNode("." + resources.style().detail());
    }

    private XElement getTitleElement() {
        return getElement().selectNode("." + resources.style().title());
    }

    private boolean isDetailElement(final EventTarget target) {
        return ((XElement) target.cast()).hasClassName(resources.style().detail());
    }

    public interface Template
            extends XTemplates {
        @XTemplate("<div class='{style.title}'></div>" +
                "<div class='{style.delimiter}'>{delimeter}</div>" +
                "<div class='{style.detail}'></div>")
        SafeHtml render(HeaderFlexStyle style, String delimeter);
    }

    public interface HeaderFlexStyle
            extends CssResource {
        String delimiter();

        String detail();

        String headerFlex();

        String link();

        String noDetail();

        String title();
    }

    public interface HeaderFlexResources
            extends ClientBundle {
        @Source("HeaderFlex.css")
        HeaderFlexStyle style();
    }

    public interface DetailClickHandler {
        void onDetailClick();
    }
}
