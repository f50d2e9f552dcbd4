/*
 * Builds a CompositeGrid around a GXT TreeGrid from fluent settings. Each column method appends a
 * ColumnConfig and remembers it as the last column, so modifiers such as expanded(), cell(),
 * renderer(), hidden() and treeColumn() act on the column added most recently. build() creates a
 * tree store keyed through key() and a loader driven by the rest() call. When any column has a
 * setter, build() also adds row editing, whose save, cancel and delete actions call the
 * onSave/onDelete functions with the service from rest(). Load, selection and click events are
 * passed on to optional callbacks, and key() and rest() must come before build().
 */
package ru.ralvotec.abi.common.gwt.client.ui.builders;

import com.google.common.base.Preconditions;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.cell.client.DateCell;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.i18n.shared.DateTimeFormat;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.text.shared.AbstractSafeHtmlRenderer;
import com.google.gwt.text.shared.SafeHtmlRenderer;
import com.google.gwt.user.client.Event;
import com.sencha.gxt.cell.core.client.SimpleSafeHtmlCell;
import com.sencha.gxt.core.client.IdentityValueProvider;
import com.sencha.gxt.data.client.loader.RpcProxy;
import com.sencha.gxt.data.shared.LabelProvider;
import com.sencha.gxt.data.shared.TreeStore;
import com.sencha.gxt.data.shared.loader.ChildTreeStoreBinding;
import com.sencha.gxt.data.shared.loader.LoadEvent;
import com.sencha.gxt.data.shared.loader.TreeLoader;
import com.sencha.gxt.widget.core.client.button.TextButton;
import com.sencha.gxt.widget.core.client.event.CancelEditEvent;
import com.sencha.gxt.widget.core.client.event.CellClickEvent;
import com.sencha.gxt.widget.core.client.event.CellDoubleClickEvent;
import com.sencha.gxt.widget.core.client.event.CompleteEditEvent;
import com.sencha.gxt.widget.core.client.event.SelectEvent;
import com.sencha.gxt.widget.core.client.form.DateField;
import com.sencha.gxt.widget.core.client.form.Field;
import com.sencha.gxt.widget.core.client.form.IntegerField;
import com.sencha.gxt.widget.core.client.form.TextField;
import com.sencha.gxt.widget.core.client.grid.CheckBoxSelectionModel;
import com.sencha.gxt.widget.core.client.grid.ColumnConfig;
import com.sencha.gxt.widget.core.client.grid.editing.ClicksToEdit;
import com.sencha.gxt.widget.core.client.grid.editing.GridRowEditing;
import com.sencha.gxt.widget.core.client.treegrid.TreeGrid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import ru.ralvotec.abi.common.gwt.client.data.BooleanLabelProvider;
import ru.ralvotec.abi.common.gwt.client.data.DataProxies;
import ru.ralvotec.abi.common.gwt.client.data.ValueProviders;
import ru.ralvotec.abi.common.gwt.client.widgets.StringModelCell;
import ru.ralvotec.abi.common.gwt.client.widgets.form.CheckBox;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.AbiColumnModel;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.CompositeGrid;
import ru.ralvotec.abi.workspace.gwt.client.Application;
import ru.ralvotec.common.gwt.shared.future.Future;
import ru.ralvotec.common.shared.util.SafeUtils;
import ru.ralvotec.rest.gwt.client.FutureRestService;

public class TreeGridBuilder<T> implements Builder<CompositeGrid<T>> {

    private Consumer<T> onSelected;
    /**
     * Used three ways: as the store key, to tell unsaved rows on cancel, and as the id passed to
     * the delete function.
     */
    private Function<T, Object> keyProvider;

    public TreeGridBuilder() {

    }

    /**
     * The class argument is not used; it can only help the compiler infer T.
     */
    public TreeGridBuilder(Class<? extends T> cls) {

    }

    /**
     * Shows a date as escaped text in a fixed format; the row editor uses it to display read-only
     * date columns.
     */
    private static class DateRenderer extends AbstractSafeHtmlRenderer<Date> {

        private final DateTimeFormat format;

        DateRenderer(DateTimeFormat format) {
            this.format = format;
        }

        @Override
        public SafeHtml render(Date object) {
            // A null date renders as empty HTML, so format() is never called with null.
            if (object != null) {
                return SafeHtmlUtils.fromString(format.format(object));
            }
            return SafeHtmlUtils.EMPTY_SAFE_HTML;
        }
    }

