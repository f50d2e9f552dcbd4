/*
 * Builds the server log screen: a filter panel on the left, a paged grid of log entries in the
 * centre and a details pane at the bottom, all inside the first tab of a tab panel. Apply reloads
 * the grid; getLog then packs the search text and each filter row into a LogRequest and shows or
 * hides a truncation warning from the response. Selecting a row loads its details. The context
 * button or a double-click opens a new tab of neighbouring entries, sized by the value stored on
 * the split button. Users with the managing permission can delete old indexes.
 */
package ru.ralvotec.abi.modules.logging.gwt.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.google.gwt.user.datepicker.client.CalendarUtil;
import com.sencha.gxt.data.shared.ListStore;
import com.sencha.gxt.data.shared.SortDir;
import com.sencha.gxt.data.shared.SortInfoBean;
import com.sencha.gxt.widget.core.client.TabItemConfig;
import com.sencha.gxt.widget.core.client.button.SplitButton;
import com.sencha.gxt.widget.core.client.button.TextButton;
import com.sencha.gxt.widget.core.client.button.ToolButton;
import com.sencha.gxt.widget.core.client.container.BoxLayoutContainer;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.event.RowDoubleClickEvent;
import com.sencha.gxt.widget.core.client.form.Field;
import com.sencha.gxt.widget.core.client.form.TextField;
import com.sencha.gxt.widget.core.client.menu.Menu;
import com.sencha.gxt.widget.core.client.menu.MenuItem;
import com.sencha.gxt.widget.core.client.toolbar.ToolBar;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import ru.ralvotec.abi.common.gwt.client.data.Property;
import ru.ralvotec.abi.common.gwt.client.data.SimpleProperty;
import ru.ralvotec.abi.common.gwt.client.ui.UI;
import ru.ralvotec.abi.common.gwt.client.ui.actions.ActionsList;
import ru.ralvotec.abi.common.gwt.client.ui.builders.PropertyGridBuilder;
import ru.ralvotec.abi.common.gwt.client.widgets.AbiTabItemConfig;
import ru.ralvotec.abi.common.gwt.client.widgets.AbiTabPanel;
import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.common.gwt.client.widgets.MultiSelectComboBox;
import ru.ralvotec.abi.common.gwt.client.widgets.container.AbiBorderLayoutContainer;
import ru.ralvotec.abi.common.gwt.client.widgets.dialog.AbstractSelectDialog;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.CompositeGrid;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.PropertyGrid;
import ru.ralvotec.abi.common.shared.GridPagingRequest;
import ru.ralvotec.abi.modules.logging.gwt.client.model.IndexMetadata;
import ru.ralvotec.abi.modules.logging.gwt.client.resources.LoggingResources;
import ru.ralvotec.abi.modules.logging.rest.LogRequest;
import ru.ralvotec.abi.modules.logging.rest.LogResponse;
import ru.ralvotec.abi.modules.logging.rest.LogRest;
import ru.ralvotec.abi.modules.security.gwt.client.ClientSecurity;
import ru.ralvotec.abi.ui.gwt.theme.abi.client.common.AbiCommonResources;
import ru.ralvotec.abi.workspace.gwt.client.annotations.SiteItem;
import ru.ralvotec.common.gwt.shared.future.Future;
import ru.ralvotec.common.shared.util.Lists;

/**
 * The site item is shown only to users holding the read permission; deleting indexes additionally
 * needs the managing permission, checked in the constructor.
 */
@SuppressWarnings({"unchecked", "ErrorNotClassified", "Convert2Lambda", "DollarSignInName"})
@SiteItem(
        value = "server",
        title = "Серверный лог",
        resources = LoggingResources.class,
        icon = "icon",
        permissions = {LoggingClientPermissions.P_SERVER_LOG_VIEW_READ}
)
public class ServerLogView extends CompositeLayout {
    // Reading this constant initializes ServerLogViewResources, which also runs its _injected
    // initializer and so injects the stylesheet before limitLbl uses a class name from it.
    private static final ServerLogViewResources.Styles css = ServerLogViewResources.INSTANCE.css();

    private static final String ACTION_DELETE_OLD = "deleteOld";

    // These keys name the filter rows when the property grid is built and are used again in getLog
    // to look the rows up, so each pair has to stay equal.
    private static final String MESSAGE_ID = "message";
    private static final String LOGGER_ID  = "logger";
    private static final String THREAD_ID  = "thread";
    private static final String DATE_TO_ID = "dateTo";
    private static final String DATE_FROM_ID = "dateFrom";
    private static final String LEVEL_ID = "level";

    private final LogDetailsWidget details;

    private final PropertyGrid<SimpleProperty> filter;
    private final CompositeGrid<ServerLogModel> grid;

