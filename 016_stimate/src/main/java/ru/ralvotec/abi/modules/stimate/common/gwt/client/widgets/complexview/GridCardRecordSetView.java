/*
 * Shows one record set either as a grid or as a card panel inside the card container inherited
 * from MultiRecordSetView, and switches between them with a hot key or with showAsCard and
 * showAsGrid. Both views are built over one RecordSetViewSupport wrapped around one TreeStore, so
 * they share the loaded records and pending changes. Only the view for the starting mode is built
 * in the constructor. The other is created the first time it is shown, through the overridable
 * createCard and createGrid factories.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.complexview;

import com.sencha.gxt.data.shared.TreeStore;

import ru.ralvotec.abi.common.gwt.client.widgets.SimpleKeyNav;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.ModelLoader;
import ru.ralvotec.abi.gateway.core.model.BaseTableMetadata;
import ru.ralvotec.abi.gateway.refbook.model.GridMetadata;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.shared.RecordUtils;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.RecordSetRpc;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.ColumnConfigsFactory;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.RecordSetViewSupport;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.RecordSetGrid;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.widgets.CardPanel;
import ru.ralvotec.abi.modules.stimate.salary.payroll.gwt.client.rpc.RecordModelLoader;

/**
 * RecordSetView that switch between table and card
 */
public class GridCardRecordSetView extends MultiRecordSetView {

    /**
     * Keys under which the two views are registered in the parent's view map; currentMode is
     * assigned these same constants, which the hot key action compares by reference.
     */
    public static final String CARD_MODE = "card";
    public static final String GRID_MODE = "grid";

    private final ColumnConfigsFactory columnConfigsFactory;
    private RecordSetViewSupport recordSetViewSupport;
    private final ModelLoader<Record> modelLoader;

    private final TreeStore<Record> treeStore;
    private GridMetadata gridMetadata;

    /**
     * grid and card stay null until their view is created; after applyColumnMetadataChanges
     * removes a view, the field still points to the old widget until showAsGrid or showAsCard
     * builds a new one.
     */
    private RecordSetGrid grid;
    private CardPanel card;

    public GridCardRecordSetView(BaseTableMetadata<?> tableMetadata, ColumnConfigsFactory columnConfigsFactory,
                                 RecordSetRpc rpc, ModelLoader<Record> modelLoader, boolean showAsCard) {

        String[] recordFields = RecordUtils.getRecordFields(tableMetadata);

        this.modelLoader = modelLoader;
        this.columnConfigsFactory = columnConfigsFactory;
        gridMetadata = tableMetadata.getGrid();

        // Set before any view is added, so addRecordSetView hands this checker to the first view
        // along with the other stored settings.
        setEditCellChecker(RecordSetGrid.DEFAULT_EDIT_CELL_CHECKER);

        treeStore = RecordSetViewSupport.createTreeStore(recordFields);
        recordSetViewSupport = new RecordSetViewSupport(treeStore, rpc, gridMetadata, recordFields);

        // Gives a RecordModelLoader the same support object, and so the same store, that the views
        // are built on.
        if (modelLoader != null && modelLoader instanceof RecordModelLoader) {
            ((RecordModelLoader) modelLoader).setRecordSetViewSupport(recordSetViewSupport);
        }
        
        // currentMode is set directly rather than through showAs, so no record is carried over;
        // the card view is loaded here with reloadAll, while grid mode does no reload at this
        // point.
        if (showAsCard) {
            addRecordSetView(CARD_MODE, card = createCard(recordSetViewSupport, this.modelLoader, gridMetadata, this.columnConfigsFactory));
            currentMode = CARD_MODE;

            getView(CARD_MODE).reloadAll();
        } else {
            addRecordSetView(GRID_MODE, grid = createGrid(recordSetViewSupport, this.modelLoader, gridMetadata, this.columnConfigsFactory));
            currentMode = GRID_MODE;
        }

        // Add keyNav link to change mode of showing data (key code 81 is Q)
        addHotKey(new SimpleKeyNav.HotKey(true, false, false, 81), new SimpleKeyNav.HotKeyAction() {
            @Override
            public void doAction() {
                if (currentMode == GRID_MODE)
                    showAsCard();
                else
                    showAsGrid();
            }
        });

    }

    public RecordSetGrid getRecordSetGrid() {
        return grid;
    }

    public CardPanel getCardPanel() {
        return card;
    }

    public RecordSetViewSupport getRecordSetViewSupport() {
        return recordSetViewSupport;
    }

    /**
     * True when the shared store holds any modified record, or when the current view's active
     * record is marked new; e.g. no store changes but a just-created active record still gives
     * true.
     */
    public boolean hasModifiedRecord() {
        return recordSetViewSupport.getTreeStore().getModifiedRecords().size() > 0 ||
                (getActiveRecord() != null && getActiveRecord().isNewRecord());
    }

    /**
     * Switches to card mode, creating the card view if needed
     */
    public void showAsCard() {
        // Builds the card on the first switch, or again after applyColumnMetadataChanges removed
        // it; showAs then selects the previously active record in it.
        if (!hasView(CARD_MODE)) {
            // if card not contains now - create it
            addRecordSetView(CARD_MODE, card = createCard(recordSetViewSupport, modelLoader, gridMetadata, columnConfigsFactory));
        }
        showAs(CARD_MODE);
    }

    public void showAsGrid() {
        if (!hasView(GRID_MODE)) {
            // if grid not contains now - create it
            addRecordSetView(GRID_MODE, grid = createGrid(recordSetViewSupport, modelLoader, gridMetadata, columnConfigsFactory));
        }
        showAs(GRID_MODE);
        // force refresh of the grid view
        grid.asAbiGrid().getView().refresh(false);
    }

    /**
     * Factory hooks for subclasses; they also run from the constructor, before any subclass field
     * initializers.
     */
    protected CardPanel createCard(RecordSetViewSupport recordSetViewSupport, ModelLoader<Record> modelLoader,
                                   GridMetadata gridMetadata, ColumnConfigsFactory columnConfigsFactory) {
        return new CardPanel(recordSetViewSupport, modelLoader, gridMetadata, columnConfigsFactory);
    }

    protected RecordSetGrid createGrid(RecordSetViewSupport recordSetViewSupport, ModelLoader<Record> modelLoader,
                                       GridMetadata gridMetadata, ColumnConfigsFactory columnConfigsFactory) {
        return new RecordSetGrid(recordSetViewSupport, modelLoader, gridMetadata, columnConfigsFactory, true, true, false);
    }

    public boolean isGridShow(){
        return GRID_MODE.equals(getCurrentMode());
    }
}