    /**
     * Kept in the order the column methods were called; build() may insert a checkbox column at
     * index 0.
     */
    private List<ColumnConfig<T, ?>> columns = new ArrayList<>();
    private TreeStore<T> store;
    private ColumnConfig<T, ?> autoExpandColumn;
    private FutureRestService genericRestService;
    private BiFunction<FutureRestService, T, Future<List<T>>> genericRestFunction;
    private BiFunction<FutureRestService, T, Future<T>> genericRestSaveFunction;
    /**
     * Receives the key from keyProvider, not the model.
     */
    private BiFunction<FutureRestService, Object, Future<?>> genericRestDeleteFunction;
    /**
     * Set by any column added with a setter, even when no editor field is given.
     */
    private boolean editable;
    /**
     * Editors per column, registered on the row editor in build().
     */
    private Map<ColumnConfig, Field> fields = new HashMap<>();
    private Map<ColumnConfig, SafeHtmlRenderer<?>> renderers = new HashMap<>();
    /**
     * The column the modifier methods act on.
     */
    private ColumnConfig<T, ?> lastColumn;
    /**
     * Only one column can be expanded; each expanded() call replaces the previous choice.
     */
    private ColumnConfig<T, ?> expandedColumn;
    private ColumnConfig<T, ?> treeColumn;
    private GridRowEditing<T> editing;
    private TreeGrid<T> grid;
    private boolean noheaders;
    /**
     * One-shot flag, cleared after the first non-empty load.
     */
    private boolean selectFirstWhenLoaded;
    private CellClickEvent.CellClickHandler cellClickHandler;
    private CellDoubleClickEvent.CellDoubleClickHandler cellDoubleClickHandler;
    /**
     * Returning TRUE consumes the browser event; null or false lets the grid handle it.
     */
    private Function<Event, Boolean> browserEventHandler;
    private boolean noColumnMenu;
    private boolean multiselectWithCheckboxes;
    private Predicate<T> hasChidren;
    private Predicate<T> isLeaf;
    private Function<T, ImageResource> iconProvider;

    @Override
    public CompositeGrid<T> build() {
        // The store keys models by the string form of keyProvider's result, e.g. a key of 42
        // becomes "42", so key() must be set before build().
        store = new TreeStore<>(m -> SafeUtils.toString(keyProvider.apply(m), ""));
        // Uses the service and call from rest(); the same service is later passed to the save and
        // delete functions.
        RpcProxy<T, List<T>> proxy = DataProxies.rpc(genericRestService, genericRestFunction);
        TreeLoader<T> treeLoader = new TreeLoader<T>(proxy) {
            @Override
            public boolean hasChildren(T parent) {
                return hasChidren != null ? hasChidren.test(parent) : false;
            }
        };
        // The binding first inserts the loaded children, so the store already holds them when
        // onDataLoaded tries to select the first row.
        treeLoader.addLoadHandler(new ChildTreeStoreBinding<T>(store) {
            @Override
            public void onLoad(LoadEvent<T, List<T>> event) {
                super.onLoad(event);
                onDataLoaded(event);
            }
        });
        // A lone column always fills the width; otherwise the column marked with expanded() does,
        // if there is one.
        if (columns.size() == 1)
            autoExpandColumn = columns.get(0);
        else
            autoExpandColumn = expandedColumn;
        CheckBoxSelectionModel<T> checkBoxSelectionModel = null;
        if (multiselectWithCheckboxes) {
            checkBoxSelectionModel = new CheckBoxSelectionModel<>(new IdentityValueProvider<T>());
            // Inserted after the auto-expand choice, so the checkbox column is never the
            // auto-expand column.
            columns.add(0, checkBoxSelectionModel.getColumn());
        }
        if (noColumnMenu)
            columns.forEach(c -> c.setMenuDisabled(true));
        // At least one column must exist, or get(0) throws; the default is whatever is first at
        // this point, which is the checkbox column when multiselectWithCheckboxes() was used.
        if (treeColumn == null)
            treeColumn = columns.get(0);
        grid = new TreeGrid<T>(store, new AbiColumnModel(columns), treeColumn) {
            @Override
            protected void onAfterRenderView() {
                // loader is the grid's own loader, set by setTreeLoader below; on the first render
                // of an empty store, load(null) asks for the root level.
                if (store.size() == 0 && loader != null)
                    treeLoader.load(null);
            }

            @Override
            public void onBrowserEvent(Event ce) {
                if (browserEventHandler == null || !Boolean.TRUE.equals(browserEventHandler.apply(ce)))
                    super.onBrowserEvent(ce);
            }

            @Override
            public boolean isLeaf(T model) {
                // A given predicate fully replaces the grid's own leaf test.
                return isLeaf == null ? super.isLeaf(model) : isLeaf.test(model);
            }
        };
        // Double clicks do not toggle nodes, leaving them to row editing, which starts on two
        // clicks, and to the double-click callback.
        grid.setExpandOnDoubleClick(false);
        if (iconProvider != null)
            grid.setIconProvider((model) -> iconProvider.apply(model));
        if (checkBoxSelectionModel != null)
            grid.setSelectionModel(checkBoxSelectionModel);
        if (editable) {
            editing = new GridRowEditing<>(grid);
            editing.setClicksToEdit(ClicksToEdit.TWO);
            editing.addCompleteEditHandler(this::onEditComplete);
            editing.addCancelEditHandler(this::onEditCancelled);
            if (genericRestDeleteFunction != null)
                editing.getButtonBar().add(new TextButton("Удалить", this::onDelete));
            editing.getCancelButton().setText("Отмена");
            editing.getSaveButton().setText("Сохранить");
            // Editors and renderers are attached per column; columns with neither stay read-only
            // in the row editor.
            for (Map.Entry<ColumnConfig, Field> entry : fields.entrySet())
                editing.addEditor(entry.getKey(), entry.getValue());
            for (Map.Entry<ColumnConfig, SafeHtmlRenderer<?>> entry : renderers.entrySet())
                editing.addRenderer(entry.getKey(), entry.getValue());
            grid.getSelectionModel().addSelectionHandler((e) -> onSelected(e));
        } else
            grid.getSelectionModel().addSelectionHandler((e) -> onSelected(e));
        // Set before the grid is first rendered, so onAfterRenderView can find the loader.
        grid.setTreeLoader(treeLoader);
        if (autoExpandColumn != null)
            grid.getTreeView().setAutoExpandColumn(autoExpandColumn);
        if (noheaders)
            grid.setHideHeaders(true);
        grid.addCellClickHandler(this::onCellClicked);
        grid.addCellDoubleClickHandler(this::onCellDoubleClicked);
        // editing stays null when no column has a setter, so the composite then has no row editor.
        CompositeGrid<T> g = new CompositeGrid<>(grid);
        g.setEditing(editing);
        return g;
    }

