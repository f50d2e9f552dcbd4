/*
 * Keeps a status bar message group in step with a grid: the total record count, the visible range
 * or the position of the current record, and the count of multi-selected rows. bind subscribes to
 * store changes, selection changes, body scroll and resize. Each of these restarts one shared
 * delayed task, so a burst of events ends in a single refresh. Rebinding first removes the
 * previous handlers and clears the group. refresh takes counts from the view for buffered grids
 * and from the store otherwise, and writes texts under fixed keys. setEnabled stops refreshes
 * without unbinding.
 */
package ru.ralvotec.abi.modules.defaults.gwt.client.widgets.grid;

import com.google.common.base.Preconditions;
import com.sencha.gxt.core.client.Style;
import com.sencha.gxt.core.client.util.DelayedTask;
import com.sencha.gxt.core.shared.event.GroupingHandlerRegistration;
import com.sencha.gxt.data.shared.event.StoreAddEvent;
import com.sencha.gxt.data.shared.event.StoreClearEvent;
import com.sencha.gxt.data.shared.event.StoreDataChangeEvent;
import com.sencha.gxt.data.shared.event.StoreFilterEvent;
import com.sencha.gxt.data.shared.event.StoreHandlers;
import com.sencha.gxt.data.shared.event.StoreRecordChangeEvent;
import com.sencha.gxt.data.shared.event.StoreRemoveEvent;
import com.sencha.gxt.data.shared.event.StoreSortEvent;
import com.sencha.gxt.data.shared.event.StoreUpdateEvent;
import com.sencha.gxt.widget.core.client.container.CardLayoutContainer;
import com.sencha.gxt.widget.core.client.grid.Grid;
import com.sencha.gxt.widget.core.client.grid.GridSelectionModel;
import com.sencha.gxt.widget.core.client.selection.CellSelectionChangedEvent;

import ru.ralvotec.abi.common.gwt.client.widgets.grid.BufferedAbiGrid;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.BufferedAbiGridView;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.BufferedAbiGridView2;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.CompositeGrid;
import ru.ralvotec.abi.modules.defaults.gwt.client.services.StatusBarService;

public class GridStatusBarBinding {

    /**
     * Receives every text this binding shows. The constructor rejects null.
     */
    private final StatusBarService.MessagesGroup messagesGroup;

    private Grid<?> grid;
    /**
     * Holds every handler added by the current bind, so a rebind or bind(null) removes them all
     * together.
     */
    protected GroupingHandlerRegistration groupRegistration;
    private boolean enabled = true;
    /**
     * A single shared task: each delay call restarts its timer. For example, ten store events 100
     * ms apart lead to one refresh, 300 ms after the last event.
     */
    private DelayedTask refreshTask = new DelayedTask() {
        public void onExecute() {
            refresh();
        }
    };

    public GridStatusBarBinding(StatusBarService.MessagesGroup messagesGroup, Grid<?> grid) {
        Preconditions.checkNotNull(messagesGroup);
        this.messagesGroup = messagesGroup;
        bind(grid);
    }

    public GridStatusBarBinding(StatusBarService.MessagesGroup siteItemGroup, CompositeGrid<?> compositeGrid) {
        this(siteItemGroup, compositeGrid.getGrid());
    }

