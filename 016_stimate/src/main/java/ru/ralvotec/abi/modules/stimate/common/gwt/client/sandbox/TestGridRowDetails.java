/*
 * Builds tree grids of Record rows whose first column is a row expander; each expanded row gets a
 * tab panel, and its Grid tab holds a new grid one level deeper, so grids nest as far as the user
 * keeps expanding. createGrid fills a TreeStore with generated values, builds the columns and
 * registers the new expander in the shared expanders list. The two toolbar checkboxes push their
 * value to every expander in that list and store it in a field, which createGrid copies into each
 * expander it creates later.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.sandbox;

import com.allen_sauer.gwt.log.client.Log;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.logical.shared.AttachEvent;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.cell.core.client.SimpleSafeHtmlCell;
import com.sencha.gxt.data.shared.ModelKeyProvider;
import com.sencha.gxt.data.shared.TreeStore;
import com.sencha.gxt.widget.core.client.Composite;
import com.sencha.gxt.widget.core.client.Resizable;
import com.sencha.gxt.widget.core.client.TabItemConfig;
import com.sencha.gxt.widget.core.client.TabPanel;
import com.sencha.gxt.widget.core.client.button.TextButton;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.event.SelectEvent;
import com.sencha.gxt.widget.core.client.form.CheckBox;
import com.sencha.gxt.widget.core.client.form.TextArea;
import com.sencha.gxt.widget.core.client.grid.CellSelectionModel;
import com.sencha.gxt.widget.core.client.grid.ColumnConfig;
import com.sencha.gxt.widget.core.client.grid.ColumnModel;
import com.sencha.gxt.widget.core.client.toolbar.ToolBar;

import java.util.ArrayList;
import java.util.List;

import ru.ralvotec.abi.common.gwt.client.widgets.AbiTabPanel;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.AbiGrid;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.RowWidgetExpander;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.data.RecordValueValueProvider;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.RecordValueTextRenderer;

/**
 * Sandbox view for a tree grid with expandable row detail widgets.
 */
public class TestGridRowDetails extends Composite {

    /**
     * Data columns per record; it also sets the length of each RecordValue array, and the grid has
     * one extra column for the expander.
     */
    private static final int COLUMNS_COUNT = 8;
    /**
     * Every expander created by createGrid, nested ones included, so the checkboxes can reach all
     * of them; nothing in this class removes entries.
     */
    private final List<RowWidgetExpander<?>> expanders = new ArrayList<>();
    /**
     * Current checkbox settings, copied into each expander when createGrid builds it.
     */
    private boolean removeOnCollapse = false;
    private boolean applyTreeNodeOffset = true;

    private class TestGridRowDetail<M> extends RowWidgetExpander<M> {

        /**
         * Nesting level of the grid this expander belongs to; the Grid tab builds its grid at deep
         * + 1.
         */
        private final int deep;

        TestGridRowDetail(int deep) {
            this.deep = deep;
        }

        private IsWidget createButtonPage() {
            VerticalLayoutContainer vlc = new VerticalLayoutContainer();

            final TextButton button = new TextButton("Text Button");
            button.addSelectHandler(new SelectEvent.SelectHandler() {
                @Override
                public void onSelect(SelectEvent event) {
                    Log.debug("clicked");
                }
            });
            vlc.add(button, new VerticalLayoutContainer.VerticalLayoutData(1, 1));

            return vlc;
        }

        private IsWidget createTextAreaPage() {
            VerticalLayoutContainer vlc = new VerticalLayoutContainer();

            vlc.add(new TextArea(), new VerticalLayoutContainer.VerticalLayoutData(1, 1));

            return vlc;
        }

        private IsWidget createGridPage() {
            VerticalLayoutContainer vlc = new VerticalLayoutContainer();

            // Each call builds a new grid, which registers one more expander in the shared list.
            vlc.add(createGrid(deep + 1), new VerticalLayoutContainer.VerticalLayoutData(1, 1));

            return vlc;
        }

        private IsWidget createRefBookPage() {
            VerticalLayoutContainer vlc = new VerticalLayoutContainer();

            // Returns an empty container.
            return vlc;
        }

        @Override
        protected Widget createRowWidget(M model, int rowIndex) {
            final VerticalLayoutContainer vlc = new VerticalLayoutContainer();

            final TabPanel tabPanel = new AbiTabPanel(GWT.<AbiTabPanel.AbiTabPanelAppearance>create(AbiTabPanel.AbiInlineTabPanelAppearance.class));

            tabPanel.add(createButtonPage(), new TabItemConfig("Button"));
            tabPanel.add(createTextAreaPage(), new TabItemConfig("TextArea"));
            tabPanel.add(createGridPage(), new TabItemConfig("Grid"));
            tabPanel.add(createRefBookPage(), new TabItemConfig("RefBook"));

            // Starts at 150px; the Resizable below adds only a south handle, so the user can drag
            // the height but not below 100px.
            tabPanel.setHeight(150);

            final Resizable resizable = new Resizable(tabPanel, new Resizable.Dir[]{Resizable.Dir.S});
            resizable.setMinHeight(100);

            // Height -1 takes the tab panel's own height, so a height set by dragging is kept.
            vlc.add(tabPanel, new VerticalLayoutContainer.VerticalLayoutData(1, -1));

            tabPanel.addSelectionHandler(new SelectionHandler<Widget>() {
                @Override
                public void onSelection(SelectionEvent<Widget> event) {
                    // The panel is laid out again each time the selected tab changes.
                    tabPanel.forceLayout();
                }
            });

            vlc.addAttachHandler(new AttachEvent.Handler() {
                @Override
                public void onAttachOrDetach(AttachEvent event) {
                    // Logs each attach and detach of the detail widget, which shows when it is
                    // added to or removed from the page, for example with the remove-on-collapse
                    // setting.
                    Log.debug("isAttached: " + event.isAttached());
                }
            });

            return vlc;
        }


    }

