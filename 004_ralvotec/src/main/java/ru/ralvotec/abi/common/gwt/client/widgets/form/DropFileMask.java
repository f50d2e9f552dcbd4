/*
 * Overlays a parent element with a drop target for dragged files: a mask div holding an optional
 * bordered box, an optional message and a transparent event-catcher div. DropFileMask.mask marks
 * the parent with CSS classes, replaces any existing mask through the appearance, then attaches a
 * browser listener to the catcher. The appearance finds its mask again only by the mask CSS class
 * among the parent's direct children, so unmask, isMasked and getEventCatcher all depend on that
 * class and on the order in which mask builds the elements.
 */
package ru.ralvotec.abi.common.gwt.client.widgets.form;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.event.dom.client.DragLeaveEvent;
import com.google.gwt.event.dom.client.DragOverEvent;
import com.google.gwt.event.dom.client.DropEvent;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.EventListener;
import com.sencha.gxt.core.client.GXT;
import com.sencha.gxt.core.client.XTemplates;
import com.sencha.gxt.core.client.dom.Mask;
import com.sencha.gxt.core.client.dom.XDOM;
import com.sencha.gxt.core.client.dom.XElement;
import com.sencha.gxt.core.client.resources.StyleInjectorHelper;

public class DropFileMask {
    /**
     * Builds and removes the mask DOM; as a GXT mask appearance it also supplies the masked and
     * positioned class names that DropFileMask puts on the parent.
     */
    public static class DropFileMaskAppearence implements Mask.MaskAppearance {

        public interface DropFileMessageTemplates extends XTemplates {
            @XTemplate("<div class=\"{style.box}\"></div>")
            SafeHtml borderBox(DropFileMaskStyle style);

            @XTemplate("<div class=\"{style.text}\">{message}</div>")
            SafeHtml textBox(DropFileMaskStyle style, String message);

            @XTemplate("<div class=\"{style.eventCatcher}\"></div>")
            SafeHtml eventCatcher(DropFileMaskStyle style);
        }


        /**
         * Adds an event-catcher class to the standard mask style so the catcher div can be styled
         * and found again by selector.
         */
        public interface DropFileMaskStyle extends Mask.MaskDefaultAppearance.MaskStyle {
            String eventCatcher();
        }

        public interface DropFileMaskResources extends Mask.MaskDefaultAppearance.MaskResources {
            @Override
            @ClientBundle.Source("DropFileMask.css")
            DropFileMaskStyle css();
        }

        private final DropFileMaskResources resources;
        private final DropFileMessageTemplates template;

        /**
         * Creates the templates and resources through GWT deferred binding.
         */
        public DropFileMaskAppearence() {
            this(GWT.<DropFileMessageTemplates>create(DropFileMessageTemplates.class),
                    GWT.<DropFileMaskResources>create(DropFileMaskResources.class));
        }

        public DropFileMaskAppearence(DropFileMessageTemplates template, DropFileMaskResources resources) {
            this.resources = resources;
            this.template = template;

            // The stylesheet is injected immediately, before any mask is built, so the class names
            // the templates emit already have rules in the page.
            StyleInjectorHelper.ensureInjected(this.resources.css(), true);
        }

        /**
         * The mask is appended as the last child of parent, and the message goes inside the border
         * box when there is one, otherwise directly in the mask. With enabledBorderBox false and a
         * message, the tree is mask > text, then mask > eventCatcher. The catcher is always
         * appended last, after the text is centred.
         */
        public void mask(XElement parent, String message, boolean enabledBorderBox) {
            XElement box = null;
            XElement text = null;
            XElement eventCatcher = null;
            XElement mask = XElement.createElement("div");

            mask.setClassName(resources.css().mask());

            parent.appendChild(mask);

            if (enabledBorderBox) {
                box = XDOM.create(template.borderBox(resources.css())).cast();
                mask.appendChild(box);
            }

            if (message != null) {
                // The template escapes the message, so markup in it is shown as text.
                text = XDOM.create(template.textBox(resources.css(), message)).cast();
                (box != null ? box : mask).appendChild(text);
            }

            // On IE other than IE7, when the parent's inline height is "auto", the mask gets an
            // explicit pixel size copied from the parent's offset width and height.
            if (GXT.isIE() && !GXT.isIE7() && "auto".equals(parent.getStyle().getHeight())) {
                mask.setSize(parent.getOffsetWidth(), parent.getOffsetHeight());
            }

            // Centring runs only after the mask is attached and sized, because it measures the
            // laid-out container.
            if (text != null) {
                text.center(box != null ? box : mask);
            }

            eventCatcher = XDOM.create(template.eventCatcher(resources.css())).cast();
            mask.appendChild(eventCatcher);
            // Lifts the catcher to the current top z-index so it receives the pointer and drag
            // events over the box and text.
            eventCatcher.updateZIndex(0);
        }

