/*
 * A base for grid cells that share one static tooltip across every instance and route browser
 * events to overridable hooks. The constructors merge the subclass's consumed events with
 * mouseover, mouseout, mousemove, mousewheel and click, and onBrowserEvent dispatches each of
 * these to its hook. On mouseover the tooltip shows the cell's full text when it is clipped, or
 * content loaded through a subclass's loader config when hasTooltip is true. The static loader
 * calls back into whichever cell the config carries, so each subclass supplies both the config and
 * loadTooltip.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.cells;

import com.google.common.base.Strings;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.cell.client.ValueUpdater;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.sencha.gxt.cell.core.client.AbstractEventCell;
import com.sencha.gxt.core.client.Style;
import com.sencha.gxt.core.client.dom.XElement;
import com.sencha.gxt.widget.core.client.tips.ToolTipConfig;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.ralvotec.abi.common.gwt.client.widgets.tips.AbiToolTip;

public abstract class ClickableCellWithToolTip<T> extends AbstractEventCell<T> {
    /**
     * Holds the cell that asked for the tooltip, which the shared static loader uses to call that
     * cell's loadTooltip.
     */
    public static class CellToolTipLoaderConfig extends AbiToolTip.ToolTipLoaderConfig {
        private final ClickableCellWithToolTip<?> cell;
        public CellToolTipLoaderConfig(ClickableCellWithToolTip<?> cell) {
            this.cell = cell;
        }

        public ClickableCellWithToolTip<?> getCell() {
            return cell;
        }
    }

    private static class ToolTipExt extends AbiToolTip {
        ToolTipExt(ToolTipConfig config)   {
            super(config);
        }

        /**
         * Adapts the two-argument hook signature to the inherited one-argument handler; parent is
         * not used.
         */
        protected void onTargetMouseOut(Element parent, NativeEvent event) {
            super.onTargetMouseOut(event);
        }

        protected void onTargetMouseOver(Element parent, NativeEvent event) {
            // A target left from another cell, one that neither is nor contains the hovered
            // element, is cleared before showing.
            if (target != null && !target.isOrHasChild(parent))
                setTarget(null);
            super.onTargetMouseOver(event);
        }
    }

    private static final List<String> BASE_EVENTS = Arrays.asList("mouseover", "mouseout", "mousemove", "mousewheel", "click");

    /**
     * One tooltip for all subclasses, built in the static initializer; each mouseover overwrites
     * its uncut text and loader config.
     */
    private static ToolTipExt toolTip;

    /**
     * Adds the base events to the given set in place, so a caller's set is changed; a null set is
     * replaced by a new one.
     */
    private static Set<String> prepareParams( Set<String> consumedEvents) {
        if (consumedEvents == null) {
            consumedEvents = new HashSet<>();
        }
        consumedEvents.addAll(BASE_EVENTS);
        return consumedEvents;
    }

    /**
     * For example ("keydown", "click") yields keydown plus the five base events, six in all, since
     * the set keeps click once; the array order follows HashSet iteration.
     */
    private static String[] prepareParams(String...consumedEvents) {
        final Set<String> ce = new HashSet<>();
        if (consumedEvents != null)
            ce.addAll(Arrays.asList(consumedEvents));
        return prepareParams(ce).toArray(new String[]{});
    }

    public ClickableCellWithToolTip( Set<String> consumedEvents) {
        super(prepareParams(consumedEvents));
    }

    public ClickableCellWithToolTip(String... consumedEvents) {
        super(prepareParams(consumedEvents));
    }

    /**
     * Used only when hasTooltip returns true; subclasses that enable tooltips must return a config
     * here.
     */
    protected CellToolTipLoaderConfig createToolTipLoaderConfig(Context context, Element parent, T value) {
        return null;
    }

    /**
     * With the default false, only clipped text is ever shown.
     */
    protected boolean hasTooltip() {
        return false;
    }

    @Override
    public void onBrowserEvent(Cell.Context context, Element parent, T value,
            NativeEvent event, ValueUpdater<T> valueUpdater) {
        // The parent class's handling runs before the per-type hook.
        super.onBrowserEvent(context, parent, value, event, valueUpdater);
        String eventType = event.getType();
        if ("mouseover".equals(eventType))
            onMouseOver(context, parent, value, event, valueUpdater);
        else if ("mouseout".equals(eventType))
            onMouseOut(context, parent, value, event, valueUpdater);
        else if ("mousemove".equals(eventType))
            onMouseMove(context, parent, value, event, valueUpdater);
        else if ("mousewheel".equals(eventType))
            onMouseWheel(context, parent, value, event, valueUpdater);
        else if ("click".equals(eventType))
            onClick(context, parent, value, event, valueUpdater);
    }

    protected void loadTooltip(CellToolTipLoaderConfig loadConfig, AsyncCallback<String> callback) {
        // The default completes at once with empty content.
        callback.onSuccess("");
    }

    protected void onClick(Cell.Context context, Element parent, T value,
            NativeEvent event, ValueUpdater<T> valueUpdater) {
    }

    protected void onMouseMove(Cell.Context context, Element parent, T value,
            NativeEvent event, ValueUpdater<T> valueUpdater) {
    }

    protected void onMouseOut(Cell.Context context, Element parent, T value,
            NativeEvent event, ValueUpdater<T> valueUpdater) {
        toolTip.onTargetMouseOut(parent, event);
    }

    protected void onMouseOver(final Cell.Context context, final Element parent, final T value, NativeEvent event,
            ValueUpdater<T> valueUpdater) {
        XElement target = parent.cast();
        // The inner text is kept only when content overflows horizontally, e.g. offset width 120
        // and scroll width 180 keeps it, while 180 and 180 stores null.
        toolTip.setUncutText(target.getOffsetWidth() < target.getScrollWidth() ? target.getInnerText() : null);
        // With no loaded tooltip and no clipped text, a visible tooltip is hidden and nothing new
        // is shown.
        if (!hasTooltip() && Strings.isNullOrEmpty(toolTip.getUncutText())) {
            if (toolTip.isAttached() && toolTip.isVisible())
                toolTip.hide();
            return;
        }

        // When hasTooltip is false the config is null, so only the uncut text is shown.
        toolTip.setLoaderConfig(hasTooltip() ? createToolTipLoaderConfig(context, parent, value) : null);
        toolTip.onTargetMouseOver(parent, event);
    }

    private void onMouseWheel(Context context, Element parent, T value,
            NativeEvent event, ValueUpdater<T> valueUpdater) {
      // Scrolling cancels any pending load and hides the tooltip.
      toolTip.cancelLoading();
      toolTip.hide();
    }

    static {
        // Zero offsets and delays, top anchoring without an arrow, and widths between 25 and 800.
        ToolTipConfig toolTipConfig = new ToolTipConfig();
        toolTipConfig.setMinWidth(25);
        toolTipConfig.setMaxWidth(800);
        toolTipConfig.setAnchor(Style.Side.TOP);
        toolTipConfig.setAnchorArrow(false);
        toolTipConfig.setMouseOffsetX(0);
        toolTipConfig.setMouseOffsetY(0);
        toolTipConfig.setHideDelay(0);
        toolTipConfig.setDismissDelay(0);
        toolTip = new ToolTipExt(toolTipConfig);
        toolTip.setQuickShowInterval(0);
        toolTip.setLoader(new AbiToolTip.ToolTipLoader<ClickableCellWithToolTip.CellToolTipLoaderConfig>() {
            @Override
            public void load(CellToolTipLoaderConfig config, AsyncCallback<String> callback) {
                // Dispatches through the config's cell, so the config must be non-null whenever a
                // load runs.
                config.cell.loadTooltip(config, callback);
            }
        });
    }
}
