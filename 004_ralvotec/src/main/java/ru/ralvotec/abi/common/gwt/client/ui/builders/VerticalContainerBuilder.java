/*
 * Builds a GXT VerticalLayoutContainer by stacking widgets, or the results of other builders, from
 * top to bottom through chained add calls that each return this builder. A margin set through
 * margins applies to every widget added after that call. The first child gets the margin on all
 * sides and later children get a zero top margin. build returns the same container instance each
 * time, so add calls made after build still change that container.
 */
package ru.ralvotec.abi.common.gwt.client.ui.builders;

import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.core.client.util.Margins;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer.VerticalLayoutData;

import ru.ralvotec.abi.common.gwt.client.ui.UI;

public class VerticalContainerBuilder implements Builder<VerticalLayoutContainer>{

    /**
     * Created once per builder and returned as is by build; every add call places its widget here.
     */
    private VerticalLayoutContainer container = new VerticalLayoutContainer();
    /**
     * Null until margins is called; while null, widgets are added with no margins in their layout
     * data.
     */
    private Margins margins;

    public VerticalContainerBuilder add(
            final Widget widget,
            final double width,
            final double height){
        VerticalLayoutData ld = new VerticalLayoutData(width, height);

        // Whether a widget is first is decided by the container's current widget count, so margins
        // set midway treat the next widget as a later row.
        if(margins != null){
            if(container.getWidgetCount() == 0){
                ld.setMargins(margins);
            }else{
                // Later rows get a zero top margin, so the space between two rows comes only from
                // the bottom margin of the row above.
                ld.setMargins(new Margins(0, margins.getRight(), margins.getBottom(), margins.getBottom()));
            }
        }
        container.add(widget, ld);

        return this;
    }

    public VerticalContainerBuilder add(final Widget widget){
        // Passes -1 for both sizes, which VerticalLayoutData treats as the widget's own computed
        // size and not as a fraction or a pixel value.
        return add(widget, -1, -1);
    }

    public VerticalContainerBuilder add(
            final Builder<? extends Widget> builder,
            final double width,
            final double height){
        // The nested builder is built at this call, not when this builder's build runs.
        return add(builder.build(), width, height);
    }

    public VerticalContainerBuilder add(final Builder<? extends Widget> builder){
        return add(builder, -1, -1);
    }

    public VerticalContainerBuilder contentPanel(String header, Widget widget, int width, int height){
        return add(UI.containers().contentPanel(header, widget), width, height);
    }

    public VerticalContainerBuilder margins(final int margins){
        // Affects only widgets added after this call; children already added keep their layout
        // data.
        this.margins = new Margins(margins);
        return this;
    }

    @Override
    public VerticalLayoutContainer build(){
        return container;
    }
}
