/*
 * Lays widgets out left to right in a GXT horizontal container, each with its own width and
 * height. An optional uniform margin applies only to widgets added after margins() is called.
 */
package ru.ralvotec.abi.common.gwt.client.ui.builders;

import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.core.client.util.Margins;
import com.sencha.gxt.widget.core.client.container.HorizontalLayoutContainer;

import ru.ralvotec.abi.common.gwt.client.ui.UI;

public class HorizontalContainerBuilder {

    private HorizontalLayoutContainer container = new HorizontalLayoutContainer();
    private Margins margins;

    public HorizontalContainerBuilder add(Widget widget, double width, double height) {
        HorizontalLayoutContainer.HorizontalLayoutData ld = new HorizontalLayoutContainer.HorizontalLayoutData(width, height);
        if (margins != null) {
            if (container.getWidgetCount() == 0) {
                ld.setMargins(margins);
            } else {
                // Later widgets drop the left margin so neighbouring gaps are not doubled. For
                // example, margins(5) gives the first widget (5, 5, 5, 5) and each later one (5,
                // 5, 5, 0).
                ld.setMargins(new Margins(margins.getTop(), margins.getRight(), margins.getBottom(), 0));
            }
        }
        container.add(widget, ld);
        return this;
    }

    public HorizontalLayoutContainer build() {
        return container;
    }

    public HorizontalContainerBuilder contentPanel(String header, Widget build, int width, int height) {
        return add(UI.containers().contentPanel(header, build), width, height);
    }

    public HorizontalContainerBuilder margins(int margins) {
        this.margins = new Margins(margins);
        return this;
    }

    public HorizontalContainerBuilder add(Widget widget) {
        // Passes -1 for both width and height.
        return add(widget, -1, -1);
    }

}
