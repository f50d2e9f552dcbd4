/*
 * Builds a GXT grid, wrapped in a CompositeGrid, from settings gathered by a fluent chain of calls
 * and assembled in build(). Each column call appends a ColumnConfigData entry. The modifiers path,
 * cell, label, renderer, expanded and sortable(boolean) change the most recently added entry, so
 * they must follow a column call. build() creates a key-based ListStore and a PagingLoader whose
 * proxy calls either a repository-style service or a generic REST service. It then adds the
 * columns and an optional checkbox column, picks a live view when a paging function is set, and
 * adds row or inline editing when any column has a setter. Row editing saves through the onSave
 * function or the repository's save, deletes through the onDelete function, and the event
 * callbacks read the store and grid that the last build() left in fields.
 */
package ru.ralvotec.abi.common.gwt.client.ui.builders;

import com.google.common.base.Preconditions;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.cell.client.DateCell;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.i18n.shared.DateTimeFormat;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.text.shared.AbstractSafeHtmlRenderer;
import com.google.gwt.text.shared.SafeHtmlRenderer;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.sencha.gxt.cell.core.client.SimpleSafeHtmlCell;
import com.sencha.gxt.core.client.IdentityValueProvider;
import com.sencha.gxt.data.client.loader.RpcProxy;
import com.sencha.gxt.data.shared.LabelProvider;
import com.sencha.gxt.data.shared.ListStore;
import com.sencha.gxt.data.shared.loader.DataProxy;
import com.sencha.gxt.data.shared.loader.LoadEvent;
import com.sencha.gxt.data.shared.loader.LoadResultListStoreBinding;
import com.sencha.gxt.data.shared.loader.PagingLoadConfig;
import com.sencha.gxt.data.shared.loader.PagingLoadResult;
import com.sencha.gxt.data.shared.loader.PagingLoadResultBean;
import com.sencha.gxt.data.shared.loader.PagingLoader;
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
import com.sencha.gxt.widget.core.client.grid.Grid;
import com.sencha.gxt.widget.core.client.grid.GridView;
import com.sencha.gxt.widget.core.client.grid.LiveGridView;
import com.sencha.gxt.widget.core.client.grid.editing.AbstractGridEditing;
import com.sencha.gxt.widget.core.client.grid.editing.ClicksToEdit;
import com.sencha.gxt.widget.core.client.grid.editing.GridRowEditing;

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

import ru.ralvotec.abi.common.gwt.client.data.BooleanLabelProvider;
import ru.ralvotec.abi.common.gwt.client.data.ValueProviders;
import ru.ralvotec.abi.common.gwt.client.rpc.JpaRepositoryRest;
import ru.ralvotec.abi.common.gwt.client.widgets.StringModelCell;
import ru.ralvotec.abi.common.gwt.client.widgets.form.CheckBox;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.AbiColumnModel;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.AbiGridInlineEditing;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.CompositeGrid;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.GridRowStatusCellPlugin;
import ru.ralvotec.abi.common.shared.GridPagingRequest;
import ru.ralvotec.abi.common.shared.GridPagingResponse;
import ru.ralvotec.abi.workspace.gwt.client.Application;
import ru.ralvotec.common.gwt.shared.future.Future;
import ru.ralvotec.common.shared.util.SafeUtils;
import ru.ralvotec.rest.gwt.client.FutureRestService;

/**
 * T is the row model type; key(...) must be set before build(), because the store and the edit
 * handlers all identify rows through it.
 */
public class GridBuilder<T> implements Builder<CompositeGrid<T>> {

    /**
     * Rows requested per page by the PagingLoader unless pagingLoader(fn, limit) or
     * pagingLoaderLimit(...) replaces it before build().
     */
    private static final int DEFAULT_PAGING_LOADER_LIMIT = 200;
    private Consumer<T> onSelected;

    /**
     * Repository-style source; when set it takes precedence over genericRestService for loading,
     * and it is the save fallback when no onSave function is given.
     */
    private JpaRepositoryRest<T> restService;
    /**
     * Applied to restService; rest(S) sets it to findAll, and both pagingLoader overloads clear
     * it.
     */
    private Function<JpaRepositoryRest<T>, Future<List<T>>> loaderFunction;
    /**
     * When non-null this switches the grid to LiveGridView with a load mask and leaves the store
     * unbound from the loader's results.
     */
    private BiFunction<FutureRestService, GridPagingRequest, Future<GridPagingResponse<T>>> pagingLoaderFunction;

