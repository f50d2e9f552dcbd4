/*
 * A GXT screen that lists support requests and lets the user close them, return them to work, or
 * rate them. A toolbar above the grid holds filters, and tabs below the grid show the selected
 * request's description, its solution and a closing form. Loading happens when the view is shown,
 * but only while needReload is set. A successful load fills the store and runs filterStore, which
 * either selects the first row or resets the tabs with a placeholder closed request. onSelected
 * fills the tabs and locks or unlocks the closing form. sendSolution posts the form and swaps the
 * returned request into the same grid row.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.views;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.core.client.Style;
import com.sencha.gxt.core.client.ValueProvider;
import com.sencha.gxt.data.shared.ListStore;
import com.sencha.gxt.data.shared.Store;
import com.sencha.gxt.widget.core.client.button.TextButton;
import com.sencha.gxt.widget.core.client.event.SelectEvent;
import com.sencha.gxt.widget.core.client.form.CheckBox;
import com.sencha.gxt.widget.core.client.form.TextArea;
import com.sencha.gxt.widget.core.client.form.TextField;
import com.sencha.gxt.widget.core.client.grid.GridViewConfig;
import com.sencha.gxt.widget.core.client.toolbar.FillToolItem;
import com.sencha.gxt.widget.core.client.toolbar.ToolBar;

import java.util.Arrays;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.common.gwt.client.ui.UI;
import ru.ralvotec.abi.common.gwt.client.util.StyleUtils;
import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.common.gwt.client.widgets.form.Radio;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.CompositeGrid;
import ru.ralvotec.abi.gateway.support.model.SupportRequestInfo;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.SupportRpc;

public class SupportRequestsListView extends CompositeLayout {

    /**
     * Status text compared with getStatus. A closed request makes the closing form read-only. The
     * same text labels the closedStatus radio and is the status of the placeholder request in
     * filterStore.
     */
    private static final String STATUS_CLOSED = "Закрыто";
    /**
     * Rows with this status get a colored row style in the grid view config.
     */
    private static final String STATUS_PERFORMED = "Выполнено";

    private CheckBox notClosed;
    private CheckBox onlyMy;
    private TextField findField;
    private CompositeGrid<SupportRequestInfo> requestGrid;
    private ListStore<SupportRequestInfo> requestStore;
    private TextArea description;
    private TextArea solution;
    /**
     * Gate for load. It is set at construction and by the refresh button, and cleared only when
     * the RPC succeeds, so a failed load is retried on the next show.
     */
    private boolean needReload;

    /**
     * Shown and checked only for closed requests, as a display of the current state; closeStatus
     * and returnStatus are the choices offered for open ones.
     */
    private Radio closedStatus;
    private Radio closeStatus;
    private Radio returnStatus;
    private TextArea comment;
    private Radio positiveRating;
    private Radio negativeRating;
    private Radio withoutRating;
    private TextButton sendButton;

    public SupportRequestsListView() {

        // createToolBar is evaluated first while this expression is built, so notClosed, onlyMy
        // and findField are assigned before the code after initWidget uses them. The tab panel is
        // docked below the grid with size 200.
        initWidget(UI.containers().vertical()

                        .add(createToolBar(), 1, -1)
                        .add(UI.containers().dock()
                                        .center(requestGrid = UI.grid(SupportRequestInfo.class).key(SupportRequestInfo::getId)
                                                        .column("Время", SupportRequestInfo::getTime, 150)
                                                        .column("Номер", SupportRequestInfo::getNumber, 100)
                                                        .column("Тема", SupportRequestInfo::getTheme, 200)
                                                        .column("Срок", SupportRequestInfo::getTimeLimit, 100)
                                                        .column("Статус", SupportRequestInfo::getStatus, 100)
                                                        .column("Исполнитель", SupportRequestInfo::getExecutor, 100)
                                                        .column("Решение", SupportRequestInfo::getSolution, 200)
                                                        .column("Пользователь", SupportRequestInfo::getUser, 100)
                                                        .onSelected(this::onSelected)
                                                        .build()
                                        )
                                        .bottom(UI.tabs()
                                                        .tab("Описание", description = new TextArea())
                                                        .tab("Решение", solution = new TextArea())
                                                        .tab("Закрытие", UI.containers().vertical()
                                                                        .add(UI.containers().horizontal()
                                                                                .margins(5)
                                                                                .add(new Label(""), 1, -1)
                                                                                .add(sendButton = new TextButton("Отправить", this::sendSolution), -1, -1)
                                                                                .build(), 1, 30)

                                                                        .add(
                                                                                UI.form()
                                                                                        .radios("Статус заявки", closedStatus = new Radio(STATUS_CLOSED),
                                                                                                closeStatus = new Radio("Закрыть"),
                                                                                                returnStatus = new Radio("Вернуть в работу")
                                                                                        )
                                                                                        .field("Комментарий", comment = new TextArea())
                                                                                        .radios("Оценка", positiveRating = new Radio("Положительная"),
                                                                                                negativeRating = new Radio("Отрицательная"),
                                                                                                withoutRating = new Radio("Без оценки")
                                                                                        )
                                                                                        .buttonsAligingLeft()
                                                                                        .build()
                                                                        )

                                                                        .build()
                                                        )
                                                        .build(), 200
                                        ).minSize(200)
                                        .build(), 1, 1

                        )

                        .build().asWidget());

        // Defaults the list to requests that are not closed. This must come after initWidget
        // because the checkbox exists only once createToolBar has run.
        notClosed.setValue(true);


        // Filters must be enabled on the store, or the filter added in filterStore would have no
        // effect.
        requestStore = requestGrid.getStore();
        requestStore.setEnableFilters(true);
        // Single selection means getSelectedItem in sendSolution refers to exactly one row.
        requestGrid.getSelectionModel().setSelectionMode(Style.SelectionMode.SINGLE);
        requestGrid.getView().setViewConfig(new GridViewConfig<SupportRequestInfo>() {
            @Override
            public String getRowStyle(SupportRequestInfo model, int rowIndex) {
                // Example: a row whose status equals STATUS_PERFORMED gets the injected color
                // class; any other status returns null and keeps the default style.
                if (STATUS_PERFORMED.equals(model.getStatus()))
                    return StyleUtils.injectColorStyle("#3336FF");
                return null;
            }

            @Override
            public String getColStyle(SupportRequestInfo model, ValueProvider<? super SupportRequestInfo, ?> valueProvider, int rowIndex, int colIndex) {
                // No per-column styling.
                return null;
            }
        });

        description.setReadOnly(true);
        solution.setReadOnly(true);

        needReload = true;
        comment.setHeight(80);

        // The handler runs on every show, but load returns at once unless needReload is set, so
        // revisiting the view keeps the loaded rows.
        addShowHandler(e -> load());
    }

    private Widget createToolBar() {
        ToolBar toolBar = new ToolBar();
        toolBar.add(notClosed = new CheckBox());
        notClosed.setBoxLabel("Не закрытые");
        notClosed.setWidth(130);

        toolBar.add(onlyMy = new CheckBox());
        onlyMy.setBoxLabel("Только мои");
        onlyMy.setWidth(130);

        toolBar.add(new Label("Искать в описании:"));
        findField = new TextField();
        findField.addKeyPressHandler(event -> {
            // Only Enter (carriage return) applies the search; typing alone does not filter.
            if (event.getCharCode() == '\r')
                filterStore();
        });
        toolBar.add(findField);

        toolBar.add(new FillToolItem());
        // Refresh is the only way to refetch with new checkbox values, because changing a checkbox
        // triggers no load.
        toolBar.add(new TextButton("Обновить", e -> reload()));
        return toolBar;
    }

    private void filterStore() {
        // The old filter is removed first so repeated searches do not stack; an empty search field
        // leaves the list unfiltered.
        requestStore.removeFilters();

        if (!Strings.isNullOrEmpty(findField.getText()))
            requestStore.addFilter(new Store.StoreFilter<SupportRequestInfo>() {
                @Override
                public boolean select(Store<SupportRequestInfo> store, SupportRequestInfo parent, SupportRequestInfo item) {
                    // Case-insensitive substring match on the description; requests with a null
                    // description are hidden by any search. Example: the text "print" matches a
                    // description containing "Printer offline".
                    return item.getDescription() == null ? false : item.getDescription().toLowerCase().contains(findField.getText().toLowerCase());
                }
            });

        // With rows present the first one is selected without keeping any other selection.
        if (requestStore.size() > 0)
            requestGrid.getSelectionModel().select(0, false);
        else {
            // The placeholder has closed status, so onSelected clears the text areas, shows only
            // the closed radio, makes the comment read-only and disables the send button.
            final SupportRequestInfo emptySupportRequestInfo = new SupportRequestInfo();
            emptySupportRequestInfo.setStatus(STATUS_CLOSED);
            onSelected(emptySupportRequestInfo);
        }

    }

    private void reload() {
        needReload = true;
        load();
    }

    private void load() {
        if (!needReload)
            return;

        // The old rows are cleared before the request so they do not stay mixed with the new
        // result.
        requestStore.clear();
        // The current checkbox values are sent as the server-side filters.
        SupportRpc.Async.getSupportRequestsList(notClosed.getValue(), onlyMy.getValue(), new BaseAsyncCallback<SupportRequestInfo[]>(this) {
            @Override
            protected void success(SupportRequestInfo[] result) {
                needReload = false;
                requestStore.addAll(Arrays.asList(result));
                // The description filter is applied again to the fresh rows, which also selects
                // the first row or resets the tabs.
                filterStore();
            }
        });
    }

    private void onSelected(SupportRequestInfo supportRequestInfo) {
        Preconditions.checkNotNull(supportRequestInfo);
        description.setText(supportRequestInfo.getDescription());
        solution.setText(supportRequestInfo.getSolution());
        // Every control state below depends on this flag.
        boolean isClosed = STATUS_CLOSED.equals(supportRequestInfo.getStatus());
        sendButton.setEnabled(!isClosed);

        closedStatus.setValue(isClosed);
        closedStatus.setVisible(isClosed);
        closeStatus.setValue(!isClosed);
        closeStatus.setVisible(!isClosed);
        returnStatus.setValue(false);
        returnStatus.setVisible(!isClosed);

        // The comment field shows the request's stored comment and can be edited only while the
        // request is open.
        comment.setText(supportRequestInfo != null ? supportRequestInfo.getComment() : null);
        comment.setReadOnly(isClosed);

        // All ratings are cleared first. Codes "0", "1" and "5" map to without, negative and
        // positive, the same numbers sendSolution sends; any other value leaves nothing checked.
        positiveRating.setValue(false);
        negativeRating.setValue(false);
        withoutRating.setValue(false);

        if ("0".equals(supportRequestInfo.getRating()))
            withoutRating.setValue(true);
        else if ("1".equals(supportRequestInfo.getRating()))
            negativeRating.setValue(true);
        else if ("5".equals(supportRequestInfo.getRating()))
            positiveRating.setValue(true);

        // Ratings are locked for closed requests, matching the disabled send button.
        positiveRating.setEnabled(!isClosed);
        negativeRating.setEnabled(!isClosed);
        withoutRating.setEnabled(!isClosed);
    }

    private void sendSolution(SelectEvent event) {
        // This relies on a selected row. The send button is enabled only through onSelected for a
        // request that is not closed.
        final SupportRequestInfo selectedRequest = requestGrid.getSelectionModel().getSelectedItem();

        // Status 1 closes the request unless "return to work" is checked, which sends 2.
        int status = 1;//закрытие
        if (returnStatus.getValue())
            status = 2;//возврат

        // Rating defaults to 0, meaning without rating, also when no radio is checked. Example:
        // negative sends 1, positive sends 5.
        int rating = 0;
        if (negativeRating.getValue())
            rating = 1;
        else if (positiveRating.getValue())
            rating = 5;

        SupportRpc.Async.closeSupportRequest(selectedRequest.getId(), status, rating, comment.getText(), new BaseAsyncCallback<SupportRequestInfo>(this) {
            @Override
            protected void success(SupportRequestInfo result) {
                // The returned request is located by its id as a string key, matching the grid key
                // built from getId.
                SupportRequestInfo findedRequest = requestStore.findModelWithKey(String.valueOf(result.getId()));
                int index = requestStore.indexOf(findedRequest);
                // Removing and inserting at the same index keeps the row in place. Reselecting
                // that index and calling onSelected refreshes the tabs with the server's data.
                requestStore.remove(index);
                requestStore.add(index, result);
                requestGrid.getSelectionModel().select(index, false);

                onSelected(result);
            }
        });

    }
}