    // Not final because createFilterToolbar assigns it while the constructor is building the
    // layout.
    private Field<String> searchField;

    // Added to gridContainer only while the server reports a limited result; whether it is
    // attached decides whether to insert or remove it.
    private final Label limitLbl = new Label();

    private final ActionsList actions;

    private AbiTabPanel tabs;

    // Besides being the button, it carries the current context size as data under "contextSize",
    // which showContextFor reads.
    private SplitButton showContextButton;

    // Holds the toolbar at index 0 and the grid after it; the limit warning is inserted between
    // them at index 1.
    private final VerticalLayoutContainer gridContainer;

    public ServerLogView() {
        // The default "from" filter is today with its time reset by CalendarUtil.resetTime, so the
        // first load starts at the beginning of the current day.
        final Date fromDate = new Date();
        CalendarUtil.resetTime(fromDate);

        AbiBorderLayoutContainer container = UI.containers().dock()
                .left(UI.containers().vertical()
                        .add(createFilterToolbar(), 1, -1)
                        .add(filter = UI.propertyGrid(SimpleProperty::new)
                                .nameColumnWidth(100)
                                .key(SimpleProperty::getName)
                                .dateTime(DATE_FROM_ID)
                                    .title("C")
                                    .value(fromDate)
                                .dateTime(DATE_TO_ID)
                                    .title("По")
                                .add(LEVEL_ID, Property.EditStyle.Custom)
                                    .metadata(PropertyGridBuilder.PropertyMetadataBuilder.
                                            <Integer>listPropertyMetadata(Integer.class)
                                                .editor(createLevelEditor())
                                                .valueCellLabel(this::levelCellLabelProvider)
                                    )
                                    .title("Уровень")
                                .text(THREAD_ID)
                                    .title("Поток")
                                .text(LOGGER_ID)
                                    .title("Логер")
                                .text(MESSAGE_ID)
                                    .title("Сообщение")
                                .build(), 1, 1)
                        .build(),
                        400)
                .center(gridContainer = UI.containers().vertical()
                        .add(UI.toolbar()
                                .widget(createShowContextButton())
                                .actions(actions = UI.actions()
                                        .action(ACTION_DELETE_OLD, "Удалить устаревшие индексы", this::deleteOldIndexes)
                                        .buildActionsList()),
                                1, -1)
                        .add(grid = UI.grid(ServerLogModel.class)
                                .key(ServerLogModel::getId)
                                .gridSortable(false)
                                .allowTextSelection()
                                .column("Дата/время", ServerLogModel::getTimestamp, 200)
                                    .path("timestamp")
                                    .label(LogViewUtils::logTimestampToString)
                                    .sortable(true)
                                .column("Уровень", ServerLogModel::getLevel, 70)
                                    .label(LogViewUtils::levelNumberToString)
                                .column("Поток", ServerLogModel::getThread, 200)
                                .column("Логер", ServerLogModel::getLogger, 450)
                                .column("Сообщение", ServerLogModel::getMessage)
                                .restWithPaging(LogRest.$, this::getLog)
                                .onSelected(this::onLogEntrySelected)
                                .build(),
                                1, 1)
                        .build())
                .bottom("Детальная информация", details = new LogDetailsWidget(), 200)
                .build();

        // The loader starts sorted by timestamp, newest first, and sorting is remote, so the sort
        // info reaches the server through request.getSortInfo() in getLog instead of being applied
        // to the loaded page.
        grid.getGrid().getLoader().addSortInfo(new SortInfoBean("timestamp", SortDir.DESC));
        grid.getGrid().getLoader().setRemoteSort(true);
        grid.getGrid().addRowDoubleClickHandler(this::onGridRowDoubleClicked);

        // The context button depends on the selection, so each change of selection enables or
        // disables it again.
        grid.getSelectionModel().addSelectionChangedHandler(e -> updateActions());

        limitLbl.addStyleName(css.limitedWarning());
        limitLbl.getElement().setInnerSafeHtml(SafeHtmlUtils.fromTrustedString("Обратите внимание, что не все записи могут быть показаны, так как их количество превышает допустимое ограничение в 10 000 записей.<br>" +
                "Уточните, пожалуйста, параметры фильтра, чтобы сократить количество доступных записей."));

        // Without the managing permission the delete action is disabled for good.
        if (!ClientSecurity.get().hasPermissions(LoggingClientPermissions.P_SERVER_LOG_VIEW_MANAGING)) {
            actions.get(ACTION_DELETE_OLD).setPermanentDisabled();
        }

        // The layout becomes the first tab, and context tabs are added beside it later by
        // showContextFor.
        initWidget(tabs = UI
                .tabs()
                .tab("Журнал событий", container)
                .build());

        // This call needs showContextButton, which createShowContextButton assigned while the
        // toolbar was built, so it has to stay after the layout is built.
        updateActions();
    }

