/*
 * Adds client-side marking of records to a record-set control. Marked record ids are kept in a
 * set; their rows are shown highlighted, and the set can serve as a filter so only marked records
 * load. The constructor does all the wiring at once: a toggle button for filter mode, two actions
 * put in front of the context's actions and menu, an actions updater that enables them, a row
 * decorator that colours marked rows, and a view-change listener that hooks double-clicks on grid
 * views. The marked set is state shared by the updater, the decorator, the double-click toggling
 * and the server-side filter.
 */
package ru.ralvotec.abi.modules.stimate.salary.common.gwt.client;

import com.google.gwt.event.shared.HandlerRegistration;
import com.sencha.gxt.widget.core.client.button.ToggleButton;
import com.sencha.gxt.widget.core.client.event.CellDoubleClickEvent;
import com.sencha.gxt.widget.core.client.grid.ColumnConfig;
import com.sencha.gxt.widget.core.client.grid.Grid;
import com.sencha.gxt.widget.core.client.menu.Menu;
import com.sencha.gxt.widget.core.client.menu.MenuItem;
import com.sencha.gxt.widget.core.client.menu.SeparatorMenuItem;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.ralvotec.abi.common.gwt.client.ui.actions.ActionAdapters;
import ru.ralvotec.abi.common.gwt.client.ui.actions.ActionsBuilder;
import ru.ralvotec.abi.common.gwt.client.ui.actions.ActionsList;
import ru.ralvotec.abi.common.gwt.client.util.StyleUtils;
import ru.ralvotec.abi.common.gwt.client.widgets.AbiMenu;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.common.model.StimateRuntimeContext;
import ru.ralvotec.abi.gateway.core.model.BaseTableMetadata;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.StimateColumnConfig;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.cells.RecordCellDecorator;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.GridRecordSetView2;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetContext;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetControl;

public class MarkGridSelectionSupport {
    public static final String ACTION_MARK_SELECTED = "markSelected";
    public static final String ACTION_RESET_MARKED = "resetMarked";
    private static final String ACTION_MARK_SELECTED_TEXT = "Отметить выбранных";
    private static final String ACTION_RESET_MARKED_TEXT = "Снять всю отметку";
    /**
     * Holds ids produced by the loader's getRecordId. While it is empty, the reset action and the
     * filter button are disabled.
     */
    private final Set<String> marked = new HashSet<>(0);
    private final RecordSetControl recordSetControl;
    private final StimateRuntimeContext runtimeContext;
    private final MarkGridSelectionRpcRequestBuilder requestBuilder;
    /**
     * A value of true means filter mode is on, so only marked records are requested from the
     * server.
     */
    private ToggleButton selectionModeButton;
    /**
     * Holds the double-click registration on the current grid view. It is removed whenever the
     * view changes, so the previous grid stops toggling marks.
     */
    private HandlerRegistration cellDoubleClickHandler;

    /**
     * setup runs at once, so the control's context must already exist; the selection-mode button
     * is available as soon as construction returns.
     */
    public MarkGridSelectionSupport(RecordSetControl recordSetControl, StimateRuntimeContext runtimeContext,
            MarkGridSelectionRpcRequestBuilder requestBuilder) {

        this.recordSetControl = recordSetControl;
        this.runtimeContext = runtimeContext;
        this.requestBuilder = requestBuilder;
        setup();
    }

    public ToggleButton getSelectionModeButton() {
        return selectionModeButton;
    }

