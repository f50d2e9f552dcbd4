/*
 * Supplies the look of a hint popup. It injects the Hints.css styles, renders an empty styled
 * outer div and builds the title and message markup that goes inside it. It also tags the popup
 * with a class for the hint type and toggles a hover class.
 */
package ru.ralvotec.workspace.notifications.client.impl.gxt;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.sencha.gxt.core.client.XTemplates;
import com.sencha.gxt.core.client.dom.XElement;
import com.sencha.gxt.widget.core.client.info.Info;

import ru.ralvotec.common.gwt.client.util.HtmlUtils;
import ru.ralvotec.workspace.notifications.client.Hint;

class GxtWorkspaceHintAppearance implements Info.InfoAppearance {

    /**
     * Bundle that loads Hints.css, whose class names the style interface below exposes.
     */
    public interface InfoConfigResources extends ClientBundle {
        @Source({ "Hints.css" })
        InfoConfigStyle style();
    }

    public interface InfoConfigStyle extends CssResource {

        String info();

        String infoTitle();

        String infoMessage();

        String hover();
    }

    /**
     * Renders only the empty outer div with the info class, and getContentElement later finds that
     * div by the same class.
     */
    interface Templates extends XTemplates {

        @XTemplate("<div class='{style.info}'></div>")
        SafeHtml render(InfoConfigStyle style);
    }

    private InfoConfigStyle style;
    private InfoConfigResources resources;
    private Templates templates;

    /**
     * ensureInjected runs before any class name is used, so the styles are in the page when the
     * markup appears.
     */
    GxtWorkspaceHintAppearance() {
        resources = GWT.create(InfoConfigResources.class);
        style = resources.style();
        style.ensureInjected();
        templates = GWT.create(Templates.class);
    }

    @Override
    public XElement getContentElement(XElement parent) {
        // Finds nothing until render(SafeHtmlBuilder) has put the info div under parent.
        return parent.selectNode("." + style.info());
    }

    @Override
    public void render(SafeHtmlBuilder sb) {
        sb.append(templates.render(style));
    }

    /**
     * Title and text each pass through HtmlUtils.sanitize and are wrapped in a title div followed
     * by a message div.
     */
    public SafeHtml render(Info info, Hint hint) {
        return new SafeHtmlBuilder()
                .appendHtmlConstant(
                        "<div class='" + style.infoTitle() + "'>" + HtmlUtils.sanitize(hint.getTitle())
                        + "</div><div class='" + style.infoMessage() + "'>"
                        + HtmlUtils.sanitize(hint.getText()) + "</div>")
                .toSafeHtml();
    }

    public void setup(XElement parent, Info info, Hint hint) {
        // The type name is lowercased with a prefix, so a type named Warning gives the class
        // "type-warning"; a null type throws NullPointerException here.
        parent.addClassName("type-" + hint.getType().name().toLowerCase());
    }

    public void mouseOver(Element relativeElement) {
        relativeElement.addClassName(style.hover());
    }

    public void mouseOut(Element relativeElement) {
        relativeElement.removeClassName(style.hover());
    }

}
