/*
 * Drop-down filter for one grid column at a time: it loads the column's values through a
 * ColumnFilterLoader into a tree, where the user picks one value by selection or several by check
 * boxes. Choices are kept per field name in one shared map; applying or removing a filter updates
 * that map and fires ColumnFiltersChangedEvent with it. setLoader must be called first; the
 * widgets are built on the first initAndShow and reused for each later column.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid;

import com.google.common.base.Strings;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.sencha.gxt.core.client.Style;
import com.sencha.gxt.core.client.ValueProvider;
import com.sencha.gxt.data.shared.TreeStore;
import com.sencha.gxt.data.shared.event.StoreSortEvent;
import com.sencha.gxt.widget.core.client.button.TextButton;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.event.SelectEvent;
import com.sencha.gxt.widget.core.client.form.CheckBox;
import com.sencha.gxt.widget.core.client.toolbar.FillToolItem;
import com.sencha.gxt.widget.core.client.toolbar.ToolBar;
import com.sencha.gxt.widget.core.client.tree.Tree;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.AbiColumnHeader;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.ColumnFiltersChangedEvent;
import ru.ralvotec.abi.workspace.gwt.client.abi.widgets.ComponentMenu;

public class ColumnFilterComponent extends CompositeLayout implements ColumnFiltersChangedEvent.HasColumnFiltersChangedEventHandlers {

    private final VerticalLayoutContainer container = new VerticalLayoutContainer();

    private Tree<RecordValue, String> tree;
    private ToolBar toolBar;

    private CheckBox multiSelectCheckBox;
    private TextButton applyButton;
    private TextButton removeButton;
    private TextButton cancelButton;
    private TextButton resetSelectButton;

    /**
     * Saved filter values keyed by field name; an entry exists only after apply and is dropped by
     * remove or resetAllFilters.
     */
    private final Map<String, RecordValue[]> selectedValuesAllColumns = new HashMap<>();
    private List<RecordValue> selectedValues;
    private String fieldName;
    /**
     * True when values are chosen with check boxes, false when a single tree selection is used.
     */
    private boolean isMultiSelect;
    private boolean initialized = false;

    private AbiColumnHeader.AbiHead columnHead;

    private ColumnFilterLoader loader;

    private ComponentMenu<ColumnFilterComponent> colomnFilterWidgetMenu;

    public ColumnFilterComponent() {
        initWidget(container);
        ensureDebugId("columnFilterComponent");
        setWidth(300);
        setHeight(150);
    }

    public void initAndShow(String fieldName, AbiColumnHeader.AbiHead abiHead) {
        // Without a loader the call does nothing and no menu is shown.
        if(loader == null) return;
        if (!initialized) {
            buildView();
            initialized = true;
        }
        this.fieldName = fieldName;
        columnHead = abiHead;
        tree.getStore().clear();
        // Mode follows what was saved: one saved value opens in single mode, two or more in multi
        // mode, and none opens in single mode with apply disabled and remove hidden.
        selectedValues = selectedValuesAllColumns.get(fieldName) != null ? Arrays.asList(selectedValuesAllColumns.get(fieldName)) : Collections.emptyList();
        isMultiSelect = selectedValues.size() > 1;
        removeButton.setVisible(selectedValues.size() > 0);
        applyButton.setEnabled(selectedValues.size() > 0);
        tree.setCheckable(isMultiSelect);
        multiSelectCheckBox.setValue(isMultiSelect);
        resetSelectButton.setVisible(isMultiSelect);
        // Masks while values load; the menu is shown below straight away, before the callback
        // fills the tree.
        mask();
        loader.load(fieldName, new BaseAsyncCallback<RecordValue[]>(this) {
            @Override
            protected void success(RecordValue[] result) {
                tree.getStore().replaceChildren(null, Arrays.asList(result));
                if(isMultiSelect) {
                    tree.setCheckedSelection(selectedValues);
                } else {
                    // findModel looks up by the store key, the item text, so a saved value is
                    // restored only when a loaded value has the same text.
                    if(selectedValues.size() == 1 && tree.getStore().findModel(selectedValues.get(0)) != null) {
                        tree.getSelectionModel().select(selectedValues.get(0), false);
                    }
                    applyButton.setEnabled(!tree.getSelectionModel().getSelection().isEmpty());
                }
            }
        });
        toolBar.clearSizeCache();
        container.forceLayout();
        // Anchors the menu's top-left corner to the header's bottom-left.
        getMenuWidget().show(columnHead.getElement(), new Style.AnchorAlignment(Style.Anchor.TOP_LEFT, Style.Anchor.BOTTOM_LEFT, true));
    }

    /** Убрать все отмеченные фильтры*/
    public void resetAllFilters(boolean supressEvent) {
        // Only the map is cleared; column headers keep their filter-active marks.
        selectedValuesAllColumns.clear();
        if(!supressEvent) {
            fireEvent(new ColumnFiltersChangedEvent(selectedValuesAllColumns));
        }

    }


    private void buildView() {
        // Items are keyed by their text, so two values with equal text share one key; null or
        // empty text is shown as a placeholder label.
        tree = new Tree<>(new TreeStore<>(item -> item.getText()), new ValueProvider<RecordValue, String>() {
            @Override
            public String getPath() {
                return null;
            }

            @Override
            public String getValue(RecordValue recordValue) {
                return Strings.isNullOrEmpty(recordValue.getText()) ? "< пустое значение >" : recordValue.getText();
            }

            @Override
            public void setValue(RecordValue object, String value) {

            }
        });

        multiSelectCheckBox = new CheckBox();
        multiSelectCheckBox.setBoxLabel("Множество");
        // Switching mode redraws the tree with or without check boxes through a sort event on its
        // store, then sets apply from whichever choice the new mode uses.
        multiSelectCheckBox.addValueChangeHandler(e -> {
            isMultiSelect = e.getValue();
            resetSelectButton.setVisible(isMultiSelect);
            tree.setCheckable(isMultiSelect);
            tree.getStore().fireEvent(new StoreSortEvent<>());
            toolBar.clearSizeCache();
            container.forceLayout();
            if (isMultiSelect) {
                applyButton.setEnabled(!tree.getCheckedSelection().isEmpty());
            } else {
                applyButton.setEnabled(!tree.getSelectionModel().getSelection().isEmpty());
            }
        });

        // Each handler updates apply only in its own mode, so a choice left over in the other mode
        // has no effect.
        tree.getSelectionModel().addSelectionChangedHandler(e -> {
            if(!isMultiSelect) applyButton.setEnabled(!e.getSelection().isEmpty());
        });

        tree.addCheckChangedHandler(e -> {
            if(isMultiSelect) applyButton.setEnabled(!e.getItems().isEmpty());
        });

        removeButton = new TextButton("снять фильтр", this::handleButtons);


        applyButton = new TextButton();
        applyButton.setHTML("&#10004;");
        applyButton.addSelectHandler(this::handleButtons);
        applyButton.getElement().getStyle().setColor("green");
        applyButton.setToolTip("Применить");

        cancelButton = new TextButton();
        cancelButton.setHTML("&#10008");
        cancelButton.addSelectHandler(this::handleButtons);
        cancelButton.setToolTip("Закрыть");

        resetSelectButton = new TextButton();
        resetSelectButton.setHTML("&#10008");
        resetSelectButton.addSelectHandler(this::handleButtons);
        resetSelectButton.getElement().getStyle().setColor("red");
        resetSelectButton.setToolTip("Сбросить выбор");


        toolBar = new ToolBar();
        toolBar.add(multiSelectCheckBox);
        toolBar.add(new FillToolItem());
        toolBar.add(resetSelectButton);
        toolBar.add(applyButton);
        toolBar.add(cancelButton);
        toolBar.setBorders(false);
        toolBar.setEnableOverflow(false);

        // The remove button and toolbar take their natural height across the full width, and the
        // tree fills the height left between them.
        container.add(removeButton, new VerticalLayoutContainer.VerticalLayoutData(1, -1));
        container.add(tree, new VerticalLayoutContainer.VerticalLayoutData(1, 1));
        container.add(toolBar, new VerticalLayoutContainer.VerticalLayoutData(1, -1));
    }
    /**
     * Created on first show and reused; the menu holds this component and is capped at 250 pixels
     * high.
     */
    private ComponentMenu<ColumnFilterComponent> getMenuWidget() {
        if(colomnFilterWidgetMenu == null) {
            colomnFilterWidgetMenu = new ComponentMenu<>();
            colomnFilterWidgetMenu.setIgnoreSourceWidget(true);
            colomnFilterWidgetMenu.setComponent(this);
            colomnFilterWidgetMenu.setMaxHeight(250);
            colomnFilterWidgetMenu.setHeight(-1);
        }

        return colomnFilterWidgetMenu;
    }

    /**
     * Multi mode returns the checked values; single mode returns a one-element list of the
     * selected item.
     */
    private List<RecordValue> getSelection() {
        return tree.isCheckable() ? tree.getCheckedSelection() : Collections.singletonList(tree.getSelectionModel().getSelectedItem());
    }

    /**
     * Buttons are told apart by the event source. Apply replaces any saved values for the current
     * field and marks the header active. Remove drops them and clears the mark. Both fire the
     * event with the whole map and hide the menu. Reset only unchecks the tree, keeping the menu
     * open and the saved values untouched.
     */
    private void handleButtons(SelectEvent event) {

        Object source = event.getSource();
        if(source == removeButton) {
            selectedValuesAllColumns.remove(fieldName);
            fireEvent(new ColumnFiltersChangedEvent(selectedValuesAllColumns));
            columnHead.setFilterActive(false);
            colomnFilterWidgetMenu.hide();
        }
        else  if(source == applyButton) {
            selectedValuesAllColumns.put(fieldName, getSelection().toArray(new RecordValue[0]));
            columnHead.setFilterActive(true);
            fireEvent(new ColumnFiltersChangedEvent(selectedValuesAllColumns));
            colomnFilterWidgetMenu.hide();
        }
        else  if(source == cancelButton) {
            colomnFilterWidgetMenu.hide();
        }
        else  if(source == resetSelectButton) {
            tree.setCheckedSelection(Collections.emptyList());
        }
    }



    /**
     * Returns the live map, so changes made by callers change the saved filters.
     */
    public Map<String, RecordValue[]> getSelectedValuesAllColumns() {
        return selectedValuesAllColumns;
    }

    @Override
    public HandlerRegistration addColumFiltersChangedEventHandler(ColumnFiltersChangedEvent.ColumnFiltersChangedEventHandler handler) {
        return addHandler(handler, ColumnFiltersChangedEvent.TYPE);
    }

    public void setLoader(ColumnFilterLoader loader) {
        this.loader = loader;
    }

    /**
     * load hands the values offered for a column to the callback; on success they become the
     * tree's root items.
     */
    public interface ColumnFilterLoader {
         void load(String filterName, AsyncCallback<RecordValue[]> callback);
    }
}