    /**
     * Its result becomes the ListStore model key (as a string), decides isNew on cancel, and is
     * the id passed to the delete function.
     */
    private Function<T, Object> keyProvider;

    /**
     * Formats dates for dateColumn(header, getter, width, format); a null date renders as empty
     * HTML instead of failing in format().
     */
    private static class DateRenderer extends AbstractSafeHtmlRenderer<Date> {
        private final DateTimeFormat format;

        DateRenderer(DateTimeFormat format) {
            this.format = format;
        }

        @Override
        public SafeHtml render(Date object) {
            if (object != null) {
                return SafeHtmlUtils.fromString(format.format(object));
            } else {
                return SafeHtmlUtils.EMPTY_SAFE_HTML;
            }
        }
    }

    /**
     * Per-column settings kept until build() turns them into a ColumnConfig; path defaults to the
     * column's position as a string.
     */
    private static class ColumnConfigData<T, R> {
        private String path;
        private Function<T, R> getter;
        private BiConsumer<T, R> setter;
        private int width;
        private String header;
        private Field<R> field;
        private Cell<R> cell;
        private SafeHtmlRenderer<R> renderer;

        private ColumnConfigData(String path, Function<T, R> getter, BiConsumer<T, R> setter, int width, String header) {
            this.path = path;
            this.getter = getter;
            this.setter = setter;
            this.width = width;
            this.header = header;
        }

        /**
         * Initial value is overwritten in column() with the builder-wide gridSortable setting,
         * then possibly by sortable(boolean).
         */
        public boolean sortable = true;
    }

    /**
     * Insertion order here is the order of data columns in the grid.
     */
    private List<ColumnConfigData<T, ?>> columnsData = new ArrayList<>();

    private ListStore<T> store;

    /**
     * Used only when restService is null; its functions receive it as their first argument.
     */
    private FutureRestService genericRestService;
    private Function<FutureRestService, Future<List<T>>> genericRestFunction;
    private BiFunction<FutureRestService, T, Future<T>> genericRestSaveFunction;
    private BiFunction<FutureRestService, Object, Future<?>> genericRestDeleteFunction;

    /**
     * Becomes true as soon as any column is added with a non-null setter, which makes build() set
     * up editing.
     */
    private boolean editable;
    /**
     * The last column marked expanded() wins; build() matches it by equals, which here is object
     * identity.
     */
    private ColumnConfigData<T, ?> expandedColumnData;
    private AbstractGridEditing<T> editing;
    private Grid<T> grid;

    private boolean noheaders;
    /**
     * One-shot flag: onDataLoaded clears it after selecting the first row, so later reloads keep
     * the user's selection.
     */
    private boolean selectFirstWhenLoaded;

    private CellClickEvent.CellClickHandler cellClickHandler;
    private CellDoubleClickEvent.CellDoubleClickHandler cellDoubleClickHandler;
    /**
     * Returns true to consume a browser event; false or null handler lets the grid's default
     * handling run.
     */
    private Function<Event, Boolean> browserEventHandler;

    private boolean noColumnMenu;
    private boolean multiselectWithCheckboxes;

    private int pagingLoaderLimit = DEFAULT_PAGING_LOADER_LIMIT;

    private boolean gridSortable = true;

    private boolean allowTextSelection;
    private boolean inlineEditing;

    /**
     * Target of the column modifiers; it is null before the first column call, so those modifiers
     * need a preceding column(...).
     */
    private ColumnConfigData<T, ?> lastColumnData;
    /**
     * Only takes effect when the grid is editable and inlineEditing() was also called.
     */
    private boolean rowStatusColumn;

    public GridBuilder() {
    }

    /**
     * The class argument is not stored; it only lets callers fix T at construction.
     */
    public GridBuilder(Class<? extends T> cls) {
    }

