/*
 * Shows the change log as a filter panel on the west and a buffered grid in the centre, and
 * fetches records in two stages. Applying the filter clears the tree store and starts the tree
 * loader. Its loadData requests empty records that match the panel's current search criteria. The
 * grid is given a model loader that counts a record as unloaded while its entityId is null. The
 * loader fetches full records by id and merges their fields into the instances already in the
 * store. Status messages for the grid go to the status bar group of the given site item.
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.client.views.log;

import com.google.gwt.core.client.Callback;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.sencha.gxt.core.client.Style;
import com.sencha.gxt.core.client.util.Margins;
import com.sencha.gxt.data.shared.TreeStore;
import com.sencha.gxt.data.shared.loader.TreeLoader;
import com.sencha.gxt.widget.core.client.container.BorderLayoutContainer;
import com.sencha.gxt.widget.core.client.tips.QuickTip;

import java.util.ArrayList;
import java.util.List;

import ru.ralvotec.abi.common.gwt.client.widgets.container.AbiBorderLayoutContainer;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.BufferedAbiCellSelectionModel;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.BufferedAbiGrid;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.GridHighliterPlugin;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.ModelLoader;
import ru.ralvotec.abi.modules.defaults.gwt.client.services.StatusBarService;
import ru.ralvotec.abi.modules.defaults.gwt.client.widgets.grid.GridStatusBarBinding;
import ru.ralvotec.abi.modules.stimate.config.gwt.client.rpc.StimateChangesLogRpc;
import ru.ralvotec.abi.modules.stimate.config.gwt.client.views.log.filter.StimateChangesLogFilterPanel;
import ru.ralvotec.abi.modules.stimate.config.gwt.shared.model.StimateChangesLog;
import ru.ralvotec.abi.workspace.gwt.client.ServicesRegistry;

public class StimateChangesLogView extends AbiBorderLayoutContainer {

    /**
     * One static column model, shared by every view instance.
     */
    private static final StimateChangesLogColumnModel stimateChangesLogColumnModel = new StimateChangesLogColumnModel();
    /**
     * Lets the buffered grid fill in placeholder rows: a record counts as loaded once it has an
     * entityId, and records still missing it are fetched by id and merged into the existing
     * instance.
     */
    private class StimateChangesLogModelLoader implements ModelLoader<StimateChangesLog> {

        @Override
        public String getModelId(StimateChangesLog model) {
            // Identifies a record by its id, the same field the TreeStore key comes from.
            return String.valueOf(model.getId());
        }

        public void loadModels(List<StimateChangesLog> models,
                               AsyncCallback<List<StimateChangesLog>> callback) {
            // Collects the ids in the order the models arrive; for example, placeholders with ids
            // 5, 9 and 12 become one request for [5, 9, 12].
            List<Integer> ids = new ArrayList<Integer>(models.size());
            for (StimateChangesLog model : models) {
                ids.add(model.getId());
            }
            // The cast holds because ids was built as an ArrayList; the callback receives the full
            // records, which are then merged.
            StimateChangesLogRpc.Async.getRecordsByIds((ArrayList<Integer>) ids, callback);
        }

        @Override
        public boolean isModelLoaded(StimateChangesLog model) {
            // Records from getEmptyRecords are recognised by their null entityId.
            return model.getEntityId() != null;
        }

        /**
         * Copies the fetched fields onto the instance already in the store and leaves its id
         * alone, so the store key and the row's identity stay the same.
         */
        @Override
        public StimateChangesLog merge(StimateChangesLog to, StimateChangesLog from) {
            to.setActionType(from.getActionType());
            to.setConfigName(from.getConfigName());
            to.setEntityId(from.getEntityId());
            to.setEntityName(from.getEntityName());
            to.setEventDate(from.getEventDate());
            to.setIpAddress(from.getIpAddress());
            to.setNewState(from.getNewState());
            to.setOldState(from.getOldState());
            to.setUserName(from.getUserName());
            return to;
        }
    }

    private BufferedAbiGrid<StimateChangesLog> grid;
    /**
     * Created in a field initializer, before the constructor assigns grid; the handler reads grid
     * only when applyFilter runs, so it relies on construction having finished by then.
     */
    private StimateChangesLogFilterPanel changesLogFilterPanel =
            new StimateChangesLogFilterPanel(new StimateChangesLogFilterPanel.FilterHandler() {

        @Override
        public void applyFilter() {
            // Clearing first drops the rows of the previous filter; load() then fetches
            // placeholders for the new criteria.
            StimateChangesLogView.this.grid.getTreeStore().clear();
            StimateChangesLogView.this.grid.getTreeLoader().load();
        }
    });
    private GridStatusBarBinding gridStatusBarBinding;

    public StimateChangesLogView(String siteItemId) {
        super();
        this.grid = createGrid();
        final StatusBarService.MessagesGroup messagesGroup =
                ServicesRegistry.get(StatusBarService.class).getSiteItemGroup(siteItemId);
        // Connects the grid to the site item's status bar messages group.
        this.gridStatusBarBinding = new GridStatusBarBinding(messagesGroup, grid);

        // The filter panel starts 310 pixels wide, can be dragged between 100 and 500, and can
        // collapse to a mini bar; the 5-pixel right margin separates it from the grid.
        final BorderLayoutContainer.BorderLayoutData filterPanelLayoutData = new BorderLayoutContainer.BorderLayoutData(310);
        filterPanelLayoutData.setCollapsible(true);
        filterPanelLayoutData.setMaxSize(500);
        filterPanelLayoutData.setMinSize(100);
        filterPanelLayoutData.setSplit(true);
        filterPanelLayoutData.setMargins(new Margins(0, 5, 0, 0));
        filterPanelLayoutData.setCollapseMini(true);

        setWestWidget(changesLogFilterPanel, filterPanelLayoutData);
        setCenterWidget(grid);
    }

    private BufferedAbiGrid<StimateChangesLog> createGrid() {
        final TreeStore<StimateChangesLog> store = new TreeStore<StimateChangesLog>(StimateChangesLogProperties.INSTANCE.id());
        final BufferedAbiCellSelectionModel<StimateChangesLog> selectionModel = new BufferedAbiCellSelectionModel<StimateChangesLog>();
        selectionModel.setSelectionMode(Style.SelectionMode.SINGLE);

        // No proxy is given because loadData is overridden to call the RPC directly; the search
        // criteria are read from the filter panel on each load, so every load uses the current
        // filter values.
        final TreeLoader<StimateChangesLog> treeLoader = new TreeLoader<StimateChangesLog>(null) {
            @Override
            protected void loadData(final StimateChangesLog model, final Callback<List<StimateChangesLog>, Throwable> callback) {
                StimateChangesLogRpc.Async.getEmptyRecords(changesLogFilterPanel.getSearchCriteria(),
                        new AsyncCallback<List<StimateChangesLog>>() {
                    // An RPC failure is passed on to the loader callback so the request still
                    // completes.
                    @Override
                    public void onFailure(Throwable caught) {
                        callback.onFailure(caught);
                    }

                    @Override
                    public void onSuccess(List<StimateChangesLog> result) {
                        // The results replace the children of the parent being loaded in the store
                        // before the loader is told the load succeeded.
                        store.replaceChildren(model, result);
                        callback.onSuccess(result);
                    }
                });
            }
        };
        // The grid joins the store and the shared column model, then gets both loaders and a
        // single-selection model.
        final BufferedAbiGrid<StimateChangesLog> grid = new BufferedAbiGrid<StimateChangesLog>(store, stimateChangesLogColumnModel);
        grid.setModelLoader(new StimateChangesLogModelLoader());
        grid.setTreeLoader(treeLoader);
        grid.setSelectionModel(selectionModel);
        grid.setBorders(true);

        // shows the qtip attributes rendered by the state cells
        new QuickTip(grid).setQuickShowInterval(10000);
        new GridHighliterPlugin(grid);
        return grid;
    }
}
