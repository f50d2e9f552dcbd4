/*
 * Expands grid rows into a widget supplied by createRowWidget, not into HTML. initPlugin turns on
 * row bodies, wraps the view's existing GridViewConfig so the expander's row styles are added, and
 * sends row clicks to the inherited mouse-down handling. beforeExpand fires a cancellable
 * BeforeExpandItemEvent on a lazily created internal bus and marks the row and the row above it
 * with CSS classes. It creates, indents and attaches the widget when the body is empty, and
 * otherwise lays the existing widget out again. collapseRow removes those classes and, if
 * removeOnCollapse is set, detaches the widget so the next expansion builds a new one.
 */
package ru.ralvotec.abi.common.gwt.client.widgets.grid;

import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.logical.shared.AttachEvent;
import com.google.web.bindery.event.shared.HandlerRegistration;
import com.google.gwt.event.shared.SimpleEventBus;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.core.client.IdentityValueProvider;
import com.sencha.gxt.core.client.ValueProvider;
import com.sencha.gxt.core.client.dom.XElement;
import com.sencha.gxt.widget.core.client.ComponentHelper;
import com.sencha.gxt.widget.core.client.container.HasLayout;
import com.sencha.gxt.widget.core.client.event.BeforeExpandItemEvent;
import com.sencha.gxt.widget.core.client.event.ColumnWidthChangeEvent;
import com.sencha.gxt.widget.core.client.event.RowClickEvent;
import com.sencha.gxt.widget.core.client.grid.ColumnConfig;
import com.sencha.gxt.widget.core.client.grid.ColumnHiddenChangeEvent;
import com.sencha.gxt.widget.core.client.grid.Grid;
import com.sencha.gxt.widget.core.client.grid.GridView;
import com.sencha.gxt.widget.core.client.grid.GridViewConfig;
import com.sencha.gxt.widget.core.client.grid.RowExpander;
import com.sencha.gxt.widget.core.client.treegrid.TreeGrid;

public abstract class RowWidgetExpander<M> extends RowExpander<M> implements NotSelectableColumnConfig {


    // Lazily creates the bus for internal expand events and keeps it on the instance
    protected native SimpleEventBus enshureInternalHandlers() /*-{
        if (!this.__internalEventBus) {
            this.__internalEventBus = @com.google.gwt.event.shared.SimpleEventBus::new()();
        }
        return this.__internalEventBus;
    }-*/;

    /**
     * When true and the grid is a TreeGrid whose tree column sits at index 1, the body indent is
     * the node icon width times the model's depth instead of the summed column widths.
     */
    private boolean applyTreeNodeOffset = true;
    /**
     * False keeps the widget in the row body between collapses, so its state survives and
     * re-expansion only lays it out again.
     */
    private boolean removeOnCollapse = false;
    /**
     * Only stored and read through its accessors in this class.
     */
    protected boolean editable = true;

    public RowWidgetExpander() {
        // The identity provider makes the expander column's value the row model itself.
        this(new IdentityValueProvider<M>());
    }

    public RowWidgetExpander(final IdentityValueProvider<M> valueProvider) {
        super(valueProvider, null);
    }

    @Override
    public void initPlugin(final Grid<M> component) {
        // super.initPlugin is not called, so the grid reference, row body settings and appearance
        // setup are all done here.
        this.grid = component;
        grid.getView().setEnableRowBody(true);
        grid.getView().setRowBodyRowSpan(1);
        getAppearance().finishInit(grid.getElement());

        final GridView<M> view = grid.getView();
        // The previous config is captured before it is replaced and may be null, which both
        // wrapper methods check.
        final GridViewConfig<M> config = view.getViewConfig();
        view.setViewConfig(new GridViewConfig<M>() {

            @Override
            public String getColStyle(M model, ValueProvider<? super M, ?> valueProvider, int rowIndex, int colIndex) {
                // With a previous config its column style is returned as is; without one the
                // expander's row styles are returned.
                String s = getAppearance().getRowStyles(model, rowIndex);
                if (config != null) {
                    return config.getColStyle(model, valueProvider, rowIndex, colIndex);
                }
                return s;
            }

            @Override
            public String getRowStyle(M model, int rowIndex) {
                // The result is the expander styles, a space, then the wrapped config's row style.
                String s = getAppearance().getRowStyles(model, rowIndex);
                if (config != null) {
                    return s + " " + config.getRowStyle(model, rowIndex);
                }
                return s;
            }
        });
        grid.addRowClickHandler(new RowClickEvent.RowClickHandler() {
            @Override
            public void onRowClick(RowClickEvent event) {
                // A click anywhere in the row goes to the inherited mouse-down handling, not only
                // a click on the expander cell.
                RowWidgetExpander.this.onMouseDown(event);
            }
        });

    }

