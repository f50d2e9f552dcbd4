/*
 * Extends the GXT header with a tool bar for extra widgets and an absolutely positioned empty
 * block that fills the free space to the right of them. The constructor appends both to the
 * header's first child element. It also records whether the text element already has children; if
 * so, 30 pixels are later reserved for a collapse button. On resize the tool bar is sized at once,
 * while the free-space block is measured half a second later in a deferred command. When tool bar
 * items overflow, labels get menu items that replay a click on the label.
 */
package ru.ralvotec.abi.common.gwt.client.widgets;

import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.DomEvent;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.core.client.dom.XElement;
import com.sencha.gxt.core.client.util.DelayedTask;
import com.sencha.gxt.theme.base.client.widget.HeaderDefaultAppearance;
import com.sencha.gxt.widget.core.client.ComponentHelper;
import com.sencha.gxt.widget.core.client.Header;
import com.sencha.gxt.widget.core.client.menu.Item;
import com.sencha.gxt.widget.core.client.menu.Menu;
import com.sencha.gxt.widget.core.client.menu.MenuItem;
import com.sencha.gxt.widget.core.client.toolbar.ToolBar;

public class AbiHeader extends Header {

    /**
     * Tool bar that holds the widgets passed to add; its overflow handling is customized below.
     */
    private final ToolBar widgetPanel = new ToolBar() {
        @Override
        protected void addWidgetToMenu(Menu menu, final Widget w) {
            if (w instanceof Label) {
                Label b = (Label) w;
                MenuItem item = new MenuItem(b.getText());
                boolean isUnderlined = b.getElement().getStyle().getProperty("textDecoration").equals("underline");
                if (isUnderlined) {
                    Style tabStyle = item.getElement().getStyle();
                    tabStyle.setProperty("textDecoration", "underline");
                }

                item.addSelectionHandler(new SelectionHandler<Item>() {
                    @Override
                    public void onSelection(SelectionEvent<Item> event) {
                        NativeEvent e = Document.get().createClickEvent(0, 0, 0, 0, 0, false, false, false, false);
                        DomEvent.fireNativeEvent(e, b);
                    }
                });
                menu.add(item);
            }
            super.addWidgetToMenu(menu, w);
        }

        @Override
        protected void initMore() {
            super.initMore();
            more.setHeight(16);
            more.getElement().getStyle().setTop(0d, Style.Unit.PX);
            more.addDomHandler(new ClickHandler() {

                @Override
                public void onClick(ClickEvent event) {
                    event.stopPropagation();
                    event.preventDefault();
                }
            }, ClickEvent.getType());
        }
    };
    /**
     * Set once in the constructor; later changes to the text element do not update it.
     */
    private final boolean hasCollapseButton;
    private final HTML expandElement;

    public AbiHeader() {
        super(GWT.<Header.HeaderAppearance>create(AbiHeader.AbiHeaderAppearance.class));
        widgetPanel.setBorders(false);
        widgetPanel.setHorizontalSpacing(15);
        XElement barElem = getElement().getChild(0).cast();
        barElem.appendChild(widgetPanel.getElement());
        ComponentHelper.setParent(this, widgetPanel);

        // Wrapper whose inner div is the block sized in onResize; it sits 25 pixels from the right
        // edge.
        expandElement = new HTML("<div  style=\"height: 29px; top: 0px; position: absolute; right: 25px; \"></div>");
        expandElement.ensureDebugId("expandElement");
        barElem.appendChild(expandElement.getElement());
        ComponentHelper.setParent(this, expandElement);

        hasCollapseButton = getAppearance().getTextElem(getElement()).hasChildNodes();
    }

    /**
     * Example: a client width of 600 with a collapse button gives a 570-pixel tool bar. After 500
     * ms and a deferred command, the block width is the tool bar width minus the right edge of its
     * last item minus 20. A last item at left 300 with width 100 gives 570 − 400 − 20 = 150
     * pixels. The wait lets the tool bar lay out before offsets are read; each resize starts its
     * own delayed task.
     */
    @Override
    protected void onResize(int width, int height) {
        super.onResize(width, height);
        widgetPanel.setWidth(getElement().getClientWidth() - (hasCollapseButton ? 30 : 0));

        Scheduler.ScheduledCommand command = new Scheduler.ScheduledCommand() {
            @Override
            public void execute() {
                // A missing last item counts as a right edge of 0.
                XElement lastChild = widgetPanel.getElement().getChild(0).getLastChild().cast();
                int newWidth = widgetPanel.getElement().getClientWidth() - (lastChild == null ? 0 : (lastChild.getOffsetLeft() + lastChild.getOffsetWidth())) - 20;
                XElement child = expandElement.getElement().getChild(0).cast();
                (child).setWidth(newWidth + "px");
            }
        };
        new DelayedTask() {
            @Override
            public void onExecute() {
                Scheduler.get().scheduleDeferred(command);
            }
        }.delay(500);
    }

    /**
     * Widgets go into the tool bar, not the header itself; getWidget, clear and getWidgetsCount
     * read the same tool bar.
     */
    public void add(Widget widget) {
        widgetPanel.add(widget);
    }

    public Widget getWidget(int index) {
        return widgetPanel.getWidget(index);
    }

    /**
     * The tool bar was inserted by a DOM append, so it is attached and detached together with the
     * header here.
     */
    @Override
    protected void doAttachChildren() {
        super.doAttachChildren();
        ComponentHelper.doAttach(widgetPanel);
    }

    @Override
    protected void doDetachChildren() {
        super.doDetachChildren();
        ComponentHelper.doDetach(widgetPanel);
    }

    public void clear() {
        widgetPanel.clear();
    }

    public int getWidgetsCount() {
        return widgetPanel.getWidgetCount();
    }

    public interface AbiHeaderAppearance extends Header.HeaderAppearance {
        interface AbiHeaderStyle extends HeaderDefaultAppearance.HeaderStyle {
            String widgetPanel();
        }
    }


}