    /**
     * Returns a new tree grid whose generated values encode deep, with its own expander already
     * registered and set from the current flags.
     */
    public AbiGrid<Record> createGrid(final int deep) {
        final TreeStore<Record> store = new TreeStore<Record>(new ModelKeyProvider<Record>() {
            @Override
            public String getKey(Record item) {
                // Store keys come from Record.toString, so the store depends on that string being
                // different for each record.
                return item.toString();
            }
        });

        // 10 top-level records, each with 9 children, 100 records in all.
        for (int i = 0; i < 10; i++) {
            final Record record = new Record();

            {
                final RecordValue[] data = new RecordValue[COLUMNS_COUNT];
                for (int j = 0; j < COLUMNS_COUNT; j++) {
                    data[j] = new RecordValue(null, deep + ".0." + j + "." + i);
                }
                record.setData(data);
            }

            store.add(record);

            // k starts at 1 because 0 in the second position marks a top-level record.
            for (int k = 1; k < 10; k++) {
                final Record child = new Record();

                final RecordValue[] data = new RecordValue[COLUMNS_COUNT];
                for (int j = 0; j < COLUMNS_COUNT; j++) {
                    data[j] = new RecordValue(null, deep + "." + k + "." + j + "." + i);
                }

                child.setData(data);
                store.add(record, child);
            }
        }

        final TestGridRowDetail<Record> expander = new TestGridRowDetail<Record>(deep);
        final List<ColumnConfig<Record, ?>> columns = new ArrayList<>();

        // Added first, so the expander is column 0, which the selection model below depends on.
        columns.add(expander);

        for (int i = 0; i < COLUMNS_COUNT; i++) {
            final ColumnConfig<Record, RecordValue> cc = new ColumnConfig<Record, RecordValue>(new RecordValueValueProvider(Integer.toString(i), Integer.toString(i)));
            cc.setHeader("Column " + i);
            cc.setCell(new SimpleSafeHtmlCell<RecordValue>(new RecordValueTextRenderer()));
            columns.add(cc);
        }

        final ColumnModel<Record> cm = new ColumnModel<Record>(columns);

        // columns.get(1) is the first data column, the one right after the expander.
        final AbiGrid<Record> grid = new AbiGrid<Record>(store, cm, columns.get(1));

        // The plugin is bound once the grid exists, then takes the current flag values, so grids
        // built after a checkbox change follow the new setting.
        expander.initPlugin(grid);
        expander.setApplyTreeNodeOffset(applyTreeNodeOffset);
        expander.setRemoveOnCollapse(removeOnCollapse);
        expanders.add(expander);

        // The expander column (index 0) must not take cell selection
        grid.setSelectionModel(new CellSelectionModel<Record>() {
            @Override
            public void selectCell(int row, int cell) {
                Log.debug("Select cell: row=" + row + ", cell=" + cell);

                // Clicks on column 0 are logged but not selected.
                if (cell == 0) {
                    return;
                }

                super.selectCell(row, cell);
            }
        });

        return grid;
    }

    public TestGridRowDetails() {
        // Toolbar with the two checkboxes on top, the depth-1 grid below it.
        final VerticalLayoutContainer mainLayout = new VerticalLayoutContainer();

        final ToolBar toolBar = new ToolBar();

        {
            final CheckBox removeOnCollapseCheckBox = new CheckBox();
            removeOnCollapseCheckBox.setBoxLabel("Удаление виджета при сворачивании");
            removeOnCollapseCheckBox.setValue(removeOnCollapse);
            removeOnCollapseCheckBox.addValueChangeHandler(new ValueChangeHandler<Boolean>() {
                @Override
                public void onValueChange(ValueChangeEvent<Boolean> event) {
                    // All existing expanders are updated first, then the field, which only grids
                    // created later read.
                    for (RowWidgetExpander<?> expander : expanders) {
                        expander.setRemoveOnCollapse(event.getValue());
                    }

                    removeOnCollapse = event.getValue();
                }
            });
            toolBar.add(removeOnCollapseCheckBox);
        }

        {
            final CheckBox applyTreeNodeOffsetCheckBox = new CheckBox();
            applyTreeNodeOffsetCheckBox.setBoxLabel("Добавлять отступ по иерархии");
            applyTreeNodeOffsetCheckBox.setValue(applyTreeNodeOffset);
            applyTreeNodeOffsetCheckBox.addValueChangeHandler(new ValueChangeHandler<Boolean>() {
                @Override
                public void onValueChange(ValueChangeEvent<Boolean> event) {
                    // Same pattern as the other checkbox: update every registered expander, then
                    // keep the value for later grids.
                    for (RowWidgetExpander<?> expander : expanders) {
                        expander.setApplyTreeNodeOffset(event.getValue());
                    }

                    applyTreeNodeOffset = event.getValue();
                }
            });
            toolBar.add(applyTreeNodeOffsetCheckBox);
        }

        mainLayout.add(toolBar, new VerticalLayoutContainer.VerticalLayoutData(1, -1));

        // The top-level grid is depth 1; nested grids count up from there.
        mainLayout.add(createGrid(1), new VerticalLayoutContainer.VerticalLayoutData(1, 1));

        initWidget(mainLayout);
    }
}
