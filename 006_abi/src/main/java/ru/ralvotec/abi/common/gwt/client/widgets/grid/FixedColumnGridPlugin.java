/*
 * Keeps fixed-column cells visually pinned during horizontal scrolling by shifting them right by
 * the current scroll offset through CSS. Once the view is ready, it tags the body and header with
 * a class for the current offset. On each body scroll it swaps that class for one that matches the
 * new offset, and it keeps the last offset in a property on the body element. CSS rules are
 * generated once per offset and cached in a static map shared by all grids. A grid data marker
 * means only the first instance bound to a grid wires any handlers.
 */
package ru.ralvotec.abi.common.gwt.client.widgets.grid;

import com.google.gwt.dom.client.StyleInjector;
import com.sencha.gxt.core.shared.FastMap;
import com.sencha.gxt.core.shared.event.GroupingHandlerRegistration;
import com.sencha.gxt.widget.core.client.ComponentPlugin;
import com.sencha.gxt.widget.core.client.grid.Grid;

import ru.ralvotec.abi.common.gwt.client.resources.FixedColumnResources;

/**
 * Pin column above scrolling cells on grid horizontal scroll.
 * <p/>
 * Implemented with scroll body translation to certain position.
 * <p/>
 * Plugged automatically with FixedColumnConfigGridPlugin
 * <p/>
 * Column config assign style 'fixedColumnResources.css().fixedColumn()'
 * to column header and cell div elements.
 */
public class FixedColumnGridPlugin implements ComponentPlugin<Grid<?>> {

    /**
     * Maps a pixel offset string to its class name. Entries are never removed, so each distinct
     * offset ever scrolled to keeps one injected rule.
     */
    private static final FastMap<String> customTranslateXStyles = new FastMap<>();

    private static final String translateXProperty = "__abiTranslateX";

    private static final String dataKey = "_abiFixedColumnGridPlugin";

    public static boolean hasGridFixedColumnPlugin(Grid<?> grid) {
        return grid.getData(dataKey) != null;
    }

    protected final FixedColumnResources.FixedColumnStyle style = FixedColumnResources.INSTANCE.css();

    protected Grid<?> grid;

    protected GroupingHandlerRegistration handlerRegistration;

    @Override
    public void initPlugin(Grid<?> component) {
        if (grid != null) {
            handlerRegistration.removeHandler();
            handlerRegistration = null;
        }
        grid = component;
        if (grid != null) {
            bind();
        }
    }

    /**
     * Returns the class for an offset and injects its rule only the first time. For 120 it creates
     * fcTranslateX_120, whose rule shifts descendants with the fixedColumn class by
     * translateX(120px). The rule includes vendor-prefixed copies and z-index 1 so those cells
     * draw over the scrolled ones.
     */
    public String injectTranslateXStyle(int positionX) {
        String indexString = String.valueOf(positionX);

        if (!customTranslateXStyles.containsKey(indexString)) {
            String customStyleName = "fcTranslateX_" + indexString;
            StyleInjector.inject(
                    new StringBuilder().
                            append(".").
                            append(customStyleName).
                            append(" .").
                            append(style.fixedColumn()).
                            append(" {").
                            append("").
                            append("transform: translateX(")
                            .append(indexString).
                            append("px);").
                            append("-ms-transform: translateX(")
                            .append(indexString).
                            append("px);").
                            append("-webkit-transform: translateX(")
                            .append(indexString).
                            append("px);").
                            append("z-index: 1;").
                            append("}").
                            toString()
            );
            customTranslateXStyles.put(indexString, customStyleName);
            return customStyleName;
        }
        return customTranslateXStyles.get(indexString);
    }

    protected void bind() {

        // The marker is stored before any handlers are wired, so a second bind on the same grid
        // adds nothing.
        if (grid.getData(dataKey) == null) {
            grid.setData(dataKey, dataKey);

            handlerRegistration = new GroupingHandlerRegistration();

            grid.addViewReadyHandler(viewReadyEvent -> {

                // if global (not by key) class marker for handling exist - do nothing
                if (!hasTanslateXProperty()) {

                    // if scroll left changed on initial phase - add translation
                    int currentScrollLeft = grid.getView().getScroller().getScrollLeft();
                    grid.getView().getBody().addClassName(injectTranslateXStyle(currentScrollLeft));
                    grid.getView().getHeader().getElement().addClassName(injectTranslateXStyle(currentScrollLeft));
                    // The stored offset tells the scroll handler which class to remove, and its
                    // presence keeps this setup from running again.
                    setTanslateXProperty(currentScrollLeft);

                    // change translate style on scroll change
                    // !!! changing style each time on each value change
                    // may cause performance issues for long tables and slow clients

                    handlerRegistration.add(grid.addBodyScrollHandler(bse -> {
                        // The previous offset maps to its cached class name; both body and header
                        // are swapped so the header stays aligned with the cells.
                        String lastClassName = injectTranslateXStyle(getTranslateXProperty());
                        int scrollLeft = bse.getScrollLeft();
                        String newClassName = injectTranslateXStyle(scrollLeft);
                        grid.getView().getBody().replaceClassName(lastClassName, newClassName);
                        grid.getView().getHeader().getElement().replaceClassName(lastClassName, newClassName);
                        setTanslateXProperty(scrollLeft);
                    }));

                    handlerRegistration.add(grid.addAttachHandler(ae -> {
                        if (ae.isAttached() && grid.isRendered()) {
                            // On reattach, restores the scroller to the stored offset so the
                            // scroll position agrees with the translation class still on the body
                            // and header.
                            grid.getView().getScroller().setScrollLeft(getTranslateXProperty());
                        }
                    }));
                }
            });
        }
    }

    private int getTranslateXProperty() {
        return grid.getView().getBody().getPropertyInt(translateXProperty);
    }

    private boolean hasTanslateXProperty() {
        // The property is absent until setTanslateXProperty first writes it.
        return grid.getView().getBody().getPropertyString(translateXProperty) != null;
    }

    private void setTanslateXProperty(int value) {
        grid.getView().getBody().setPropertyInt(translateXProperty, value);
    }
}