    private void setup() {

        selectionModeButton = new ToggleButton("☑");
        selectionModeButton.setToolTip("Показать только отмеченных");
        selectionModeButton.addValueChangeHandler(event -> filterRecords(event.getValue()));

        ActionsList actions = ActionsBuilder.create()
            .action(ACTION_MARK_SELECTED, this::markSelected)
                .hint(ACTION_MARK_SELECTED_TEXT)
            .action(ACTION_RESET_MARKED, this::resetMarked)
                .hint(ACTION_RESET_MARKED_TEXT)
            .buildActionsList();

        RecordSetContext<?> context = recordSetControl.getContext();
        // The context's existing actions are appended after the two new ones, so they are kept,
        // not replaced.
        if (context.getActions() != null) {
            actions.addAll(context.getActions().getActions());
        }
        context.setActions(actions);

        Menu menu = context.getMenu();
        if (menu == null) {
            context.setMenu(menu = new AbiMenu());
        }

        // Each item is inserted at index 0, so the final menu order is mark selected, reset
        // marked, the separator, then any items already there.
        menu.insert(new SeparatorMenuItem(), 0);

        MenuItem menuItem;

        actions.get(ACTION_RESET_MARKED).bind(ActionAdapters.of(menuItem = new MenuItem()));
        menu.insert(menuItem, 0);

        actions.get(ACTION_MARK_SELECTED).bind(ActionAdapters.of(menuItem = new MenuItem()));
        menu.insert(menuItem, 0);

        // The wrapper runs the previous updater first. It then enables marking only when a record
        // is selected, and enables reset and the filter button only while something is marked.
        context.setActionsUpdater(new RecordSetContext.DelegatingActionsUpdater(context.getActionsUpdater()) {
            @Override
            public void update(ActionsList actions) {
                super.update(actions);

                Record active = recordSetControl.getSelectedItem();
                boolean notNull = active != null;

                actions.get(ACTION_MARK_SELECTED).setEnabled(notNull);
                actions.get(ACTION_RESET_MARKED).setEnabled(!marked.isEmpty());

                selectionModeButton.setEnabled(!marked.isEmpty());
            }
        });

        context.setCellDecorator(new RecordCellDecorator.DelegatingRecordCellDecorator(context.getCellDecorator()) {
            @Override
            public String getRowStyle(Record record, BaseTableMetadata<?> tableMetadata) {
                if (record != null) {
                    String id = recordSetControl.getStimateLoader().getRecordId(record);
                    // Highlighting applies only while filter mode is off. The colour style is put
                    // before the delegate's row style, separated by a space.
                    if (!selectionModeButton.getValue() && marked.contains(id)) {
                        return StyleUtils.injectColorStyle("#000cff") + " " + super.getRowStyle(record, tableMetadata);
                    }
                }
                return super.getRowStyle(record, tableMetadata);
            }
        });

        recordSetControl.addRecordSetControlViewChangedEventHandler(e -> {
            // The handler on the old grid is removed before any new one is attached. A view that
            // is not a GridRecordSetView2 gets no double-click handler.
            if (cellDoubleClickHandler != null) {
                cellDoubleClickHandler.removeHandler();
            }

            if (e.getNewView() instanceof GridRecordSetView2) {
                GridRecordSetView2 gridRecordSetView = (GridRecordSetView2) e.getNewView();
                cellDoubleClickHandler = gridRecordSetView.getGrid()
                    .addCellDoubleClickHandler(this::onCellDoubleClicked);
            }
        });
    }

    private void markSelected() {
        toggleMarkFor(recordSetControl.getSelectedItems());
    }

    private void resetMarked() {
        marked.clear();

        // In filter mode, the button is switched off and the full record set is reloaded.
        // Otherwise a plain repaint is enough to drop the highlighting.
        if (selectionModeButton.getValue()) {
            selectionModeButton.setValue(false);
            filterRecords(false);
        } else {
            recordSetControl.getView().refresh();
        }
    }

    private void filterRecords(boolean isFilter) {
        // With nothing marked, the button is forced off without firing its events; the id array
        // sent below is then empty either way.
        if (marked.isEmpty()) {
            selectionModeButton.setValue(false, false);
        }

        // Three requests go out in this order: reset selection with the marked ids (or an empty
        // array when not filtering), reset renderings, then refresh. The runtime context's
        // selected ids go along with them.
        recordSetControl.executeAndRefresh("Загрузка...", runtimeContext.getSelectedIds(),
                requestBuilder.createResetSelectionRequest(isFilter ? marked.toArray(new String[0]) : new String[0]),
                requestBuilder.createResetRenderingsRequest(), requestBuilder.createRefreshRequest());
    }

    private void onCellDoubleClicked(CellDoubleClickEvent e) {
        @SuppressWarnings("unchecked")
        Grid<Record> grid = (Grid<Record>) e.getSource();
        ColumnConfig<Record, ?> column = grid.getColumnModel().getColumn(e.getCellIndex());
        // Only non-editable Stimate columns toggle marks, so double-clicks on editable cells stay
        // free for editing.
        if (!(column instanceof StimateColumnConfig)) {
            return;
        }

        StimateColumnConfig stimateColumn = (StimateColumnConfig) column;
        if (stimateColumn.getMetadata().isEditable()) {
            return;
        }

        Record record = grid.getStore().get(e.getRowIndex());
        toggleMarkFor(Collections.singletonList(record));
    }

    /**
     * Each record's mark is flipped on its own: selecting one marked and one unmarked record swaps
     * both. Actions are then re-evaluated and the view is repainted. If filter mode is on, the
     * filter is sent again, so newly unmarked records drop out.
     */
    private void toggleMarkFor(List<Record> records) {
        for (Record record : records) {
            String id = recordSetControl.getStimateLoader().getRecordId(record);
            if (marked.contains(id)) {
                marked.remove(id);
            } else {
                marked.add(id);
            }
        }

        recordSetControl.getContext().updateActions();
        recordSetControl.getView().refresh();

        if (selectionModeButton.getValue()) {
            filterRecords(true);
        }
    }

    /**
     * Supplies the three requests that filterRecords executes, in the order they are declared.
     */
    public interface MarkGridSelectionRpcRequestBuilder {
        RpcRequest createResetSelectionRequest(String[] ids);

        RpcRequest createResetRenderingsRequest();

        RpcRequest createRefreshRequest();
    }
}
