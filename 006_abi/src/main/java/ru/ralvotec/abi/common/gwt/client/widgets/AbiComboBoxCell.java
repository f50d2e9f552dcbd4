/*
 * Extends a GXT combo box cell so its drop-down list widens to fit its labels up to a cap, remote
 * queries go out as a "contains" filter on a "query" field starting at the first page, and loaded
 * results can auto-select the first row. Two extra events let outside code react: one fires before
 * editing finishes, the other fires on each list click and can stop the default click handling.
 * Type-ahead completion is replaced by an empty method, while onResultsLoad still schedules the
 * type-ahead task, which it reads through a native accessor.
 */
package ru.ralvotec.abi.common.gwt.client.widgets;

import com.google.common.base.Strings;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.cell.client.ValueUpdater;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.text.shared.SafeHtmlRenderer;
import com.sencha.gxt.cell.core.client.form.ComboBoxCell;
import com.sencha.gxt.cell.core.client.form.TriggerFieldCell;
import com.sencha.gxt.core.client.dom.XElement;
import com.sencha.gxt.core.client.util.DelayedTask;
import com.sencha.gxt.core.client.util.TextMetrics;
import com.sencha.gxt.data.shared.LabelProvider;
import com.sencha.gxt.data.shared.ListStore;
import com.sencha.gxt.data.shared.loader.FilterConfigBean;
import com.sencha.gxt.data.shared.loader.FilterPagingLoadConfig;
import com.sencha.gxt.data.shared.loader.FilterPagingLoadConfigBean;
import com.sencha.gxt.data.shared.loader.ListLoadConfig;
import com.sencha.gxt.widget.core.client.ListView;

import java.util.Collections;

import ru.ralvotec.abi.common.gwt.client.events.ComboBoxViewClickEvent;
import ru.ralvotec.abi.workspace.gwt.client.events.BeforeFinishEditingEvent;

public class AbiComboBoxCell<T> extends ComboBoxCell<T> implements BeforeFinishEditingEvent.HasBeforeFinishEditingEventHandlers, ComboBoxViewClickEvent.HasComboBoxViewClickEventHandlers {
    /**
     * Upper bound in pixels for the measured list width, and also the width used outright for
     * large stores.
     */
    private int maxListWidth = 500;

    public AbiComboBoxCell(ListStore<T> store, LabelProvider<? super T> labelProvider) {
        super(store, labelProvider);
    }

    public AbiComboBoxCell(ListStore<T> store, LabelProvider<? super T> labelProvider, TriggerFieldCell.TriggerFieldAppearance appearance) {
        super(store, labelProvider, appearance);
    }

    public AbiComboBoxCell(ListStore<T> store, LabelProvider<? super T> labelProvider, ListView<T, ?> view, TriggerFieldCell.TriggerFieldAppearance appearance) {
        super(store, labelProvider, view, appearance);
    }

    public AbiComboBoxCell(ListStore<T> store, LabelProvider<? super T> labelProvider, ListView<T, ?> view) {
        super(store, labelProvider, view);
    }

    public AbiComboBoxCell(ListStore<T> store, LabelProvider<? super T> labelProvider, SafeHtmlRenderer<T> renderer, TriggerFieldCell.TriggerFieldAppearance appearance) {
        super(store, labelProvider, renderer, appearance);
    }

    public AbiComboBoxCell(ListStore<T> store, LabelProvider<? super T> labelProvider, SafeHtmlRenderer<T> renderer) {
        super(store, labelProvider, renderer);
    }

    /**
     * Sets the minimum list width before the base class sizes the list. Stores over 100 items skip
     * measuring and take maxListWidth. Smaller stores measure each label with TextMetrics bound to
     * the parent's font, cap it at maxListWidth and keep the largest. The minimum only grows here,
     * so an earlier wider value stays. Example with the cap at 500: labels measuring 120, 340 and
     * 700 pixels give 120, then 340, then min(700, 500) = 500.
     */
    @Override
    protected void restrict(XElement parent) {
        TextMetrics metrics = TextMetrics.get();
        metrics.bind(parent);
        if (getStore().size() > 100) {
            setMinListWidth(maxListWidth);
        } else {
            for (T item : getStore().getAll()) {
                final String label = getLabelProvider().getLabel(item);
                int lineWidth = Math.min(metrics.getWidth(label), maxListWidth);
                if (getMinListWidth() < lineWidth) {
                    setMinListWidth(lineWidth);
                }
            }
        }
        super.restrict(parent);
    }

    /**
     * Empty body, so calls to onTypeAhead do nothing in this cell.
     */
    protected void onTypeAhead(XElement parent) {
    }

