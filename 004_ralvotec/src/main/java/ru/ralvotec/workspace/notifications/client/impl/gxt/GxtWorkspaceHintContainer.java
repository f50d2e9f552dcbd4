/*
 * A GXT Info popup that keeps a hint open while the pointer is over it. show stores the hint
 * config, calls the base show, and wires click, mouse-over and mouse-out handlers. onShowInfo
 * builds the markup from the appearance and positions the element. hide and maybeHide share the
 * mouseOver and shouldBeHidden flags, so a hide asked for while hovered takes effect on mouse out.
 */
package ru.ralvotec.workspace.notifications.client.impl.gxt;

import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.MouseOutEvent;
import com.google.gwt.event.dom.client.MouseOutHandler;
import com.google.gwt.event.dom.client.MouseOverEvent;
import com.google.gwt.event.dom.client.MouseOverHandler;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.user.client.ui.RootPanel;
import com.sencha.gxt.core.client.dom.XDOM;
import com.sencha.gxt.core.client.dom.XElement;
import com.sencha.gxt.core.client.util.Point;
import com.sencha.gxt.widget.core.client.info.Info;
import com.sencha.gxt.widget.core.client.info.InfoConfig;

class GxtWorkspaceHintContainer extends Info {

    private GxtWorkspaceHintAppearance appearance;
    private GxtWorkspaceHintConfig hintConfig;
    /**
     * True between a mouse-over and a mouse-out that leaves the popup.
     */
    private boolean mouseOver;
    /**
     * Set when a hide was asked for while hovered, or when the popup was clicked. It makes the
     * next hide go through.
     */
    private boolean shouldBeHidden;

    GxtWorkspaceHintContainer(GxtWorkspaceHintAppearance appearance) {
        super(appearance);
        this.appearance = appearance;
    }

    @Override
    public void show(InfoConfig config) {
        // The cast needs a GxtWorkspaceHintConfig; any other InfoConfig throws ClassCastException.
        // The field is stored before super.show because onShowInfo reads it.
        hintConfig = (GxtWorkspaceHintConfig) config;
        super.show(config);
        if (hintConfig.getHint().isClosable()) {
            // Setting shouldBeHidden and clearing mouseOver before hide() stops hide() from
            // deferring, even though the pointer is over the popup when it is clicked.
            addDomHandler((ClickHandler) event -> {
                GxtWorkspaceHintContainer source = (GxtWorkspaceHintContainer) event.getSource();
                shouldBeHidden = true;
                mouseOver = false;
                source.hide();
            }, ClickEvent.getType());
        }
        addDomHandler((MouseOverHandler) event -> mouseOver = true, MouseOverEvent.getType());
        addDomHandler((MouseOutHandler) event -> {
            // Mouse-out also fires when moving between child elements. It counts as leaving only
            // when the related target is null or lies outside this popup.
            Element currentTarget = event.getNativeEvent().getCurrentEventTarget().cast();
            Element relativeTarget = event.getNativeEvent().getRelatedEventTarget().cast();
            if (relativeTarget == null || !currentTarget.isOrHasChild(relativeTarget)) {
                mouseOver = false;
                maybeHide();
            }
        }, MouseOutEvent.getType());

        // The first child is the info div from the template, and the type class goes onto it.
        appearance.setup((XElement) getElement().getFirstChildElement().cast(), this, hintConfig.getHint());
    }

    @Override
    public void hide() {
        // Worked case: a hide() arrives while hovered, so shouldBeHidden is set and the popup
        // stays. A later real mouse-out calls maybeHide, which hides it. A second hide() while
        // still hovered goes through because the flag is now set.
        if (mouseOver && !shouldBeHidden) {
            shouldBeHidden = true;
            return;
        }
        super.hide();
    }

    @Override
    protected void onShowInfo() {
        SafeHtmlBuilder sb = new SafeHtmlBuilder();
        appearance.render(sb);
        XElement element = getElement();
        element.setInnerSafeHtml(sb.toSafeHtml());
        // Caps the popup at half the width of its container, so long text wraps.
        element.getStyle().setProperty("maxWidth", "50%");
        appearance.getContentElement(element).setInnerSafeHtml(hintConfig.render(this));
        element.makePositionable(true);
        RootPanel.get().add(this);
        element.updateZIndex(0);
        int scrollLeft = XDOM.getBodyScrollLeft();
        Point p = position();
        // Right-side positions take only Y from position() and anchor with CSS right. For example,
        // with scrollLeft 0 and a margin of 10 the rule is right: 10px, whatever the popup's
        // width.
        switch (config.getPosition()) {
            case BOTTOM_RIGHT:
            case TOP_RIGHT:
                element.setTop(p.getY());
                element.getStyle().setRight(scrollLeft + config.getMargin(), Style.Unit.PX);
                break;
            default:
                element.setLeftTop(p.getX(), p.getY());
        }
        show();
        afterShow();
    }

    /**
     * Hides only if a hide was deferred or a click asked for one; a plain mouse-out with nothing
     * pending leaves the popup open.
     */
    private void maybeHide() {
        if (shouldBeHidden) {
            super.hide();
        }
    }
}