    @Override
    protected boolean beforeExpand(final M model, Element body, final XElement row, int rowIndex) {
        BeforeExpandItemEvent<M> e = new BeforeExpandItemEvent<M>(model);
        // Listeners on the internal bus can cancel the event; returning false then stops the
        // expansion before any class or widget is added.
        enshureInternalHandlers().fireEvent(e);
        if (e.isCancelled()) return false;

        // The cast requires the grid view appearance to supply AbiGridStyle; any other style type
        // throws ClassCastException.
        row.addClassName(((AbiGrid.AbiGridAppearance.AbiGridStyle)grid.getView().getAppearance().styles()).rowExpanded());
        Element before_row = row.getPreviousSiblingElement();
        // The first row has no previous sibling, so only the expanded row is marked.
        if (before_row!=null) {
            before_row.addClassName(((AbiGrid.AbiGridAppearance.AbiGridStyle)grid.getView().getAppearance().styles()).rowExpandedBefore());
        }
        // An empty body means no widget yet: this is the first expansion, or the widget was
        // removed by collapseRow.
        if (body.getChildCount() == 0) {
            final Widget w = createRowWidget(model, rowIndex);
            if (w != null) {
                // The indent starts at -1 and adds the width of each column left of the expander
                // column; with widths 20 and 100 before it, the padding is 119 px.
                int offset = -1;
                ColumnConfig<M, ?> cc = grid.getColumnModel().findColumnConfig(getPath());
                for (int i = 0; i < grid.getColumnModel().indexOf(cc); i++) {
                    offset += grid.getColumnModel().getColumnWidth(i);
                }
                if (applyTreeNodeOffset) {
                    if (grid instanceof TreeGrid) {
                        TreeGrid<M> treeGrid = (TreeGrid<M>) grid;
                        ColumnConfig<M, ?> treeColumn = treeGrid.getTreeColumn();
                        if (treeColumn != null && treeGrid.getColumnModel().indexOf(treeColumn) == 1) {
                            int depth = treeGrid.getTreeStore().getDepth(model);
                            // This replaces the summed width; with a 16 px icon at depth 2 the
                            // padding is 32 px.
                            offset = treeGrid.getTreeAppearance().openNodeIcon().getWidth() * depth;
                        }
                    }
                }
                XElement xel = (XElement) body.cast();
                xel.getStyle().setPaddingLeft(offset, Style.Unit.PX);

                // The element is appended before doAttach, so the widget is in the document when
                // its attach logic runs.
                body.appendChild(w.getElement());
                ComponentHelper.doAttach(w);
                if (w instanceof HasLayout) {
                    // These handlers are added once per created widget and removed when the widget
                    // is detached.
                    final HandlerRegistration widthReg = grid.getColumnModel().addColumnWidthChangeHandler(new ColumnWidthChangeEvent.ColumnWidthChangeHandler() {
                        @Override
                        public void onColumnWidthChange(ColumnWidthChangeEvent event) {
                            // Layout is forced only while the row is expanded, so column changes
                            // don't lay out hidden bodies.
                            if (isExpanded(row)) {
                                ((HasLayout) w).forceLayout();
                            }
                        }
                    });
                    final HandlerRegistration hiddenReg = grid.getColumnModel().addColumnHiddenChangeHandler(new ColumnHiddenChangeEvent.ColumnHiddenChangeHandler() {
                        @Override
                        public void onColumnHiddenChange(ColumnHiddenChangeEvent event) {
                            if (isExpanded(row)) {
                                ((HasLayout) w).forceLayout();
                            }
                        }
                    });
                    w.addAttachHandler(new AttachEvent.Handler() {
                        @Override
                        public void onAttachOrDetach(AttachEvent event) {
                            if (!event.isAttached()) {
                                widthReg.removeHandler();
                                hiddenReg.removeHandler();
                            }
                        }
                    });
                }
            }
        } else {
            // The widget is found from the body's first child element and laid out again, since
            // column widths may have changed while the row was collapsed.
            Widget w = ComponentHelper.getWidgetWithElement(body.getFirstChildElement());
            if (w instanceof HasLayout) {
                ((HasLayout) w).forceLayout();
            }
        }
        // True lets the base expander go on and show the row body.
        return true;
    }

    @Override
    protected void collapseRow(XElement row) {
        super.collapseRow(row);
        row.removeClassName(((AbiGrid.AbiGridAppearance.AbiGridStyle)grid.getView().getAppearance().styles()).rowExpanded());
        Element before_row = row.getPreviousSiblingElement();
        if (before_row!=null) {
            before_row.removeClassName(((AbiGrid.AbiGridAppearance.AbiGridStyle)grid.getView().getAppearance().styles()).rowExpandedBefore());
        }

        if (removeOnCollapse) {
            Element body = grid.getView().getRowBody(row);
            if (body != null) {
                // Only a single-child body is cleared; the widget is detached first, which also
                // removes its column model handlers, and then its element is removed so
                // beforeExpand finds an empty body.
                if (body.getChildCount() == 1) {
                    Widget w = ComponentHelper.getWidgetWithElement(body.getFirstChildElement());
                    if (w != null) {
                        ComponentHelper.doDetach(w);
                    }
                    body.removeChild(body.getChild(0));
                }
            }
        }

    }

    protected String getBodyContent(M model, int rowIndex) {
        // Always empty, since the row body's content is the widget appended in beforeExpand.
        return "";
    }

    /**
     * Called only when the row body is empty; returning null leaves the body empty, but the row is
     * still marked and expanded.
     */
    protected abstract Widget createRowWidget(M model, int rowIndex);

    public boolean isApplyTreeNodeOffset() {
        return applyTreeNodeOffset;
    }

    public void setApplyTreeNodeOffset(boolean applyTreeNodeOffset) {
        this.applyTreeNodeOffset = applyTreeNodeOffset;
    }

    public boolean isRemoveOnCollapse() {
        return removeOnCollapse;
    }

    public void setRemoveOnCollapse(boolean removeOnCollapse) {
        this.removeOnCollapse = removeOnCollapse;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

}