    @Override
    public CompositeGrid<T> build() {
        Preconditions.checkNotNull(keyProvider, "KeyProvider must be not null");

        // Rows are keyed by the string form of keyProvider's result, so two rows with equal keys
        // are treated as the same model by the store.
        store = new ListStore<T>(m -> SafeUtils.toString(keyProvider.apply(m), ""));
        // Built after the store because buildLoader binds the loader's results to this store.
        PagingLoader<PagingLoadConfig, PagingLoadResult<T>> loader = buildLoader();

        GridRowStatusCellPlugin<T> rowStatusCellPlugin = null;

        if (editable && inlineEditing && rowStatusColumn) {
            rowStatusCellPlugin = new GridRowStatusCellPlugin<>();
        }

        // Row status column, when present, goes first so it sits left of the data columns.
        List<ColumnConfig<T, ?>> columns = new ArrayList();
        if (rowStatusCellPlugin != null) {
            columns.add(rowStatusCellPlugin);
        }

        ColumnConfig<T, ?> autoExpandColumn = null;

        // Keyed by the built ColumnConfig so setupGridEditing can attach editors and renderers to
        // the matching columns.
        Map<ColumnConfig, Field> fields = new HashMap<>();
        Map<ColumnConfig, SafeHtmlRenderer<?>> renderers = new HashMap<>();

        for (ColumnConfigData<T, ?> columnConfigData : columnsData) {
            ColumnConfig<T, ?> columnConfig = buildColumnConfig(columnConfigData);
            columns.add(columnConfig);

            if (columnConfigData.equals(expandedColumnData)) {
                autoExpandColumn = columnConfig;
            }

            if (columnConfigData.field != null) {
                fields.put(columnConfig, columnConfigData.field);
            }
            if (columnConfigData.renderer != null) {
                renderers.put(columnConfig, columnConfigData.renderer);
            }
        }

        // Counts every column added so far, including the row status column but not the checkbox
        // column inserted below; e.g. a single data column with no status column is always
        // auto-expanded, even without expanded().
        if (columns.size() == 1) {
            autoExpandColumn = columns.get(0);
        }

        CheckBoxSelectionModel model = null;

        if (multiselectWithCheckboxes) {
            CheckBoxSelectionModel<T> checkBoxSelectionModel = new CheckBoxSelectionModel<>(new IdentityValueProvider<>());
            // The checkbox column is placed at index 0, left of the row status column if there is
            // one.
            columns.add(0, checkBoxSelectionModel.getColumn());
            model = checkBoxSelectionModel;
        }

        // Runs after the checkbox column is added, so its menu is disabled too.
        if (noColumnMenu) {
            columns.forEach(c -> c.setMenuDisabled(true));
        }

        GridView<T> view;
        if (pagingLoaderFunction != null) {
            view = new LiveGridView<>();
        } else {
            view = new GridView<>();
        }

        // buildGrid reads the store field set above and the loader for its first load.
        grid = buildGrid(loader, columns, view);

        if (allowTextSelection) {
            grid.setAllowTextSelection(true);
        }

        // Set before the selection handler is attached, so the handler below lands on the checkbox
        // model when one is used.
        if (model != null) {
            grid.setSelectionModel(model);
        }

        // Editing needs the grid to exist; the row status plugin is then given both the grid and
        // the editing object.
        if (editable) {
            editing = setupGridEditing(fields, renderers);

            if (rowStatusCellPlugin != null) {
                rowStatusCellPlugin.initPlugin(grid);
                rowStatusCellPlugin.setGridEditing(editing);
            }
        }

        grid.getSelectionModel().addSelectionHandler(e -> onSelected(e));
        // The same loader is also captured by buildGrid's first-render load.
        grid.setLoader(loader);

        if (pagingLoaderFunction != null) {
            grid.setLoadMask(true);
        }

        if (autoExpandColumn != null) {
            grid.getView().setAutoExpandColumn(autoExpandColumn);
        }
        if (noheaders) {
            grid.setHideHeaders(true);
        }

        grid.addCellClickHandler(this::onCellClicked);
        grid.addCellDoubleClickHandler(this::onCellDoubleClicked);

        // editing stays null when no column had a setter.
        CompositeGrid<T> compositeGrid = new CompositeGrid<>(grid);
        compositeGrid.setEditing(editing);
        return compositeGrid;
    }

