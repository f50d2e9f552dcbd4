/*
 * Replaces the content panel's header with an AbiHeader and makes a region inside that header
 * toggle collapse and expand on click. The constructor moves the new header's DOM into the
 * appearance's header element. It then takes the second child of the header's first element as the
 * click target and wires a listener to it. setCollapsible keeps its own flag, which isCollapsible
 * reports. Once the panel is rendered, setCollapsible shows or hides the first header tool and
 * turns click sinking and the pointer cursor on or off for that target.
 */
package ru.ralvotec.abi.common.gwt.client.widgets;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.EventListener;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.core.client.dom.XElement;
import com.sencha.gxt.theme.base.client.panel.ContentPanelBaseAppearance;
import com.sencha.gxt.widget.core.client.ComponentHelper;
import com.sencha.gxt.widget.core.client.ContentPanel;
import com.sencha.gxt.widget.core.client.button.IconButton;

import ru.ralvotec.abi.ui.gwt.theme.abi.client.common.AbiCommonResources;

public class AbiContentPanel extends ContentPanel {
    /**
     * Click target inside the header. It is fixed at construction, so it depends on the child
     * order AbiHeader builds.
     */
    private final XElement expandElement;
    private boolean collapsible = false;

    public AbiContentPanel() {
        this(GWT.create(AbiContentPanelAppearance.class));
    }

    public AbiContentPanel(AbiContentPanelAppearance appearance) {
        super(appearance);
        // The header is reassigned before the old header DOM is cleared, and setParent records
        // this panel as the new header's parent widget.
        header = new AbiHeader();
        ComponentHelper.setParent(this, (Widget) header);
        XElement headerElem = appearance.getHeaderElem(getElement());
        headerElem.removeChildren();
        headerElem.appendChild(((Widget) header).getElement());
        expandElement = getHeader().getElement().getChild(0).getChild(1).cast();
        expandElement.addEventsSunk(Event.ONCLICK);
        expandElement.addClassName(AbiCommonResources.CSS.cursorPointer());
        // Only ONCLICK is sunk here, so the mouse-over and mouse-out branches run only if those
        // event bits are sunk elsewhere on the element.
        DOM.setEventListener(expandElement, new EventListener() {
            public void onBrowserEvent(Event event) {
                switch (DOM.eventGetType(event)) {
                    case Event.ONCLICK:
                        onTextElementClick();
                        break;
                    case Event.ONMOUSEOVER:
                        onTextElementMouseOver();
                        break;
                    case Event.ONMOUSEOUT:
                        onTextElementMouseOut();
                        break;
                }
            }
        });


    }

    /**
     * Does nothing unless the panel is collapsible; otherwise it flips between the collapsed and
     * expanded states.
     */
    protected void onTextElementClick() {
        if (!isCollapsible()) {
            return;
        }
        if (isCollapsed()) {
            expand();
        } else {
            collapse();
        }
    }

    protected void onTextElementMouseOut() {
        //no-op
    }

    protected void onTextElementMouseOver() {
        //no-op
    }

    @Override
    public AbiHeader getHeader() {
        return (AbiHeader) super.getHeader();
    }

    /**
     * Before rendering, only the local flag and the base setting change. After rendering, the base
     * class is not called; tool 0 is shown or hidden, with a null check in case the header holds
     * no tools.
     */
    @Override
    public void setCollapsible(boolean collapsible) {
        this.collapsible = collapsible;
        if (isRendered()) {
            Widget w = getHeader().getTool(0);
            if (collapsible) {
                if (w != null) {
                    w.setVisible(true);
                }
                expandElement.addEventsSunk(Event.ONCLICK);
                expandElement.getStyle().setCursor(Style.Cursor.POINTER);
            } else {
                if (w != null) {
                    w.setVisible(false);
                }
                unSunk(expandElement, Event.ONCLICK);
                expandElement.getStyle().setCursor(Style.Cursor.DEFAULT);
            }
        } else {
            super.setCollapsible(collapsible);
        }
    }
    /**
     * Clears one event bit and keeps the rest. For example, with ONCLICK and ONMOUSEOVER sunk,
     * removing ONCLICK leaves only ONMOUSEOVER.
     */
    private void unSunk(Element el, int event) {
        int bits = DOM.getEventsSunk(el);
        event = ~event;
        DOM.sinkEvents(el, bits & event);
    }

        /**
         * Reports this class's own flag rather than the base class state.
         */
        public boolean isCollapsible() {
        return collapsible;
    }

    /**
     * The appearance used by {@link AbiContentPanel}.
     */
    public interface AbiContentPanelAppearance extends ContentPanelAppearance {
        /**
         * The styles used by this {@link AbiContentPanelAppearance}.
         */
        interface AbiContentPanelStyle extends ContentPanelBaseAppearance.ContentPanelStyle {
        }

        ContentPanelBaseAppearance.ContentPanelStyle getStyle();

        void setExpandIcon(IconButton.IconConfig icon);

        void setCollapseIcon(IconButton.IconConfig icon);

    }

}