    public TreeGridBuilder<T> key(Function<T, Object> keyProvider) {
        this.keyProvider = keyProvider;
        return this;
    }

    public TreeGridBuilder<T> onSelected(Consumer<T> onSelected) {
        this.onSelected = onSelected;
        return this;
    }

    @SuppressWarnings("unchecked")
    public <S extends FutureRestService> TreeGridBuilder<T> rest(S service, BiFunction<S, T, Future<List<T>>> call) {
        this.genericRestService = service;
        this.genericRestFunction = (BiFunction<FutureRestService, T, Future<List<T>>>) call;
        return this;
    }

    @SuppressWarnings("unchecked")
    public <S extends FutureRestService> TreeGridBuilder<T> onSave(BiFunction<S, T, Future<T>> saveFunc) {
        this.genericRestSaveFunction = (BiFunction<FutureRestService, T, Future<T>>) saveFunc;
        return this;
    }

    @SuppressWarnings("unchecked")
    public <S extends FutureRestService, ID> TreeGridBuilder<T> onDelete(
            BiFunction<S, ID, Future<?>> genericRestDeleteFunction) {
        this.genericRestDeleteFunction = (BiFunction<FutureRestService, Object, Future<?>>) genericRestDeleteFunction;
        return this;
    }

    /**
     * Read-only column; it becomes the target of the following modifier calls.
     */
    public <R> TreeGridBuilder<T> column(String header, Function<T, R> getter, int width) {
        ColumnConfig<T, R> cc = new ColumnConfig<>(ValueProviders.<T, R>readOnly(getter), width, header);
        lastColumn = cc;
        columns.add(cc);
        return this;
    }

    public <R> TreeGridBuilder<T> column(String header, Function<T, R> getter) {
        // Width 1 relies on auto-expand to give the column the remaining width.
        return column(header, getter, 1).expanded();
    }

    public <R> TreeGridBuilder<T> column(String header, Function<T, R> getter, BiConsumer<T, R> setter, int width,
            Field<R> field) {
        // The value provider path is the column's index at the time it is added, e.g. the third
        // column added gets "2".
        ColumnConfig<T, R> cc = new ColumnConfig<>(
                ValueProviders.<T, R>of(Integer.toString(columns.size()), getter, setter), width, header);
        lastColumn = cc;
        editable = true;
        columns.add(cc);
        if (field != null)
            fields.put(cc, field);
        return this;
    }

