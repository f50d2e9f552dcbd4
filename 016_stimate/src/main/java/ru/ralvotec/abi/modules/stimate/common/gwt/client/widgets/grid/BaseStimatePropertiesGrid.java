/*
 * Shows a two-column tree grid of StimateFieldProperty rows (name and value) and gives each added
 * row its own name and value cells plus an inline editor built from the property's metadata.
 * Editor fields report state changes and completed edits back to the grid, which passes both on to
 * its own listeners; a state change also cancels any open edit first. After every store add or
 * update, the grid walks from each changed item's root down the tree and toggles a "parent has
 * values" CSS class on nodes with non-empty descendant text. It also keeps each model's collapsed
 * flag in step with expansion, can suspend and restore rendering around bulk changes, and in
 * two-click edit mode holds back single clicks so a double click does not also fire them.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid;

import com.google.common.base.Strings;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.dom.client.Element;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.Event;
import com.sencha.gxt.core.client.ValueProvider;
import com.sencha.gxt.core.client.util.DelayedTask;
import com.sencha.gxt.data.shared.event.StoreAddEvent;
import com.sencha.gxt.data.shared.event.StoreUpdateEvent;
import com.sencha.gxt.widget.core.client.grid.ColumnConfig;
import com.sencha.gxt.widget.core.client.grid.ColumnModel;
import com.sencha.gxt.widget.core.client.grid.editing.ClicksToEdit;
import com.sencha.gxt.widget.core.client.grid.editing.GridInlineEditing;
import com.sencha.gxt.widget.core.client.tree.Tree;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.ralvotec.abi.common.gwt.client.data.PropertyStore;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.ColumnModelBuilder;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.GridViewConfigExtender;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.PropertyGrid;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.data.RecordValueToRecordValueConverter;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.data.StimateFieldProperty;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.data.StoreUtils;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.FieldCompletedEditEvent;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.StateValueChangedEvent;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.resources.StimatePropertiesGridResources;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.GridEditor;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.GridUtils;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.fields.PropertyField;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.fields.PropertyFieldCell;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.cells.StimatePropertyGridCell;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.cells.StimatePropertyNameGridCell;

public class BaseStimatePropertiesGrid<M extends StimateFieldProperty> extends PropertyGrid<M>
    implements StateValueChangedEvent.HasStateValueChangedEventHandlers,
    StateValueChangedEvent.StateValueChangedEventHandler, FieldCompletedEditEvent.FieldCompletedEditEventHandler,
    FieldCompletedEditEvent.HasFieldCompletedEditEventHandlers
{
    /**
     * Both columns are unsortable and have no header menu, and a null header becomes empty text.
     */
    public static class BaseStimatePropertiesGridColumnModelBuilder<T extends StimateFieldProperty> extends
        PropertyGrid.PropertyGridColumnModelBuilder<T>
    {
        public BaseStimatePropertiesGridColumnModelBuilder(String nameHeader, String valueHeader,
            Integer nameColumnWidth, Integer valueColumnWidth)
        {
            super(nameHeader, valueHeader, nameColumnWidth, valueColumnWidth);
        }

        @Override
        public ColumnModel<T> build()
        {
            List<ColumnConfig<T, ?>> columns = new ArrayList<>();

            ColumnConfig<T, String> nameColumnConfig = new ColumnConfig<>(new PropertyNameProvider<T>() {});
            nameColumnConfig.setHeader(nameHeader == null ? "" : nameHeader);
            nameColumnConfig.setMenuDisabled(true);
            nameColumnConfig.setSortable(false);
            if (nameColumnWidth != null && nameColumnWidth > 0) {
                nameColumnConfig.setWidth(nameColumnWidth);
            }
            columns.add(nameColumnConfig);

            ColumnConfig<T, Object> valueColumnConfig = new ColumnConfig<>(new PropertyValueProvider<T>() {});
            valueColumnConfig.setHeader(valueHeader == null ? "" : valueHeader);
            valueColumnConfig.setMenuDisabled(true);
            valueColumnConfig.setSortable(false);
            // When only the name width is positive, the value column gets four times it: name 100
            // and value null gives a value width of 400; if neither width is positive, both
            // columns keep the ColumnConfig default.
            if (valueColumnWidth != null && valueColumnWidth > 0) {
                valueColumnConfig.setWidth(valueColumnWidth);
            } else if (nameColumnWidth != null && nameColumnWidth > 0) {
                valueColumnConfig.setWidth(nameColumnWidth * 4);
            }

            columns.add(valueColumnConfig);

            return new ColumnModel<T>(columns);
        }

    }

    /**
     * Holds the view settings captured by lockRendering so that unlockRendering can restore them.
     */
    private static class LockRenderingContext
    {
        private int scrollTop;
        private boolean autoFill;
        private boolean forceFit;

        public int getScrollTop()
        {
            return scrollTop;
        }

        public void setScrollTop(int scrollTop)
        {
            this.scrollTop = scrollTop;
        }

        public boolean isAutoFill()
        {
            return autoFill;
        }

        public void setAutoFill(boolean autoFill)
        {
            this.autoFill = autoFill;
        }

        public boolean isForceFit()
        {
            return forceFit;
        }

        public void setForceFit(boolean forceFit)
        {
            this.forceFit = forceFit;
        }

    }

    // Счётчик кликов, чтобы отличать одиночный клик от двойного
    private int clickCount = 0;
    /**
     * The pending single-click timer, or null when no click is waiting, so only one timer runs at
     * a time.
     */
    private DelayedTask clickTask;

    /**
     * Non-null only between a lockRendering call made while the view was ready and the next
     * unlockRendering; unlockRendering uses it to tell whether a lock is active.
     */
    private LockRenderingContext lockRenderingContext;

    public BaseStimatePropertiesGrid(PropertyStore<M> store, String nameHeader, String valueHeader,
        Integer nameColumnWidth, Integer valueColumnWidth)
    {
        this(store, new BaseStimatePropertiesGridColumnModelBuilder<M>(nameHeader, valueHeader, nameColumnWidth,
            valueColumnWidth));
    }

    public BaseStimatePropertiesGrid(PropertyStore<M> store, ColumnModelBuilder<M> columnModelBuilder)
    {
        super(store, columnModelBuilder);

        // Appends CSS classes taken from each property's metadata to the style the base extender
        // returns, per column.
        getView().setViewConfig(new GridViewConfigExtender<M>(this)
        {
            @Override
            public String getColStyle(M model, ValueProvider<? super M, ?> valueProvider, int rowIndex, int colIndex)
            {
                String result = super.getColStyle(model, valueProvider, rowIndex, colIndex);

                // A null model gets only the base style, because there is no metadata to read.
                if (model == null)
                    return result;

                if (result == null)
                    result = "";
                // Each added class ends with a space as a separator, and the final trim removes
                // the leading and trailing ones.
                result += " ";

                switch (colIndex) {
                    case 0:
                        // Added property css to indicate parent has children with value(s)
                        if (hasChidrenWithValue(model))
                            result += StimatePropertiesGridResources.INSTANCE.css().parentHasValues() + " ";

                        result += GridUtils.getStylesClassName(model.getMetadata().getHeaderStyle(), true) + " ";
                        break;
                    case 1:
                        result += GridUtils.getStylesClassName(model.getMetadata().getValueStyle(), true) + " ";
                        break;
                }

                return result.trim();
            }
        });
    }

    /**
     * Expands only nodes that have children and are not marked collapsed, and descends only into
     * those, so a subtree under a collapsed node stays closed even if its own children are not
     * marked collapsed.
     */
    private void expandByProperty(List<M> properties)
    {
        for (M property : properties) {
            if (!property.isCollapsed() && !getTreeStore().getChildren(property).isEmpty()) {
                setExpanded(property, true);
                expandByProperty(getTreeStore().getChildren(property));
            }

        }
    }

    @Override
    protected <N, O> void setupValueEditor(GridInlineEditing<M> editing, M prop)
    {
        // The previous editor is removed first, so a read-only property leaves the value column
        // with no editor instead of another row's editor.
        editing.removeEditor(valueColumn);

        if (prop.isReadOnly())
            return;

        PropertyField field = createEditorField(prop);
        // Registering the grid as handler routes the field's state changes and completed edits
        // through onStateValueChangedEvent and onFieldCompletedEditEvent.
        field.addStateValueChangedEventHandler(this);
        field.getCell().addFieldCompletedEditEventHandler(this);
        field.setFinishEditOnSelect(true);
        GridEditor editor = new GridEditor(new RecordValueToRecordValueConverter(), field);
        editing.addEditor(valueColumn, editor.getConverter(), editor.getField());
    }

    protected PropertyField createEditorField(M prop)
    {
        return new PropertyField(createFieldCell(prop));
    }

    protected PropertyFieldCell createFieldCell(M prop)
    {
        return new PropertyFieldCell(prop.getMetadata());
    }

    @Override
    protected void onAdd(StoreAddEvent<M> se)
    {
        // Cells are stored per item before super.onAdd handles the rows, and the parent-style pass
        // runs only after it; a null cell leaves that item without a custom cell.
        for (M item : se.getItems()) {
            Cell<String> nameCell = createNameCell(item);
            if (nameCell != null)
                setNameCell(item, nameCell);
            Cell<?> cell = createValueCell(item);
            if (cell != null)
                setValueCell(item, cell);
        }
        super.onAdd(se);
        handleChanges(se.getItems());
    }

    @Override
    protected void onUpdate(StoreUpdateEvent<M> se)
    {
        super.onUpdate(se);
        handleChanges(se.getItems());
    }

    protected Cell<?> createValueCell(M prop)
    {
        return new StimatePropertyGridCell(prop.getMetadata());
    }

    protected Cell<String> createNameCell(M prop)
    {
        return new StimatePropertyNameGridCell(prop);
    }

    @Override
    public void onStateValueChangedEvent(StateValueChangedEvent event)
    {
        // Any open edit is cancelled before the event is re-fired to the grid's listeners.
        if (editing.isEditing()) {
            editing.cancelEditing();
        }

        fireEvent(event);
    }

    @Override
    public HandlerRegistration addStateValueChangedEventHandler(
        StateValueChangedEvent.StateValueChangedEventHandler handler)
    {
        return addHandler(handler, StateValueChangedEvent.TYPE);
    }

    @Override
    public void setReadOnly(boolean readOnly)
    {
        // Acts only on an actual change; going read-only sets the editable grid to null, and
        // leaving read-only attaches this grid again.
        if (readOnly != isReadOnly()) {
            super.setReadOnly(readOnly);
            getGridEditing().setEditableGrid(readOnly ? null : this);
        }
    }

    public void expandAllByProperty()
    {
        expandByProperty(getTreeStore().getRootItems());
    }

    @Override
    public PropertyStore<M> getTreeStore()
    {
        // Both constructors require a PropertyStore, so the raw cast matches the store the grid
        // was built with.
        return (PropertyStore) super.getTreeStore();
    }

    public void resetProperties()
    {
        // Every property is reset and updated one by one, and each update runs onUpdate and its
        // parent-style pass separately.
        for (M prop : store.getAll()) {
            prop.resetValue();
            store.update(prop);
        }
    }

    @Override
    public void setExpanded(M model, boolean expand, boolean deep)
    {
        // The collapsed flag is written before the view changes, and expandByProperty later reads
        // that flag.
        model.setCollapsed(!expand);
        super.setExpanded(model, expand, deep);
    }

    @Override
    public void onFieldCompletedEditEvent(FieldCompletedEditEvent event)
    {
        fireEvent(event);
    }

    @Override
    public HandlerRegistration addFieldCompletedEditEventHandler(
        FieldCompletedEditEvent.FieldCompletedEditEventHandler handler)
    {
        return addHandler(handler, FieldCompletedEditEvent.TYPE);
    }

    /**
     * Returns the grid's own map, so changes made through it affect the grid's cells.
     */
    public Map<M, Cell<?>> getValueCells()
    {
        return valueCells;
    }

    /**
     * Метод блокирует перерисовку таблицы до момента вызова метода unlockRendering()
     */
    public void lockRendering(boolean saveScrollPosition)
    {
        // Does nothing if the view is not ready, which includes an existing lock, so the first
        // lock's context is kept. Clearing viewReady is the lock itself.
        if (viewReady) {
            lockRenderingContext = new LockRenderingContext();

            viewReady = false;

            // Scroll position and fit flags are captured here because unlockRendering switches
            // both fit flags off before rebuilding.
            lockRenderingContext.setScrollTop(view.getScroller().getScrollTop());
            lockRenderingContext.setAutoFill(view.isAutoFill());
            lockRenderingContext.setForceFit(view.isForceFit());
        }
    }

    public void unlockRendering(Runnable beforeScrollRestoreAction)
    {
        if (lockRenderingContext != null) {
            viewReady = true;

            // Fit flags stay off while reconfigure rebuilds the view from the current store, model
            // and tree column; the action then runs on the rebuilt rows before the saved scroll
            // and fit flags are restored.
            view.setAutoFill(false);
            view.setForceFit(false);
            reconfigure(this.treeStore, this.cm, this.getTreeColumn());

            if (beforeScrollRestoreAction != null)
                beforeScrollRestoreAction.run();

            view.getScroller().setScrollTop(lockRenderingContext.getScrollTop());
            view.setAutoFill(lockRenderingContext.isAutoFill());
            view.setForceFit(lockRenderingContext.isForceFit());

            lockRenderingContext = null;
        } else {
            // Without an active lock the action still runs, but the view is not rebuilt and scroll
            // is not touched.
            if (beforeScrollRestoreAction != null)
                beforeScrollRestoreAction.run();
        }
    }

    @Override
    protected <N> Cell<?> fireEventToCell(final Event event, final String eventType, final Element cellParent,
        final M m, final Cell.Context context, final ColumnConfig<M, N> column)
    {
        // Disable firing click if double click is processed
        if ((ClicksToEdit.TWO == getGridEditing().getClicksToEdit()) && "click".equals(eventType)) {
            // Each click raises the counter, and only the first click starts a 200 ms timer. When
            // the timer fires, the click reaches the cell only if exactly one click arrived: two
            // clicks within 200 ms leave the count at 2 and nothing is forwarded. The forwarded
            // event is the first click's.
            this.clickCount++;
            if (clickTask == null) {
                clickTask = new DelayedTask()
                {
                    @Override
                    public void onExecute()
                    {
                        if (BaseStimatePropertiesGrid.this.clickCount == 1) {
                            BaseStimatePropertiesGrid.super.fireEventToCell(event, eventType, cellParent, m, context,
                                column);
                        }
                        BaseStimatePropertiesGrid.this.clickCount = 0;
                        clickTask = null;
                    }
                };

                clickTask.delay(200);
            }
            // Returns null for every click in this mode, because any forwarding happens later from
            // the timer.
            return null;
        }
        return super.fireEventToCell(event, eventType, cellParent, m, context, column);
    }

    /**
     * Looks through all descendants, not just direct children, for a value with non-empty text;
     * getColStyle uses it when rows are rendered.
     */
    private boolean hasChidrenWithValue(M model)
    {
        List<M> children = getTreeStore().getAllChildren(model);
        for (M child : children) {
            RecordValue value = child.getValue();
            if (value != null && !Strings.isNullOrEmpty(value.getText())) {
                return true;
            }
        }

        return false;
    }

    private void handleChanges(List<M> items)
    {
        for (M m : items) {
            // Each pass starts from the root, so every ancestor of a changed item is refreshed,
            // and items under the same root repeat the same pass.
            M parent = StoreUtils.findRootParent(getTreeStore(), m);
            updateNameBoldStyles(parent);
        }
    }

    /**
     * Post-order walk that returns whether any descendant of root has non-empty text and toggles
     * the class on each visited node's container. The root's own value does not count. Once a
     * match is found, child subtrees are still visited so their classes update, and only the
     * direct value checks are skipped.
     */
    private boolean updateNameBoldStyles(M root)
    {
        List<M> children = getTreeStore().getChildren(root);
        boolean hasValue = false;
        for (M child : children) {
            if (getTreeStore().hasChildren(child)) {
                if (updateNameBoldStyles(child))
                    hasValue = true;
            }

            if (!hasValue) {
                RecordValue value = child.getValue();
                if (value != null && !Strings.isNullOrEmpty(value.getText())) {
                    hasValue = true;
                }
            }
        }

        // Nodes without a rendered element give null here and keep their classes unchanged.
        Element el = getModelElementContainer(root);
        if (el != null) {
            if (hasValue) {
                el.addClassName(StimatePropertiesGridResources.INSTANCE.css().parentHasValues());
            } else {
                el.removeClassName(StimatePropertiesGridResources.INSTANCE.css().parentHasValues());
            }
        }

        return hasValue;
    }

    private Element getModelElementContainer(M model)
    {
        Tree.TreeNode<M> node = this.findNode(model);
        if (node == null)
            return null;

        Element el = node.getElement();
        // When the node holds no element, the tree view is asked for it.
        if (el == null) {
            el = getTreeView().getElement(node);
        }

        // Container is the grandparent of the node element
        if (el != null && el.getParentElement() != null && el.getParentElement().getParentElement() != null) {
            return el.getParentElement().getParentElement();
        }

        return null;
    }
}
