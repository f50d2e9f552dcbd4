/*
 * Renders tree nodes as the base tree appearance lays them out (indent, joint, check box, icon,
 * text), with a state box added after the check box and an optional text colour. renderMode
 * decides whether the node and element wrapper divs, the inner content, or both are written. Once
 * a node is rendered, getStateBoxElement and isStateBoxElement find its state box by the same
 * class name that renderNode put on it.
 */
package ru.ralvotec.abi.modules.stimate.salary.kindpayment.gwt.client.widgets;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.ui.AbstractImagePrototype;
import com.sencha.gxt.core.client.GXT;
import com.sencha.gxt.core.client.dom.XElement;
import com.sencha.gxt.widget.core.client.tree.Tree;
import com.sencha.gxt.widget.core.client.tree.TreeStyle;
import com.sencha.gxt.widget.core.client.tree.TreeView;

import ru.ralvotec.abi.common.gwt.client.data.StateBoxState;
import ru.ralvotec.abi.common.gwt.client.widgets.StateBoxCell;
import ru.ralvotec.abi.ui.gwt.theme.abi.client.tree.AbiTreeDefaultAppearance;

/**
 * Tree appearance whose nodes carry a state box (the tri-state mark of the kind of payment link)
 * between the check box and the icon, and a text in the node's own colour.
 */
public class StateBoxTreeAppearence extends AbiTreeDefaultAppearance {

    /**
     * Supplies the state box's base class and the class for each state, which renderNode writes
     * and the two lookups search for.
     */
    private final StateBoxCell.StateBoxAppearance stateBoxAppearance = GWT.create(StateBoxCell.StateBoxAppearance.class);

    /**
     * Renders the node as the base tree does, adding the state box and the text colour (none when
     * color is null).
     */
    public void renderNode(SafeHtmlBuilder sb, String id, SafeHtml text, TreeStyle ts, ImageResource icon,
                           boolean checkable, Tree.CheckState checked, Tree.Joint joint, int level,
                           TreeView.TreeViewRenderMode renderMode, StateBoxState state, String color) {
        // ALL writes both the wrappers and the content; BUFFER_WRAP writes only the two wrapper
        // divs, and BUFFER_BODY only the content inside them.
        boolean wrap = renderMode == TreeView.TreeViewRenderMode.ALL || renderMode == TreeView.TreeViewRenderMode.BUFFER_WRAP;
        if (wrap) {
            sb.appendHtmlConstant("<div id=\"" + SafeHtmlUtils.htmlEscape(id) + "\" class=\"" + style.node() + "\">");
            sb.appendHtmlConstant("<div class=\"" + style.element() + "\">");
        }

        if (renderMode == TreeView.TreeViewRenderMode.ALL || renderMode == TreeView.TreeViewRenderMode.BUFFER_BODY) {
            sb.appendHtmlConstant(getIndentMarkup(level));

            ImageResource jointIcon = null;
            if (joint == Tree.Joint.COLLAPSED) {
                // A joint icon set on the TreeStyle takes precedence over the default icon from
                // the resources.
                jointIcon = ts.getJointCloseIcon() == null ? resources.jointCollapsedIcon() : ts.getJointCloseIcon();
            } else if (joint == Tree.Joint.EXPANDED) {
                jointIcon = ts.getJointOpenIcon() == null ? resources.jointExpandedIcon() : ts.getJointOpenIcon();
            }
            // A node with no joint still gets a blank 16px image carrying the joint class, so the
            // nodes below the indent stay aligned.
            sb.appendHtmlConstant(jointIcon == null
                    ? "<img src=\"" + GXT.getBlankImageUrl() + "\" style=\"width: 16px\" class=\"" + style.joint() + "\" />"
                    : getImage(jointIcon, style.joint()));

            if (checkable) {
                // PARTIAL gets its own icon; any state other than CHECKED or PARTIAL is drawn as
                // unchecked.
                ImageResource checkIcon = checked == Tree.CheckState.CHECKED ? resources.checked()
                        : checked == Tree.CheckState.PARTIAL ? resources.partialChecked() : resources.unchecked();
                sb.appendHtmlConstant(getImage(checkIcon, style.check()));
            } else {
                // A node that cannot be checked keeps an empty span with the check class in that
                // slot.
                sb.appendHtmlConstant("<span class='" + style.check() + "'></span>");
            }

            // The box carries the base class and the class for the given state, so the base class
            // alone is enough to find it later.
            sb.appendHtmlConstant("<div class=\"" + stateBoxAppearance.styles().stateBox() + " "
                    + stateBoxAppearance.getStyle(state) + "\"></div>");

            if (icon != null) {
                sb.appendHtmlConstant(getImage(icon, style.icon()));
            } else {
                sb.appendHtmlConstant("<span class=\"" + style.icon() + "\"></span>");
            }

            // The colour is HTML-escaped before it goes into the style attribute; text is appended
            // as it is, because it is already SafeHtml.
            String colorStyle = Strings.isNullOrEmpty(color) ? "" : " style=\"color: " + SafeHtmlUtils.htmlEscape(color) + "\"";
            sb.appendHtmlConstant("<span class=\"" + style.text() + "\"" + colorStyle + ">" + text.asString() + "</span>");
        }

        if (wrap) {
            sb.appendHtmlConstant("</div>");
            sb.appendHtmlConstant("</div>");
        }
    }

    /**
     * @param container the element container of a node
     * @return the node's state box element, or null
     */
    public Element getStateBoxElement(XElement container) {
        // Searches the container's descendants by the base state box class and returns the first
        // match.
        return container.selectNode("." + stateBoxAppearance.styles().stateBox());
    }

    public boolean isStateBoxElement(XElement target) {
        // Checks only the target's own classes, not its ancestors, so a click on a child of the
        // box does not count.
        return target.hasClassName(stateBoxAppearance.styles().stateBox());
    }

    private static String getImage(ImageResource image, String className) {
        // Renders the image through AbstractImagePrototype, adds the class to it and returns the
        // element's markup as a string for appendHtmlConstant.
        Element e = AbstractImagePrototype.create(image).createElement();
        e.addClassName(className);
        return e.getString();
    }
}
