/*
 * Places a master widget in the center of a border layout and a details widget on its east edge,
 * or on its south edge when vertical is true. A draggable splitter sits between the two. asWidget
 * hands out the layout container so the pair can be inserted as one widget.
 */
package ru.ralvotec.abi.common.gwt.client.widgets;

import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.widget.core.client.container.BorderLayoutContainer;
import com.sencha.gxt.widget.core.client.container.BorderLayoutContainer.BorderLayoutData;

/**
 * Основной виджет и панель подробностей рядом с ним, с разделителем: подробности справа или, при
 * {@code vertical}, снизу.
 */
public class SimpleMasterDetailView implements IsWidget {

    /**
     * Passed as a size below 1, which BorderLayoutData reads as a fraction of the container, so
     * the details panel starts at 40 percent.
     */
    private static final double DETAILS_SIZE = 0.4;

    private final BorderLayoutContainer container = new BorderLayoutContainer();

    public SimpleMasterDetailView(Widget master, Widget details, boolean vertical) {
        container.setCenterWidget(master);
        BorderLayoutData detailsData = new BorderLayoutData(DETAILS_SIZE);
        detailsData.setSplit(true);
        if (vertical) {
            container.setSouthWidget(details, detailsData);
        } else {
            container.setEastWidget(details, detailsData);
        }
    }

    @Override
    public Widget asWidget() {
        return container;
    }
}