    /**
     * Passing null detaches the binding. Old handlers are removed and the group is cleared, and
     * the scheduled refresh clears it again because grid is null.
     */
    public void bind(final Grid<?> grid) {
        if (groupRegistration != null) {
            groupRegistration.removeHandler();
            groupRegistration = null;
            messagesGroup.removeAll();
        }
        this.grid = grid;
        if (grid != null) {
            groupRegistration = new GroupingHandlerRegistration();
            groupRegistration.add(grid.getStore().addStoreHandlers(new StoreHandlers() {
                public void onAdd(StoreAddEvent event) {
                    refreshTask.delay(300);
                }

                public void onRemove(StoreRemoveEvent event) {
                    refreshTask.delay(300);
                }

                public void onFilter(StoreFilterEvent event) {
                    refreshTask.delay(300);
                }

                public void onClear(StoreClearEvent event) {
                    refreshTask.delay(300);
                }

                public void onUpdate(StoreUpdateEvent event) {
                    refreshTask.delay(300);
                }

                public void onDataChange(StoreDataChangeEvent event) {
                    refreshTask.delay(300);
                }

                // Sort and record-change events do not schedule a refresh.
                public void onSort(StoreSortEvent event) {
                }

                public void onRecordChange(StoreRecordChangeEvent event) {

                }
            }));

            GridSelectionModel<?> selectionModel = grid.getSelectionModel();
            // Cell selection models report changes through cell selection events, so the handler
            // goes there. Otherwise it listens for row selection changes.
            if (selectionModel instanceof CellSelectionChangedEvent.HasCellSelectionChangedHandlers) {
                groupRegistration.add(((CellSelectionChangedEvent.HasCellSelectionChangedHandlers) selectionModel).addCellSelectionChangedHandler(
                        event -> refreshTask.delay(300)));
            } else {
                groupRegistration.add(selectionModel.addSelectionChangedHandler(event -> refreshTask.delay(300)));
            }
            groupRegistration.add(grid.addBodyScrollHandler(event -> refreshTask.delay(300)));
            groupRegistration.add(grid.addResizeHandler(event -> refreshTask.delay(300)));

        }
        // The first refresh is scheduled even for a null grid, so the cleared state is shown. Any
        // event that arrives within the 500 ms replaces it with a 300 ms delay.
        refreshTask.delay(500);
    }

    public void refresh() {
        if (!enabled) {
            return;
        }

        int total = 0;
        int selected = 0;
        String range = null;

        int selectedMulti = 0;

        if (grid != null) {
            // Casting through Object gets past the compiler's check on unrelated types between
            // Grid<?> and these grid and view classes.
            if ((Object) grid instanceof BufferedAbiGrid) {
                BufferedAbiGridView<?> view = (BufferedAbiGridView<?>) (Object) grid.getView();
                total = view.getTotalCount();
                range = view.getRange();
                selected = ((BufferedAbiGridView) view).getIndexOf(grid.getSelectionModel().getSelectedItem());
            } else {
                total = grid.getStore().size();
                // With nothing selected, the null item is not found and indexOf gives -1. The
                // position shown below is then -1 + 1 = 0.
                selected = grid.getStore().getAll().indexOf(grid.getSelectionModel().getSelectedItem());
                if(grid.getView() instanceof BufferedAbiGridView2){
                    range = ((BufferedAbiGridView2)grid.getView()).getRange();
                }
            }
            selectedMulti = grid.getSelectionModel().getSelection().size();
            // isGrid becomes false only when the grid's parent is not the active card of a
            // CardLayoutContainer two levels up. Any exception, such as a missing parent or a
            // different container type, leaves it true.
            boolean isGrid = true;
            try {
                CardLayoutContainer p = (CardLayoutContainer) grid.getParent().getParent();
                isGrid = grid.getParent().equals(p.getActiveWidget());
            } catch (Exception e) {

            }

            messagesGroup.showText("totalCaption", "Записей всего: ");
            messagesGroup.showBoxedText("total", Integer.toString(total), 40, Style.HorizontalAlignment.CENTER);
            if (total > 0) {
                // When another card is active, the position of the selected record is shown
                // instead of a range. For example, index 4 is shown as "5".
                if (!isGrid) {
                    messagesGroup.showText("rangeCaption", "Показана запись: ");
                    messagesGroup.showBoxedText("range", Integer.toString(selected + 1), 40, Style.HorizontalAlignment.CENTER);
                } else if (range != null) {
                    messagesGroup.showText("rangeCaption", "   Показано: ");
                    messagesGroup.showBoxedText("range", range, 80, Style.HorizontalAlignment.CENTER);
                } else {
                    // A grid without a range drops the position left by the record view.
                    messagesGroup.remove("rangeCaption", "range");
                }
                // The selection count is written only in MULTI mode.
                if (Style.SelectionMode.MULTI == grid.getSelectionModel().getSelectionMode()) {
                    messagesGroup.showText("selectedCaption", "Выбрано: ");
                    messagesGroup.showBoxedText("selected", Integer.toString(selectedMulti), 40);
                }
            } else {
                // An empty grid keeps only the total, which reads "0".
                messagesGroup.remove("rangeCaption", "range", "selectedCaption", "selected");
            }

        } else {
            // With no grid bound, every message is removed.
            messagesGroup.removeAll();
        }
    }

    /**
     * Disabling only makes refresh return early. The handlers stay bound and keep scheduling the
     * task, and the texts already shown remain.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