    public <R> TreeGridBuilder<T> column(String header, Function<T, R> getter, BiConsumer<T, R> setter,
            Field<R> field) {
        return column(header, getter, setter, 1, field).expanded();
    }

    public <R> TreeGridBuilder<T> textColumn(String header, Function<T, R> getter, BiConsumer<T, R> setter, int width) {
        // The raw cast lets a TextField edit a column of any value type R.
        return column(header, getter, setter, width, (Field) new TextField());
    }

    public <R> TreeGridBuilder<T> textColumn(String header, Function<T, R> getter, BiConsumer<T, R> setter) {
        return textColumn(header, getter, setter, 1).expanded();
    }

    public <R> TreeGridBuilder<T> intColumn(String header, Function<T, R> getter, BiConsumer<T, R> setter, int width) {
        return column(header, getter, setter, width, (Field) new IntegerField());
    }

    public <R> TreeGridBuilder<T> intColumn(String header, Function<T, R> getter, BiConsumer<T, R> setter) {
        return intColumn(header, getter, setter, 1).expanded();
    }

    public TreeGridBuilder<T> dateColumn(String header, Function<T, Date> getter, BiConsumer<T, Date> setter,
            int width) {
        return column(header, getter, setter, width, new DateField());
    }

    public TreeGridBuilder<T> dateColumn(String header, Function<T, Date> getter, int width,
            DateTimeFormat dateTimeFormat) {
        // The DateCell shows the value in the grid, and the DateRenderer shows the same format
        // inside the row editor.
        return column(header, getter, width).cell(new DateCell(dateTimeFormat))
                .renderer(new DateRenderer(dateTimeFormat));
    }

