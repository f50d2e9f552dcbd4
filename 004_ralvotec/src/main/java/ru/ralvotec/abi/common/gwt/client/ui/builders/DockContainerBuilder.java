/*
 * Builds a GXT border layout container from fluent calls that record, for each of the four sides
 * and the center, a widget, an optional header and layout settings. Each side call replaces that
 * side's SideInfo and makes it the target of later option calls such as split or collapsible. A
 * center call clears that target, so option calls made right after it fail a precondition, while
 * margins then applies to the center. build() places each configured side with its layout data and
 * gives the center a 3-pixel gap toward each occupied side unless center margins were set. Widgets
 * given a header are wrapped in a content panel with their own borders switched off.
 */
package ru.ralvotec.abi.common.gwt.client.ui.builders;

import com.google.common.base.Preconditions;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.core.client.util.Margins;
import com.sencha.gxt.widget.core.client.Component;
import com.sencha.gxt.widget.core.client.ContentPanel;
import com.sencha.gxt.widget.core.client.TabPanel;
import com.sencha.gxt.widget.core.client.container.BorderLayoutContainer;
import com.sencha.gxt.widget.core.client.container.MarginData;

import ru.ralvotec.abi.common.gwt.client.widgets.AbiContentPanel;
import ru.ralvotec.abi.common.gwt.client.widgets.container.AbiBorderLayoutContainer;

public class DockContainerBuilder implements Builder<AbiBorderLayoutContainer> {
    /**
     * Holds one side's widget, header, size and region options, inheriting margins from
     * CenterInfo. The defaults are minSize 50, maxSize 500 and floatable on, with every other flag
     * off.
     */
    private final class SideInfo extends CenterInfo {
        private String header;
        private Widget widget;
        private double size;
        /**
         * A Boolean rather than a boolean, so null can mean "never configured"; createLayoutData
         * turns null into split on.
         */
        private Boolean split;
        private boolean hidden;
        private int minSize = 50;
        private int maxSize = 500;
        private boolean collapsible;
        private boolean collapseMini;
        private boolean collapseHidden;
        private boolean floatable = true;
        private boolean collapsed;

        SideInfo(String header, Widget widget, double size) {
            this.header = header;
            this.widget = widget;
            this.size = size;
        }

        void setSplit(Boolean split) {
            this.split = split;
        }

        void setHidden(boolean hidden) {
            this.hidden = hidden;
        }

        void setMinSize(int minSize) {
            this.minSize = minSize;
        }

        void setMaxSize(int maxSize) {
            this.maxSize = maxSize;
        }

        void setCollapsible(boolean collapsible) {
            this.collapsible = collapsible;
        }

        void setCollapseMini(boolean collapseMini) {
            this.collapseMini = collapseMini;
        }

        void setCollapseHidden(boolean collapseHidden) {
            this.collapseHidden = collapseHidden;
        }

        void setFloatable(boolean floatable) {
            this.floatable = floatable;
        }

        void setCollapsed(boolean collapsed) {
            this.collapsed = collapsed;
        }

        /**
         * Returns the bare widget when there is no header. Otherwise a new content panel is built
         * on each call, so build calls this once per side.
         */
        Widget asWidget() {
            Widget result = widget;
            if (header != null) {
                result = decorateWithContentPanel(widget, header);
            }
            return result;
        }

        /**
         * Copies every recorded option into fresh layout data. The margins stay null when
         * margins() was never applied to this side.
         */
        BorderLayoutContainer.BorderLayoutData createLayoutData() {
            BorderLayoutContainer.BorderLayoutData ld = new BorderLayoutContainer.BorderLayoutData(size);
            // Split is on unless explicitly configured
            if (split == null) {
                ld.setSplit(true);
            } else {
                ld.setSplit(split);
            }
            ld.setHidden(hidden);
            ld.setMinSize(minSize);
            ld.setMaxSize(maxSize);
            ld.setCollapsible(collapsible);
            ld.setCollapseMini(collapseMini);
            ld.setCollapseHidden(collapseHidden);
            ld.setFloatable(floatable);
            ld.setCollapsed(collapsed);
            ld.setMargins(margins);

            return ld;
        }

    }

    /**
     * Carries only the margins; the center's widget and header live in the builder's own fields.
     */
    private static class CenterInfo {
        protected Margins margins;