    /**
     * Builds the paged load config sent to the loader for the typed query.
     */
    protected ListLoadConfig getParams(String query) {
        FilterPagingLoadConfig lastLoadConfig = null;
        // reuse the previous load config when the loader allows it; paging is always reset to the first page
        if (loader.isReuseLoadConfig()) {
            lastLoadConfig = (FilterPagingLoadConfig) loader.getLastLoadConfig();
        } else {
            lastLoadConfig = new FilterPagingLoadConfigBean();
        }
        lastLoadConfig.setLimit(pageSize);
        lastLoadConfig.setOffset(0);
        // A null or empty query adds no filter, so a reused config keeps the filters it already
        // carries. Otherwise this single filter replaces them: typing "ab" sends field query, type
        // string, comparison contains, value ab.
        if (!Strings.isNullOrEmpty(query)) {
            FilterConfigBean filter = new FilterConfigBean();
            filter.setField("query");
            filter.setType("string");
            filter.setComparison("contains");
            filter.setValue(query);
            lastLoadConfig.setFilters(Collections.singletonList(filter));
        }
        return lastLoadConfig;
    }

    public int getMaxListWidth() {
        return maxListWidth;
    }

    public void setMaxListWidth(int maxListWidth) {
        this.maxListWidth = maxListWidth;
    }

    /**
     * Fires BeforeFinishEditingEvent ahead of the base call, so handlers run before editing has
     * finished.
     */
    @Override
    public void finishEditing(Element parent, T value, Object key, ValueUpdater<T> valueUpdater) {
        fireEvent(new BeforeFinishEditingEvent());
        super.finishEditing(parent, value, key, valueUpdater);
    }

    @Override
    public HandlerRegistration addBeforeFinishEditingEventHandler(BeforeFinishEditingEvent.BeforeFinishEditingEventHandler handler) {
        return addHandler(handler, BeforeFinishEditingEvent.TYPE);
    }

    @Override
    public HandlerRegistration addComboBoxViewClickEventHandler(ComboBoxViewClickEvent.ComboBoxViewClickEventHandler handler) {
        return addHandler(handler, ComboBoxViewClickEvent.TYPE);
    }

    public boolean isSelectFirstOnResultsLoaded() {
        return selectFirstOnResultsLoaded;
    }

    public void setSelectFirstOnResultsLoaded(boolean selectFirstOnResultsLoaded) {
        this.selectFirstOnResultsLoaded = selectFirstOnResultsLoaded;
    }

    /**
     * Defaults to true. When no loaded item matches the field text, row 0 is then selected.
     */
    private boolean selectFirstOnResultsLoaded = true;

    /**
     * Handles loaded results only while the cell has focus. An empty list goes to onEmptyResults.
     * Otherwise the list is expanded, or re-sized through restrict if it is already open, so the
     * width fits the new items. If the last query was the all-query, the text is selected in
     * editable cells; otherwise the type-ahead task is scheduled. Finally, when selectByValue
     * finds no match for the field text and selectFirstOnResultsLoaded is set, row 0 is selected.
     */
    @Override
    protected void onResultsLoad(Cell.Context context, XElement parent, ValueUpdater<T> updater, T value) {
        if (!hasFocus(context, parent)) {
            return;
        }
        if (getListView().getStore().size() == 0) {
            onEmptyResults(context, parent);
        } else {
            if (isExpanded()) {
                restrict(parent);
            } else {
                expand(context, parent, updater, value);
            }
            if (lastQuery != null && lastQuery.equals(getAllQuery())) {
                if (isEditable()) {
                    selectAll(parent);
                }
            } else {
                if (isTypeAhead()) {
                    getTypeAheadTask().delay(getTypeAheadDelay());
                }
            }
            if (selectByValue(getText(parent)) == null && selectFirstOnResultsLoaded) {
                select(0);
            }
        }
    }
    /**
     * Fires ComboBoxViewClickEvent first. A false result from fire skips the base click handling
     * entirely, so handlers can cancel it.
     */
    @Override
    protected void onViewClick(XElement parent, NativeEvent event, boolean focus, boolean takeSelected) {
        if (!ComboBoxViewClickEvent.fire(this, parent, event, focus, takeSelected)) {
            return;
        }
        super.onViewClick(parent, event, focus, takeSelected);
    }

    /**
     * Reads the type-ahead task of this cell (ComboBoxCell's private taTask, set by setTypeAhead).
     */
    protected native DelayedTask getTypeAheadTask() /*-{
        return this.@com.sencha.gxt.cell.core.client.form.ComboBoxCell::taTask;
    }-*/;


}