        @Override
        public void mask(XElement parent, String message) {
            // Calls made through the GXT interface always draw the border box.
            mask(parent, message, true);
        }

        @Override
        public String masked() {
            return resources.css().masked();
        }

        @Override
        public String positioned() {
            return resources.css().positioned();
        }

        @Override
        public void unmask(XElement parent) {
            // The "> ." selector matches only a direct child with the mask class, so masks nested
            // deeper inside parent are left alone; with no mask this does nothing.
            XElement mask = parent.selectNode("> ." + resources.css().mask());
            if (mask != null) mask.removeFromParent();
        }

        public boolean isMasked(XElement parent) {
            return parent.selectNode("> ." + resources.css().mask()) != null;
        }

        /**
         * Returns null when parent has no mask; otherwise returns the catcher div that mask
         * appended as a direct child of the mask.
         */
        public XElement getEventCatcher(XElement parent) {
            XElement mask = parent.selectNode("> ." + resources.css().mask());
            return mask != null ? mask.selectNode("> ." + resources.css().eventCatcher()) : null;
        }
    }

    private final DropFileMaskAppearence appearance;

    /**
     * Default text shown in the mask; a null message skips the text box entirely.
     */
    private String message = "Поместите файлы сюда";
    private boolean showBorderBox = true;

    public DropFileMask() {
        appearance = GWT.create(DropFileMaskAppearence.class);
    }

    /**
     * A null parent is ignored. The positioned class is added only when the computed position is
     * static. The old mask is removed first, so repeated calls leave one mask per parent.
     */
    public void mask(final XElement parent) {
        if (parent == null) return;

        parent.addClassName(appearance.masked());
        if ("static".equals(parent.getComputedStyle("position"))) {
            parent.addClassName(appearance.positioned());
        }

        appearance.unmask(parent);
        appearance.mask(parent, this.message, this.showBorderBox);

        XElement eventCatcher = appearance.getEventCatcher(parent);
        if (eventCatcher != null) {
            // Mouse-out is sunk through its legacy event bit, while the drag events have no bits
            // and are sunk by name.
            DOM.sinkEvents(eventCatcher, Event.ONMOUSEOUT);
            DOM.sinkBitlessEvent(eventCatcher, DragOverEvent.getType().getName());
            DOM.sinkBitlessEvent(eventCatcher, DragLeaveEvent.getType().getName());
            DOM.sinkBitlessEvent(eventCatcher, DropEvent.getType().getName());

            DOM.setEventListener((Element) eventCatcher.cast(), new EventListener() {
                @Override
                public void onBrowserEvent(Event event) {
                    // Dragleave or mouseout removes the mask element. Dragover, and every other
                    // event except drop, has its default prevented, which lets the browser treat
                    // the area as a drop target, and is kept from bubbling.
                    if ("dragleave".equals(event.getType()) || "mouseout".equals(event.getType())) {
                        appearance.unmask(parent);
                    } else if (DropEvent.getType().getName().equals(event.getType())) {
                        // let the drop event reach its handlers untouched
                        return;
                    }
                    event.preventDefault();
                    event.stopPropagation();
                }
            });
        }

    }

    /**
     * A null parent is ignored; otherwise the masked class and the mask element are both removed.
     */
    public void unmask(XElement parent) {
        if (parent != null) {
            parent.removeClassName(appearance.masked());
            appearance.unmask(parent);
        }
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isShowBorderBox() {
        return showBorderBox;
    }

    public void setShowBorderBox(boolean showBorderBox) {
        this.showBorderBox = showBorderBox;
    }


    /**
     * False for a null parent; otherwise it checks for the mask element itself, not the masked
     * class.
     */
    public boolean isMasked(XElement parent) {
        if (parent != null) {
            return appearance.isMasked(parent);
        }

        return false;
    }
}