        void setMargins(Margins margins) {
            this.margins = margins;
        }

        /**
         * Null tells build() that no explicit margins were set, so it falls back to the gaps
         * computed from the occupied sides.
         */
        MarginData createMarginData() {
            if (margins != null) {
                return new MarginData(margins);
            }
            return null;
        }
    }

    private String centerHeader;
    private Widget centerWidget;

    private CenterInfo center;

    private SideInfo top;
    private SideInfo right;
    private SideInfo bottom;
    private SideInfo left;

    /**
     * Target of the option methods. It is null before any side call and after center(); each side
     * call overwrites it.
     */
    private SideInfo lastSideInfo;

    public DockContainerBuilder() {
    }

    /**
     * Calling left again discards the earlier configuration, including any options, and starts
     * from the defaults.
     */
    public DockContainerBuilder left(String header, Widget widget, double width) {
        left = new SideInfo(header, widget, width);
        lastSideInfo = left;
        return this;
    }

    public DockContainerBuilder left(Widget widget, double width) {
        return left(null, widget, width);
    }

    public DockContainerBuilder right(String header, Widget widget, double width) {
        right = new SideInfo(header, widget, width);
        lastSideInfo = right;
        return this;
    }

    public DockContainerBuilder right(Widget widget, double width) {
        return right(null, widget, width);
    }

    public DockContainerBuilder top(String header, Widget widget, double height) {
        top = new SideInfo(header, widget, height);
        lastSideInfo = top;
        return this;
    }

    /**
     * The value passed here becomes the top region's height.
     */
    public DockContainerBuilder top(Widget widget, double width) {
        return top(null, widget, width);
    }

    /**
     * center() also creates a new CenterInfo, so margins set on an earlier center are dropped.
     */
    public DockContainerBuilder center(String header, Widget widget) {
        centerHeader = header;
        centerWidget = widget;

        center = new CenterInfo();
        lastSideInfo = null;

        return this;
    }

    /**
     * The supplied builder is built at once, at configuration time, not when this builder's
     * build() runs.
     */
    public DockContainerBuilder center(String header, Builder<? extends Widget> builder) {
        return center(header, builder.build());
    }

    public DockContainerBuilder center(Widget w) {
        return center(null, w);
    }

    public DockContainerBuilder center(Builder<? extends Widget> builder) {
        return center(null, builder.build());
    }

    public DockContainerBuilder bottom(String header, Widget widget, double height) {
        bottom = new SideInfo(header, widget, height);
        lastSideInfo = bottom;
        return this;
    }

    public DockContainerBuilder bottom(Widget widget, double height) {
        return bottom(null, widget, height);
    }

    /**
     * Like the option methods below, this changes only the side added most recently.
     */
    public DockContainerBuilder split(boolean split) {
        checkLastSideInfoNotNull("split");
        lastSideInfo.setSplit(split);
        return this;
    }

    public DockContainerBuilder hidden(boolean hidden) {
        checkLastSideInfoNotNull("hidden");
        lastSideInfo.setHidden(hidden);
        return this;
    }

    public DockContainerBuilder minSize(int minSize) {
        checkLastSideInfoNotNull("minSize");
        lastSideInfo.setMinSize(minSize);
        return this;
    }

    public DockContainerBuilder maxSize(int maxSize) {
        checkLastSideInfoNotNull("maxSize");
        lastSideInfo.setMaxSize(maxSize);
        return this;
    }

    public DockContainerBuilder collapsible(boolean collapsible) {
        checkLastSideInfoNotNull("collapsible");
        lastSideInfo.setCollapsible(collapsible);
        return this;
    }

    public DockContainerBuilder collapseMini(boolean collapseMini) {
        checkLastSideInfoNotNull("collapseMini");
        lastSideInfo.setCollapseMini(collapseMini);
        return this;
    }

    public DockContainerBuilder collapseHidden(boolean collapseHidden) {
        checkLastSideInfoNotNull("collapseHidden");
        lastSideInfo.setCollapseHidden(collapseHidden);
        return this;
    }

    public DockContainerBuilder floatable(boolean floatable) {
        checkLastSideInfoNotNull("floatable");
        lastSideInfo.setFloatable(floatable);
        return this;
    }