    public GridBuilder<T> key(Function<T, Object> keyProvider) {
        this.keyProvider = keyProvider;
        return this;
    }

    public GridBuilder<T> onSelected(Consumer<T> onSelected) {
        this.onSelected = onSelected;
        return this;
    }

    /**
     * Also sets the loader to findAll, so a later pagingLoader(...) call is needed to switch this
     * source to paging.
     */
    public <S extends JpaRepositoryRest<T>> GridBuilder<T> rest(S restService) {
        this.restService = restService;
        return loader(JpaRepositoryRest<T>::findAll);
    }

    @SuppressWarnings("unchecked")
    public <S extends JpaRepositoryRest<T>> GridBuilder<T> loader(Function<S, Future<List<T>>> loaderFunction) {
        this.loaderFunction = (Function<JpaRepositoryRest<T>, Future<List<T>>>) loaderFunction;
        return this;
    }

    @SuppressWarnings("unchecked")
    public <S extends FutureRestService> GridBuilder<T> pagingLoader(BiFunction<S, GridPagingRequest, Future<GridPagingResponse<T>>> pagingLoaderFunction) {
        loader(null);
        this.pagingLoaderFunction = (BiFunction<FutureRestService, GridPagingRequest, Future<GridPagingResponse<T>>>) pagingLoaderFunction;
        return this;
    }

    @SuppressWarnings("unchecked")
    public <S extends FutureRestService> GridBuilder<T> pagingLoader(BiFunction<S, GridPagingRequest, Future<GridPagingResponse<T>>> pagingLoaderFunction, int pagingLoaderLimit) {
        loader(null);
        this.pagingLoaderFunction = (BiFunction<FutureRestService, GridPagingRequest, Future<GridPagingResponse<T>>>) pagingLoaderFunction;
        this.pagingLoaderLimit = pagingLoaderLimit;
        return this;
    }

    @SuppressWarnings("unchecked")
    public <S extends FutureRestService> GridBuilder<T> rest(S genericRestService, Function<S, Future<List<T>>> genericRestFunction) {
        this.genericRestService = genericRestService;
        this.genericRestFunction = (Function<FutureRestService, Future<List<T>>>) genericRestFunction;
        return this;
    }

    @SuppressWarnings("unchecked")
    public <S extends FutureRestService, R extends GridPagingResponse<T>> GridBuilder<T> restWithPaging(S genericRestService, BiFunction<S, GridPagingRequest, Future<R>> genericPagingLoaderFunction) {
        this.genericRestService = genericRestService;
        this.pagingLoaderFunction = (t, u) -> (Future<GridPagingResponse<T>>) genericPagingLoaderFunction.apply((S) t, u);
        return this;
    }

    @SuppressWarnings("unchecked")
    public <S extends FutureRestService> GridBuilder<T> onSave(BiFunction<S, T, Future<T>> genericRestSaveFunction) {
        this.genericRestSaveFunction = (BiFunction<FutureRestService, T, Future<T>>) genericRestSaveFunction;
        return this;
    }

    @SuppressWarnings("unchecked")
    public <S extends FutureRestService, ID> GridBuilder<T> onDelete(BiFunction<S, ID, Future<?>> genericRestDeleteFunction) {
        this.genericRestDeleteFunction = (BiFunction<FutureRestService, Object, Future<?>>) genericRestDeleteFunction;
        return this;
    }

    /**
     * The path is the current column count, e.g. the third column added gets "2". sortable takes
     * the gridSortable value current at this call, so gridSortable(...) only affects columns added
     * after it.
     */
    public <R> GridBuilder<T> column(String header, Function<T, R> getter, BiConsumer<T, R> setter, int width, Field<R> field) {
        ColumnConfigData<T, R> cc = new ColumnConfigData<>(Integer.toString(columnsData.size()), getter, setter, width, header);
        cc.field = field;
        cc.sortable = gridSortable;

        lastColumnData = cc;

        editable = editable || setter != null;
        columnsData.add(cc);

        return this;
    }

    /**
     * Without a setter or field the column is read-only and does not make the grid editable.
     */
    public <R> GridBuilder<T> column(String header, Function<T, R> getter, int width) {
        return column(header, getter, null, width, null);
    }

