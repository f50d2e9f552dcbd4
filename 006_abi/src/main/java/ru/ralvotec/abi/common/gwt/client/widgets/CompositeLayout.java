/*
 * Wraps a single widget that must itself support layout. Each HasLayout call is forwarded to that
 * wrapped widget. initWidget rejects any other widget with an IllegalArgumentException from
 * Preconditions.
 */
package ru.ralvotec.abi.common.gwt.client.widgets;

import com.google.common.base.Preconditions;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.widget.core.client.Composite;
import com.sencha.gxt.widget.core.client.container.HasLayout;

public class CompositeLayout extends Composite implements HasLayout {

    @Override
    protected void initWidget(Widget widget) {
        Preconditions.checkArgument(widget instanceof HasLayout);
        super.initWidget(widget);
    }

    protected HasLayout getLayout()
    {
        // Safe to cast only after initWidget has accepted the widget. Before that, getWidget
        // returns nothing usable.
        return (HasLayout)getWidget();
    }

    @Override
    public void forceLayout() {
        getLayout().forceLayout();
    }

    @Override
    public boolean isLayoutRunning() {
        return getLayout().isLayoutRunning();
    }

    @Override
    public boolean isOrWasLayoutRunning() {
        return getLayout().isOrWasLayoutRunning();
    }
    
}
