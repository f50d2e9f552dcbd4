/*
 * One shared instance hands out a new builder for horizontal, vertical, dock or card containers on
 * each call, and builds a headed content panel directly.
 */
package ru.ralvotec.abi.common.gwt.client.ui.builders;

import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.widget.core.client.Component;
import com.sencha.gxt.widget.core.client.ContentPanel;

public class ContainerBuilders {

    private static ContainerBuilders instance = new ContainerBuilders();

    public static ContainerBuilders get() {
        return instance;
    }

    public HorizontalContainerBuilder horizontal() {
        return new HorizontalContainerBuilder();
    }

    public DockContainerBuilder dock() {
        return new DockContainerBuilder();
    }

    /**
     * Wraps the widget in a ContentPanel with the given heading; a GXT Component child has its
     * borders turned off so only the panel's frame shows.
     */
    public ContentPanel contentPanel(String header, Widget widget) {
        ContentPanel result = new ContentPanel();
        result.setHeadingText(header);
        result.add(widget);
        if (widget instanceof Component) {
            Component component = (Component) widget;
            component.setBorders(false);
        }
        return result;
    }

	public VerticalContainerBuilder vertical() {
		return new VerticalContainerBuilder();
	}
	
	public CardLayoutContainerBuilder cards() {
		return new CardLayoutContainerBuilder();
	}

}