    /**
     * Width 1 is a placeholder, because the column is also marked expanded and takes the remaining
     * width.
     */
    public <R> GridBuilder<T> column(String header, Function<T, R> getter) {
        return column(header, getter, 1).expanded();
    }

    public <R> GridBuilder<T> column(String header, Function<T, R> getter, BiConsumer<T, R> setter, Field<R> field) {
        return column(header, getter, setter, 1, field).expanded();
    }

    /**
     * The raw cast lets a String-based TextField serve a column of any R; the getter and setter
     * must actually use strings.
     */
    public <R> GridBuilder<T> textColumn(String header, Function<T, R> getter, BiConsumer<T, R> setter, int width) {
        return column(header, getter, setter, width, (Field) new TextField());
    }

    public <R> GridBuilder<T> textColumn(String header, Function<T, R> getter, BiConsumer<T, R> setter) {
        return textColumn(header, getter, setter, 1).expanded();
    }

    public <R> GridBuilder<T> intColumn(String header, Function<T, R> getter, BiConsumer<T, R> setter, int width) {
        return column(header, getter, setter, width, (Field) new IntegerField());
    }

    public <R> GridBuilder<T> intColumn(String header, Function<T, R> getter, BiConsumer<T, R> setter) {
        return intColumn(header, getter, setter, 1).expanded();
    }

    /**
     * Editable date column with a DateField editor and the grid's default cell.
     */
    public GridBuilder<T> dateColumn(String header, Function<T, Date> getter, BiConsumer<T, Date> setter, int width) {
        return column(header, getter, setter, width, new DateField());
    }

    public GridBuilder<T> dateColumn(String header, Function<T, Date> getter, int width, DateTimeFormat dateTimeFormat) {
        // The DateCell is set first, so renderer() keeps it and the DateRenderer is used only
        // where the row editor renders the value.
        return column(header, getter, width).cell(new DateCell(dateTimeFormat)).renderer(new DateRenderer(dateTimeFormat));
    }

