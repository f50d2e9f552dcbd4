/*
 * Content panel whose header shows a TabBar in place of its title text, using plus and minus icons
 * for expand and collapse. The constructor moves the tab bar's element into the header's text
 * element and makes the header its logical parent. Attach, detach and resize are then passed on to
 * the tab bar by hand.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.tabbar;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.sencha.gxt.core.client.dom.XElement;
import com.sencha.gxt.widget.core.client.ComponentHelper;
import com.sencha.gxt.widget.core.client.ContentPanel;
import com.sencha.gxt.widget.core.client.Header;
import com.sencha.gxt.widget.core.client.button.ToolButton;

import ru.ralvotec.abi.common.gwt.client.widgets.AbiContentPanel;

public class TabbedPanel<T> extends ContentPanel {

    final protected TabBar<T> tabBar;
    public TabbedPanel(TabBar<T> tabBar) {
        super(createAppearance());
        this.tabBar = tabBar;
        XElement headerElement = getHeader().getElement();
        // Trims the header's padding and its top, left and right borders so that the tabs sit
        // flush in the header.
        headerElement.getStyle().setPaddingBottom(0, Style.Unit.PX);
        headerElement.getStyle().setPaddingLeft(0, Style.Unit.PX);
        headerElement.getStyle().setPaddingRight(3, Style.Unit.PX);
        headerElement.getStyle().setPaddingTop(2, Style.Unit.PX);
        headerElement.getStyle().setProperty("borderRight", "none");
        headerElement.getStyle().setProperty("borderTop", "none");
        headerElement.getStyle().setProperty("borderLeft", "none");
        XElement te = getAppearance().getHeaderAppearance().getTextElem(headerElement);
        te.removeAllChildren();
        te.appendChild(tabBar.getElement());
        // The header becomes the tab bar's logical parent, since the bar is placed by moving its
        // element rather than by adding it to a container.
        ComponentHelper.setParent(getHeader(), tabBar);
    }

    private static ContentPanelAppearance createAppearance() {
        AbiContentPanel.AbiContentPanelAppearance appearance = GWT.create(AbiContentPanel.AbiContentPanelAppearance.class);
        appearance.setExpandIcon(ToolButton.PLUS);
        appearance.setCollapseIcon(ToolButton.MINUS);
        return appearance;
    }

    @Override
    protected void doAttachChildren() {
        super.doAttachChildren();
        // The tab bar is attached here because it is not a regular child widget, so it does not
        // get attached along with the panel's other children.
        ComponentHelper.doAttach(tabBar);
    }

    @Override
    protected void doDetachChildren() {
        super.doDetachChildren();
        ComponentHelper.doDetach(tabBar);
    }

    @Override
    protected void onResize(int width, int height) {
        super.onResize(width, height);
        Header.HeaderAppearance headerAppearance = getAppearance().getHeaderAppearance();
        XElement element = getHeader().getElement();
        // The tab bar gets the width of the header text area minus the width of the tool-button
        // bar, so that the tabs do not run under the buttons.
        tabBar.onResize(headerAppearance.getTextElem(element).getClientWidth() - headerAppearance.getBarElem(element).getClientWidth(), height);
    }
}