    public interface ServerLogViewResources extends AbiCommonResources {
        ServerLogViewResources INSTANCE = GWT.create(ServerLogViewResources.class);
        Styles CSS = INSTANCE.css();

        @ClientBundle.Source("ServerLogView.css")
        Styles css();

        static interface Styles extends CssResource {
            String limitedWarning();
        }

        /**
         * Java runs an interface's field initializers when the interface is initialized, so this
         * array evaluates ensureInjected once, at the first use of INSTANCE.
         */
        boolean[] _injected = {INSTANCE.css().ensureInjected()};
    }

    private void deleteOldIndexes() {
        // Goes through three steps: load old indexes into a select dialog, confirm the chosen
        // names, then ask the server to remove them.
        AbstractSelectDialog<IndexMetadata> dialog = UI.dialogs().<IndexMetadata>select();
        dialog.values(LogRest.$, this::getOldIndexes)
                .label(item -> item.getName())
                .onSelect(selected -> {
                    // A null or empty selection ends here with no confirmation and no request.
                    if (!Lists.isNullOrEmpty(selected)) {
                        List<String> names = selected.stream()
                                .map(IndexMetadata::getName)
                                .collect(Collectors.toList());
                        // The names are listed joined by ", ", for example "a, b" for two indexes.
                        UI.dialogs().confirm("Подтверждение", "Действительно удалить выбранные индексы: " + names.stream().collect(Collectors.joining(", ")),
                                ok -> {
                                    if (ok) {
                                        LogRest.$.removeOldIndex(names).success(result -> {
                                            // The info message appears only when the server
                                            // returns true; a false result shows nothing.
                                            if (result) {
                                                UI.dialogs().info("Информация", "Индексы успешно удалены").show();
                                            }
                                        });
                                    }
                                });
                    }
                })
                .title("Выберите индексы для удаления")
                .width(400)
                .show();
    }

    private Future<List<IndexMetadata>> getOldIndexes(LogRest rest) {
        return rest.getOldIndexes();
    }

    private Field<List<Integer>> createLevelEditor() {
        // The store is keyed by each number's toString, so each level in the list needs a distinct
        // value.
        ListStore<Integer> store = new ListStore<>(item -> item.toString());
        // The levels are offered in the order given here; their labels come from
        // LogViewUtils.levelNumberToString.
        store.addAll(Arrays.asList(10000, 40000, 20000, 5000, 30000));
        return new MultiSelectComboBox<>(store, LogViewUtils::levelNumberToString);
    }

    private String levelCellLabelProvider(List<Integer> levels) {
        // A null list, meaning no level chosen, shows as an empty cell; a list of two levels shows
        // their two labels joined by ", ".
        if (levels != null) {
            return levels.stream().map(LogViewUtils::levelNumberToString).collect(Collectors.joining(", "));
        }
        return "";
    }

    private Field<String> createFilterField() {
        TextField filterField = new TextField();
        filterField.setEmptyText("Поиск...");
        return filterField;
    }

    private Widget createFilterToolbar() {
        ToolBar filterBar = UI.toolbar().build();
        filterBar.setSpacing(3);
        searchField = createFilterField();
        BoxLayoutContainer.BoxLayoutData ld = new BoxLayoutContainer.BoxLayoutData();
        // Flex 1 lets the search field take the toolbar width left over after the two buttons.
        ld.setFlex(1);
        filterBar.add(searchField, ld);
        // Clearing only empties the field; the grid keeps its rows until Apply reloads it.
        filterBar.add(new ToolButton(ToolButton.CLOSE, event -> searchField.clear()));
        filterBar.add(new TextButton("Применить", event -> applyFilter()));
        return filterBar;
    }

    private Widget createShowContextButton() {
        showContextButton = new SplitButton("Показать 20 соседних записей");
        // The button starts at 20 to match its initial text, so a click before any menu choice
        // shows 20 neighbours.
        showContextButton.setData("contextSize", 20);
        showContextButton.addSelectHandler(e -> showContextForSelection());

        Menu contextSizeMenu = new Menu();
        contextSizeMenu.add(createContextSizeMenuItem("Показать 20 соседних записей", 20));
        contextSizeMenu.add(createContextSizeMenuItem("Показать 50 соседних записей", 50));
        contextSizeMenu.add(createContextSizeMenuItem("Показать 100 соседних записей", 100));

        showContextButton.setMenu(contextSizeMenu);

        // Choosing a size copies the item's text and size onto the button, so later clicks reuse
        // it, and then opens the context at once.
        contextSizeMenu.addSelectionHandler(e -> {
            MenuItem selectedMenuItem = (MenuItem) e.getSelectedItem();
            showContextButton.setText(selectedMenuItem.getText());
            showContextButton.setData("contextSize", selectedMenuItem.getData("contextSize"));
            showContextForSelection();
        });

        return showContextButton;
    }