    public GridBuilder<T> dateColumn(String header, Function<T, Date> getter, int width) {
        return dateColumn(header, getter, width, DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.DATE_TIME_MEDIUM));
    }

    public GridBuilder<T> dateColumn(String header, Function<T, Date> getter) {
        return dateColumn(header, getter, 1).expanded();
    }

    /**
     * label() replaces the cell with a StringModelCell showing BooleanLabelProvider's text.
     */
    public GridBuilder<T> checkColumn(String header, Function<T, Boolean> getter, BiConsumer<T, Boolean> setter, int width) {
        return column(header, getter, setter, width, new CheckBox())
                .label(new BooleanLabelProvider());
    }

    public GridBuilder<T> path(String path) {
        // Overrides the index-based path of the last added column.
        lastColumnData.path = path;
        return this;
    }

    public GridBuilder<T> identityColumn(String header, int width) {
        // The getter returns the row itself and the path is fixed to "identity".
        return column(header, r -> r, width).path("identity");
    }

    public GridBuilder<T> expanded() {
        Preconditions.checkState(lastColumnData != null, "expanded() should be called only after column(...) call");
        expandedColumnData = lastColumnData;
        return this;
    }

    public GridBuilder<T> cell(Cell cell) {
        lastColumnData.cell = cell;
        return this;
    }

    public GridBuilder<T> onCellClick(CellClickEvent.CellClickHandler handler) {
        cellClickHandler = handler;
        return this;
    }

    public GridBuilder<T> onCellDoubleClick(CellDoubleClickEvent.CellDoubleClickHandler handler) {
        cellDoubleClickHandler = handler;
        return this;
    }

    public GridBuilder<T> noheaders() {
        this.noheaders = true;
        return this;
    }

    public GridBuilder<T> selectFirstWhenLoaded() {
        this.selectFirstWhenLoaded = true;
        return this;
    }

    public GridBuilder<T> browserEventHandler(Function<Event, Boolean> handler) {
        this.browserEventHandler = handler;
        return this;
    }

    public <M> GridBuilder<T> label(LabelProvider<M> labelProvider) {
        // Replaces any cell already set on the last column.
        cell(new StringModelCell<M>(m -> labelProvider.getLabel(m)));
        return this;
    }

    /**
     * Also registered with the row editor, through build(), for this column's display while
     * editing.
     */
    public <R> GridBuilder<T> renderer(SafeHtmlRenderer<R> renderer) {
        lastColumnData.renderer = (SafeHtmlRenderer) renderer;

        // Creates a cell from the renderer only when none exists, so cell(...) or label(...)
        // before renderer(...) keeps the earlier cell.
        if (lastColumnData.cell == null) {
            lastColumnData.cell = (Cell) new SimpleSafeHtmlCell<>(renderer);
        }
        return this;
    }

    public GridBuilder<T> noColumnMenu() {
        this.noColumnMenu = true;
        return this;
    }

    public GridBuilder<T> multiselectWithCheckboxes() {
        this.multiselectWithCheckboxes = true;
        return this;
    }

    /**
     * Deprecated no-op; columns are already sortable unless gridSortable(false) or sortable(false)
     * says otherwise.
     */
    @Deprecated
    public GridBuilder<T> sortable() {
        return this;
    }

    public GridBuilder<T> sortable(boolean sortable) {
        // Overrides only the last added column, after column() has copied gridSortable.
        this.lastColumnData.sortable = sortable;
        return this;
    }

    public GridBuilder<T> pagingLoaderLimit(int pagingLoaderLimit) {
        // Read in buildLoader, so it must be called before build().
        this.pagingLoaderLimit = pagingLoaderLimit;
        return this;
    }

    public GridBuilder<T> gridSortable(boolean sortable) {
        this.gridSortable = sortable;
        return this;
    }

    public GridBuilder<T> allowTextSelection() {
        return allowTextSelection(true);
    }

    public GridBuilder<T> allowTextSelection(boolean allowTextSelection) {
        this.allowTextSelection = allowTextSelection;
        return this;
    }

    public GridBuilder<T> inlineEditing() {
        // Selects AbiGridInlineEditing instead of row editing; save, cancel and delete handlers
        // are attached only to row editing.
        this.inlineEditing = true;
        return this;
    }

    public GridBuilder<T> rowStatusColumn() {
        this.rowStatusColumn = true;
        return this;
    }

    private Grid<T> buildGrid(PagingLoader<PagingLoadConfig, PagingLoadResult<T>> loader, List<ColumnConfig<T, ?>> columns, final GridView<T> view) {
        // Anonymous subclass so the first load waits until the view has rendered and browser
        // events can be intercepted.
        return new Grid<T>(store, new AbiColumnModel(columns), view) {
            @Override
            protected void onAfterRenderView() {
                // Loads only when the store is still empty, so rows already in the store are not
                // replaced by a load on re-render.
                if (store.size() == 0 && loader != null) {
                    if (pagingLoaderFunction != null) {
                        loader.load();
                        // With a paging function the store is not bound to the loader, so the view
                        // is refreshed right after the load is started.
                        view.refresh(false);
                    } else {
                        loader.load();
                    }
                }
            }

            @Override
            public void onBrowserEvent(Event ce) {
                // Default grid handling runs unless the custom handler exists and returns true.
                if (browserEventHandler == null || !browserEventHandler.apply(ce)) {
                    super.onBrowserEvent(ce);
                }
            }
        };
    }

    private PagingLoader<PagingLoadConfig, PagingLoadResult<T>> buildLoader() {
        // The RPC proxy only forwards to onProxyDataLoad, where the service and function are
        // chosen.
        DataProxy<PagingLoadConfig, PagingLoadResult<T>> proxy = new RpcProxy<PagingLoadConfig, PagingLoadResult<T>>() {
            @Override
            public void load(PagingLoadConfig loadConfig, final AsyncCallback<PagingLoadResult<T>> callback) {
                onProxyDataLoad(loadConfig, callback);
            }
        };
        PagingLoader<PagingLoadConfig, PagingLoadResult<T>> loader = new PagingLoader<PagingLoadConfig, PagingLoadResult<T>>(proxy);
        loader.setLimit(pagingLoaderLimit);
        if (pagingLoaderFunction == null) {
            // Without a paging function the binding fills the store from each result, and
            // onDataLoaded runs after that so the first row exists for selectFirstWhenLoaded.
            LoadResultListStoreBinding<PagingLoadConfig, T, PagingLoadResult<T>> storeBinding = new LoadResultListStoreBinding<PagingLoadConfig, T, PagingLoadResult<T>>(store) {
                @Override
                public void onLoad(LoadEvent<PagingLoadConfig, PagingLoadResult<T>> event) {
                    super.onLoad(event);
                    onDataLoaded(event);
                }
            };

            loader.addLoadHandler(storeBinding);
        } else {
            // In paging mode only onDataLoaded is registered; this method does not fill the store.
            loader.addLoadHandler(this::onDataLoaded);
        }
        return loader;
    }

    /**
     * restService wins over genericRestService; for each, the non-paged function is tried before
     * the paging one. If nothing matches, no future is created and the callback is not called.
     */
    private void onProxyDataLoad(PagingLoadConfig loadConfig, AsyncCallback<PagingLoadResult<T>> callback) {
        Future<PagingLoadResult<T>> futureResult = null;
        if (restService != null) {
            if (loaderFunction != null) {
                futureResult = loaderFunction.apply(restService).map(this::listToPagingLoadResultBean);
            } else if (pagingLoaderFunction != null) {
                // GridPagingRequest.from turns the loader's offset and limit into the request; the
                // identity map only changes the future's type.
                futureResult = pagingLoaderFunction.apply(restService, GridPagingRequest.from(loadConfig)).map(r -> r);
            }
        } else if (genericRestService != null) {
            if (genericRestFunction != null) {
                futureResult = genericRestFunction.apply(genericRestService).map(this::listToPagingLoadResultBean);
            } else if (pagingLoaderFunction != null) {
                futureResult = pagingLoaderFunction.apply(genericRestService, GridPagingRequest.from(loadConfig)).map(r -> r);
            }
        }

        if (futureResult != null) {
            futureResult.delegate(callback);
        }
    }

    /**
     * Wraps a full list as one page at offset 0 with total equal to its size, e.g. 37 rows become
     * total 37, offset 0.
     */
    private PagingLoadResult<T> listToPagingLoadResultBean(List<T> list) {
        return new PagingLoadResultBean<T>(list, list.size(), 0);
    }

    private <R> ColumnConfig<T, R> buildColumnConfig(ColumnConfigData<T, R> columnConfigData) {
        // The value provider combines the column's path with its getter and setter; a null setter
        // leaves the column without write access.
        ColumnConfig<T, R> cc = new ColumnConfig<>(ValueProviders.of(columnConfigData.path, columnConfigData.getter, columnConfigData.setter), columnConfigData.width, columnConfigData.header);
        // A null cell here leaves the grid's default cell in place.
        cc.setCell(columnConfigData.cell);
        cc.setSortable(columnConfigData.sortable);
        return cc;
    }

    private AbstractGridEditing<T> setupGridEditing(Map<ColumnConfig, Field> fields, Map<ColumnConfig, SafeHtmlRenderer<?>> renderers) {
        AbstractGridEditing<T> gridEditing;
        if (inlineEditing) {
            // Inline editing gets editors only; renderers and the save, cancel and delete handling
            // below belong to row editing.
            gridEditing = new AbiGridInlineEditing<>(grid);
        } else {
            GridRowEditing<T> rowEditing = new GridRowEditing<>(grid);
            // Two clicks open the row editor, so a single click still reaches onCellClick handlers
            // without starting an edit.
            rowEditing.setClicksToEdit(ClicksToEdit.TWO);
            rowEditing.addCompleteEditHandler(this::onEditComplete);
            rowEditing.addCancelEditHandler(this::onEditCancelled);

            // The delete button exists only when onDelete(...) was given, which
            // onDelete(SelectEvent) relies on.
            if (genericRestDeleteFunction != null) {
                rowEditing.getButtonBar().add(new TextButton("Удалить", this::onDelete));
            }
            rowEditing.getCancelButton().setText("Отмена");
            rowEditing.getSaveButton().setText("Сохранить");

            // Renderers show formatted values for these columns inside the row editor.
            for (Map.Entry<ColumnConfig, SafeHtmlRenderer<?>> entry : renderers.entrySet()) {
                rowEditing.addRenderer(entry.getKey(), entry.getValue());
            }

            gridEditing = rowEditing;
        }

        // Editors are added for both editing modes; columns without a field stay read-only.
        for (Map.Entry<ColumnConfig, Field> entry : fields.entrySet()) {
            gridEditing.addEditor(entry.getKey(), entry.getValue());
        }

        return gridEditing;
    }

    private void onEditComplete(CompleteEditEvent<T> e) {
        final ListStore<T> store = grid.getStore();
        // Commits first so the model sent to the server already holds the edited values.
        store.commitChanges();

        @SuppressWarnings("unchecked")
        T model = store.get(e.getEditCell().getRow());
        // The index is captured now so the save callbacks can replace or remove the row at the
        // same position.
        int idx = store.indexOf(model);

        // The onSave function takes precedence; with neither it nor restService, the edit stays
        // only in the local store.
        if (genericRestSaveFunction != null) {
            genericRestSaveFunction
                    .apply(genericRestService, model)
                    .success(r -> onSaveSuccess(idx, r))
                    .failure(t -> onSaveFailed(idx, t));
        } else if (restService != null) {
            restService.save(model)
                    .success(r -> onSaveSuccess(idx, r))
                    .failure(t -> onSaveFailed(idx, t));
        }
    }

    private void onSaveFailed(int idx, Throwable t) {
        // The row at the captured index is dropped from the store and the error goes to the
        // workspace handler.
        store.remove(idx);
        Application.getWorkspace().handleException(t);
    }

    private void onSaveSuccess(int idx, T model) {
        // The server's returned model replaces the edited one at the same position, then is added
        // to the selection without clearing existing selections.
        store.remove(idx);
        store.add(idx, model);
        grid.getSelectionModel().select(model, true);
    }

    private void onEditCancelled(CancelEditEvent<T> e) {
        // Rejects pending changes before reading the row, so the key checked is the unedited one.
        store.rejectChanges();
        @SuppressWarnings("unchecked")
        T model = grid.getStore().get(e.getEditCell().getRow());
        Object key = keyProvider.apply(model);
        // A row whose key is, for example, -1 was never saved, so cancelling removes it instead of
        // leaving an empty row.
        if (isNew(key)) {
            store.remove(model);
        }
    }

    // A row counts as unsaved when its key is null, -1 or an empty string
    @SuppressWarnings("RedundantIfStatement")
    private boolean isNew(Object key) {
        if (key == null) {
            return true;
        }

        // Any Number is compared after intValue(), so -1L and -1.0 both count as new.
        if (key instanceof Number) {
            return ((Number) key).intValue() == -1;
        }

        if (key instanceof String) {
            return ((String) key).length() == 0;
        }

        return false;
    }

    private void onDelete(SelectEvent e) {
        @SuppressWarnings("unchecked")
        T model = grid.getStore().get(editing.getActiveCell().getRow());
        Object id = keyProvider.apply(model);
        // The row leaves the store only after the delete call succeeds.
        genericRestDeleteFunction.apply(genericRestService, id)
                .success(r -> grid.getStore().remove(model));
    }

    private void onSelected(SelectionEvent<T> e) {
        if (onSelected != null) {
            // Forwards the item carried by the selection event to the builder's consumer, if one
            // was given.
            onSelected.accept(e.getSelectedItem());
        }
    }

    private void onDataLoaded(LoadEvent<PagingLoadConfig, PagingLoadResult<T>> event) {
        // Selects the first row once, after the first load that produced rows.
        if (selectFirstWhenLoaded && store.size() > 0) {
            selectFirstWhenLoaded = false;
            grid.getSelectionModel().setSelection(Arrays.asList(store.get(0)));
        }
    }

    private void onCellClicked(CellClickEvent e) {
        // Forwards clicks only when a handler was given through onCellClick(...).
        if (cellClickHandler != null) {
            cellClickHandler.onCellClick(e);
        }
    }

    private void onCellDoubleClicked(CellDoubleClickEvent e) {
        // Forwards to the handler given through onCellDoubleClick(...), whose method is named
        // onCellClick.
        if (cellDoubleClickHandler != null) {
            cellDoubleClickHandler.onCellClick(e);
        }
    }
}