    public TreeGridBuilder<T> dateColumn(String header, Function<T, Date> getter, int width) {
        // Defaults to the medium date-time format.
        return dateColumn(header, getter, width,
                DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.DATE_TIME_MEDIUM));
    }

    public TreeGridBuilder<T> dateColumn(String header, Function<T, Date> getter) {
        return dateColumn(header, getter, 1).expanded();
    }

    public TreeGridBuilder<T> checkColumn(String header, Function<T, Boolean> getter, BiConsumer<T, Boolean> setter,
            int width) {
        // The label provider sets a text cell that shows the Boolean through BooleanLabelProvider.
        return column(header, getter, setter, width, new CheckBox()).label(new BooleanLabelProvider());
    }

    public TreeGridBuilder<T> identityColumn(String header, int width) {
        // The cell receives the whole model, so this is usually followed by label(), cell() or
        // renderer().
        ColumnConfig<T, T> cc = new ColumnConfig<>(new IdentityValueProvider<>("identity"), width, header);
        lastColumn = cc;
        columns.add(cc);
        return this;
    }

    public TreeGridBuilder<T> expanded() {
        Preconditions.checkState(lastColumn != null, "expanded() should be called only after column(...) call");
        expandedColumn = lastColumn;
        return this;
    }

    public TreeGridBuilder<T> cell(Cell cell) {
        // Unlike expanded(), there is no state check; called before any column, lastColumn is null
        // and this throws NullPointerException.
        lastColumn.setCell(cell);
        return this;
    }

    public TreeGridBuilder<T> onCellClick(CellClickEvent.CellClickHandler handler) {
        this.cellClickHandler = handler;
        return this;
    }

    public TreeGridBuilder<T> onCellDoubleClick(CellDoubleClickEvent.CellDoubleClickHandler handler) {
        this.cellDoubleClickHandler = handler;
        return this;
    }

    public TreeGridBuilder<T> noheaders() {
        noheaders = true;
        return this;
    }

    public TreeGridBuilder<T> selectFirstWhenLoaded() {
        selectFirstWhenLoaded = true;
        return this;
    }

    public TreeGridBuilder<T> browserEventHandler(Function<Event, Boolean> handler) {
        this.browserEventHandler = handler;
        return this;
    }

    @SuppressWarnings("unchecked")
    public <M> TreeGridBuilder<T> label(LabelProvider<M> labelProvider) {
        // The column value is cast to M, so M must match the value type of the last column.
        cell(new StringModelCell<>(m -> labelProvider.getLabel((M) m)));
        return this;
    }

    public <M> TreeGridBuilder<T> treeColumn() {
        Preconditions.checkState(lastColumn != null, "treeColumn() should be called only after column(...) call");
        treeColumn = lastColumn;
        return this;
    }

    public <R> TreeGridBuilder<T> renderer(SafeHtmlRenderer<R> renderer) {
        // Registered for the row editor; it also becomes the grid cell unless a cell was already
        // set, as dateColumn does with its DateCell.
        renderers.put(lastColumn, renderer);
        if (lastColumn.getCell() == null)
            lastColumn.setCell((Cell) new SimpleSafeHtmlCell<>(renderer));
        return this;
    }

    public TreeGridBuilder<T> noColumnMenu() {
        noColumnMenu = true;
        return this;
    }

    public TreeGridBuilder<T> multiselectWithCheckboxes() {
        multiselectWithCheckboxes = true;
        return this;
    }

    public TreeGridBuilder<T> hasChidren(Predicate<T> hasChildren) {
        this.hasChidren = hasChildren;
        return this;
    }

    public TreeGridBuilder<T> isLeaf(Predicate<T> isLeaf) {
        this.isLeaf = isLeaf;
        return this;
    }

    public TreeGridBuilder<T> hidden() {
        Preconditions.checkState(lastColumn != null, "hidden() should be called only after column(...) call");
        lastColumn.setHidden(true);
        return this;
    }

    public TreeGridBuilder<T> iconProvider(Function<T, ImageResource> iconProvider) {
        this.iconProvider = iconProvider;
        return this;
    }

    private void onEditComplete(CompleteEditEvent<T> e) {
        // Commits editor values into the models before the save call, so the model sent holds the
        // edited values.
        store.commitChanges();
        // The edited model is found by its row index in the grid's store.
        T model = grid.getStore().get(e.getEditCell().getRow());
        if (genericRestSaveFunction != null)
            genericRestSaveFunction.apply(genericRestService, model).success(r -> onSaveSuccess(model, r))
                    .failure(t -> onSaveFailed(model, t));
    }

    private void onSaveFailed(T model, Throwable t) {
        // The edited row is removed whether it was new or already saved, and the error goes to the
        // workspace handler.
        store.remove(model);
        Application.getWorkspace().handleException(t);
    }

    /**
     * The server's copy replaces the old row at the same index under the same parent, keeping its
     * expanded state and selection; the old row is the model that was sent, so the returned model
     * may carry a newly assigned key.
     */
    private void onSaveSuccess(T oldModel, T model) {
        // Read while the old model is still in the store, since removing it drops its expanded
        // state.
        boolean expanded = grid.isExpanded(oldModel);
        Preconditions.checkNotNull(oldModel);
        // Position among the siblings, e.g. a model that was third under parent P is removed and
        // the new one inserted under P at index 2.
        int index = store.indexOf(oldModel);
        T parent = store.getParent(oldModel);
        store.remove(oldModel);
        if (parent != null)
            store.insert(parent, index, model);
        else
            store.insert(index, model);
        grid.setExpanded(model, expanded);
        // The true argument keeps any other selected rows selected.
        grid.getSelectionModel().select(model, true);
    }

    private void onEditCancelled(CancelEditEvent<T> e) {
        // Discards uncommitted editor values; a row that was never saved is also removed from the
        // tree.
        store.rejectChanges();
        T model = grid.getStore().get(e.getEditCell().getRow());
        Object key = keyProvider.apply(model);
        if (isNew(key))
            store.remove(model);
    }

    // A model that has not been saved yet has a null, -1 or empty key
    private boolean isNew(Object key) {
        if (key == null)
            return true;
        if (key instanceof Number)
            return ((Number) key).intValue() == -1;
        if (key instanceof String)
            return ((String) key).length() == 0;
        // Keys of any other type count as already saved.
        return false;
    }

    private void onDelete(SelectEvent e) {
        // The row shown in the open editor is deleted, and it leaves the store only after the
        // server call succeeds.
        T model = grid.getStore().get(editing.getActiveCell().getRow());
        Object id = keyProvider.apply(model);
        genericRestDeleteFunction.apply(genericRestService, id).success(r -> store.remove(model));
    }

    private void onSelected(SelectionEvent<T> e) {
        if (onSelected != null)
            onSelected.accept(e.getSelectedItem());
    }

    private void onDataLoaded(LoadEvent<T, List<T>> event) {
        // Only the first model in the store is selected, and only on the first non-empty load, so
        // later reloads keep the user's selection.
        if (selectFirstWhenLoaded && store.getAll().size() > 0) {
            selectFirstWhenLoaded = false;
            grid.getSelectionModel().setSelection(Arrays.asList(store.getAll().get(0)));
        }
    }

    private void onCellClicked(CellClickEvent e) {
        if (cellClickHandler != null)
            cellClickHandler.onCellClick(e);
    }

    private void onCellDoubleClicked(CellDoubleClickEvent e) {
        // The double-click handler interface names its method onCellClick.
        if (cellDoubleClickHandler != null)
            cellDoubleClickHandler.onCellClick(e);
    }
}