    private void showContextForSelection() {
        ServerLogModel model = grid.getSelectionModel().getSelectedItem();
        // Nothing happens when no row is selected.
        if (model != null) {
            showContextFor(model);
        }
    }

    private MenuItem createContextSizeMenuItem(String text, int size) {
        MenuItem menuItem = new MenuItem(text);
        // The int is boxed to an Integer, which is the type showContextFor casts the data back to.
        menuItem.setData("contextSize", size);
        return menuItem;
    }

    private void applyFilter() {
        // Reloading the loader fetches through getLog, the paging callback given to the grid
        // builder, so the current filter values are read at that moment.
        grid.getGrid().getLoader().load();
    }

    private void onLogEntrySelected(ServerLogModel selection) {
        // The details pane changes only when the request succeeds.
        LogRest.$.getDetails(selection.getId()).success(details::showFor);
    }

    private Future<LogResponse> getLog(LogRest rest, GridPagingRequest request) {
        LogRequest logRequest = new LogRequest();
        logRequest.setLimit(request.getLimit());
        logRequest.setOffset(request.getOffset());
        logRequest.setSortInfo(request.getSortInfo());

        // Commits pending edits in the filter store first, so the values read below are the ones
        // the user typed, including a cell still being edited.
        filter.getTreeStore().commitChanges();

        logRequest.setSearchQuery(searchField.getValue());

        // Each filter row is found by its key and its value is read as the type its editor
        // produces: a list of level numbers, dates or text.
        logRequest.setLevels(filter.getTreeStore().findModelWithKey(LEVEL_ID).<List<Integer>>getValueAs());
        logRequest.setDateFrom(filter.getTreeStore().findModelWithKey(DATE_FROM_ID).<Date>getValueAs());
        logRequest.setDateTo(filter.getTreeStore().findModelWithKey(DATE_TO_ID).<Date>getValueAs());

        logRequest.setThread(filter.getTreeStore().findModelWithKey(THREAD_ID).<String>getValueAs());
        logRequest.setLogger(filter.getTreeStore().findModelWithKey(LOGGER_ID).<String>getValueAs());
        logRequest.setMessage(filter.getTreeStore().findModelWithKey(MESSAGE_ID).<String>getValueAs());

        final Future<LogResponse> future = rest.getLog(logRequest);
        // The callback only toggles the warning; the same future is returned, so the grid still
        // receives the page from it.
        future.success(r -> {
            if (r.isLimited()) {
                showLimitedOutputWarning();
            } else {
                hideLimitedOutputWarning();
            }
        });

        return future;
    }

    private void showLimitedOutputWarning() {
        // Returning early when the label is already attached keeps a second load with a limited
        // result from inserting it twice.
        if (limitLbl.isAttached()) {
            return;
        }

        // Index 1 puts the warning under the toolbar and above the grid, at full width and 36
        // pixels high; forceLayout then resizes the grid to make room.
        gridContainer.insert(limitLbl, 1, new VerticalLayoutContainer.VerticalLayoutData(1, 36));
        gridContainer.forceLayout();
    }

    private void hideLimitedOutputWarning() {
        // Removing only when attached keeps a load with an unlimited result from touching the
        // container when no warning is shown.
        if (limitLbl.isAttached()) {
            gridContainer.remove(limitLbl);
            gridContainer.forceLayout();
        }
    }
    
    private void onGridRowDoubleClicked(RowDoubleClickEvent e) {
        // The row index is used as an index into the store's current list of rows, so the
        // double-clicked entry opens without needing to be selected.
        showContextFor(grid.getStore().getAll().get(e.getRowIndex()));
    }

    private void showContextFor(ServerLogModel model) {
        // The size is the value the split button currently holds: 20 at first, or whatever was
        // last picked from its menu.
        int size = (Integer) showContextButton.getData("contextSize");
        String tabTitle = LogViewUtils.logTimestampToString(model.getTimestamp());
        // The tab title is the formatted timestamp plus at most 30 characters of the message; a
        // 45-character message gives its first 30, a 12-character one stays whole.
        tabTitle += ": " + model.getMessage().substring(0, Math.min(model.getMessage().length(), 30));
        TabItemConfig config = new AbiTabItemConfig(tabTitle, true);
        // Each call adds a new tab, even for an entry that already has one, and then makes that
        // tab active.
        tabs.add(new LogEntryContextView(model, size), config);
        tabs.setActiveWidget(tabs.getWidget(config));
    }

    private void updateActions() {
        // The context button is enabled only while at least one row is selected.
        showContextButton.setEnabled(!(grid.getSelectionModel().getSelection().isEmpty()));
    }
}