    public DockContainerBuilder collapsed(boolean collapsed) {
        checkLastSideInfoNotNull("collapsed");
        lastSideInfo.setCollapsed(collapsed);
        return this;
    }

    public DockContainerBuilder margins(int top, int right, int bottom, int left) {
        // Fails with IllegalArgumentException when neither a center nor a side has been added yet.
        Preconditions.checkArgument((this.center != null) || (this.lastSideInfo != null),
                "You can use this method \"margins\" to customize a center widget. Which was added using \"center\" method. Or "
                        + methodNotAllowedErrorMsg("margins"));

        // The center is chosen only when it was the last placement call. For example,
        // center(w).left(x, 200).margins(4) puts the margins on the left side, not the center.
        if (this.center != null && this.lastSideInfo == null) {
            this.center.setMargins(new Margins(top, right, bottom, left));
        } else {
            this.lastSideInfo.setMargins(new Margins(top, right, bottom, left));
        }
        return this;
    }

    /**
     * Applies the same value to all four edges, e.g. margins(5) gives Margins(5, 5, 5, 5).
     */
    public DockContainerBuilder margins(int margin) {
        return margins(margin, margin, margin, margin);
    }

    @Override
    public AbiBorderLayoutContainer build() {
        AbiBorderLayoutContainer result = new AbiBorderLayoutContainer();
        // Each gap stays 0 unless the matching side is present. For example, with only top and
        // left set, the center gets MarginData(3, 0, 0, 3).
        int topMargin = 0, rightMargin = 0, bottomMargin = 0, leftMargin = 0;

        if (top != null) {
            result.setNorthWidget(top.asWidget(), top.createLayoutData());
            topMargin = 3;
        }

        if (right != null) {
            result.setEastWidget(right.asWidget(), right.createLayoutData());
            rightMargin = 3;
        }

        if (bottom != null) {
            result.setSouthWidget(bottom.asWidget(), bottom.createLayoutData());
            bottomMargin = 3;
        }

        if (left != null) {
            result.setWestWidget(left.asWidget(), left.createLayoutData());
            leftMargin = 3;
        }

        // The center is skipped when no widget was given. A non-null centerWidget implies center()
        // ran, so center is not null here.
        if (centerWidget != null) {
            Widget widget = centerWidget;

            if (centerHeader != null) {
                widget = decorateWithContentPanel(widget, centerHeader);
            }
            // Explicit center margins replace the computed gaps entirely rather than adding to
            // them.
            MarginData ld = center.createMarginData();
            if (ld == null) {
                ld = new MarginData(topMargin, rightMargin, bottomMargin, leftMargin);
            }
            result.setCenterWidget(widget, ld);
        }

        // TODO: check duplicates
        // TODO: check setting margins in center for other widgets

        return result;
    }

    /**
     * Throws NullPointerException carrying the usage message when no side is the current target.
     */
    private void checkLastSideInfoNotNull(String methodName) {
        Preconditions.checkNotNull(lastSideInfo, methodNotAllowedErrorMsg(methodName));
    }

    private String methodNotAllowedErrorMsg(String methodName) {
        return "You can use this method \"" + methodName + "\" to customize the last added widget. Which was added using one of next methods.:"
                + " \"top\", \"right\", \"bottom\", \"left\")";
    }

    /**
     * Wraps the widget in a headed content panel. It removes the inner widget's borders and, for
     * content and tab panels, their body borders as well.
     */
    private Widget decorateWithContentPanel(Widget widget, String header) {
        AbiContentPanel cp = new AbiContentPanel();
        cp.setHeadingText(header);
        if (widget instanceof Component) {
            ((Component) widget).setBorders(false);
            if (widget instanceof ContentPanel) {
                ((ContentPanel) widget).setBodyBorder(false);
            } else if (widget instanceof TabPanel) {
                TabPanel tabPanel = (TabPanel) widget;
                tabPanel.setBodyBorder(false);
                // The tab bar is looked up from the panel's element inside an attach handler, so
                // its border is cleared each time the panel is attached.
                tabPanel.addAttachHandler(e -> {
                    TabPanel tp = (TabPanel) e.getSource();
                    tp.getAppearance().getBar(tp.getElement()).setBorders(false);
                });
            }
        }
        cp.add(widget);
        return cp;
    }
}
