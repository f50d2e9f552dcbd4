/*
 * Wraps an object-group tree panel as a pickable view for a reference-book selection dialog, with
 * single selection or checkbox-based multiple selection. The constructor builds the panel and its
 * RPC. createSelectableView later reads dialog metadata to set the mode, preselect items and start
 * loading, then returns a wrapper that reports the chosen items. The multiSelect field is shared
 * state: the panel handlers, the optional mode checkbox and the returned wrapper all read it at
 * call time, so changing it switches which panel event is forwarded as a SelectionChangedEvent of
 * records.
 */
package ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.views;

import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.core.client.util.Size;
import com.sencha.gxt.widget.core.client.container.BoxLayoutContainer;
import com.sencha.gxt.widget.core.client.form.CheckBox;
import com.sencha.gxt.widget.core.client.selection.SelectionChangedEvent;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.gateway.common.model.GroupsContext;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;
import ru.ralvotec.abi.gateway.core.model.TreeItem;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.BaseObjectGroupsPanelRpc;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.ObjectGroupsPanel;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.SelectableView;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.views.ValidatingSelectableView;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.widgets.RefBookSelectDialog;
import ru.ralvotec.common.shared.util.Lists;

public class ObjectGroupsSelectableView extends CompositeLayout implements SelectableView.IsSelectableView {

    protected String selected;

    private final ObjectGroupsPanel groupsPanel;
    /**
     * Current selection mode, read at call time by both panel handlers, the checkbox handler and
     * the returned view.
     */
    private boolean multiSelect = false;
    /**
     * Created only when multiple selection is supported and otherwise left null, which is why
     * createSelectableView touches it only in that branch.
     */
    private CheckBox multiSelectCheckBox;
    private boolean supportMultiSelect;

    public ObjectGroupsSelectableView(String sectionId, String module, String objtype) {
        this(sectionId, module, objtype, false);
    }

    public ObjectGroupsSelectableView(String sectionId, String module, String objType, boolean supportMultiSelect) {
        this.supportMultiSelect = supportMultiSelect;
        GroupsContext context = new GroupsContext(sectionId, objType);
        // The tree request gets a "recursion" parameter with a null value only when multiple
        // selection is supported; the override reads the constructor argument, not the field.
        groupsPanel = new ObjectGroupsPanel(context, new BaseObjectGroupsPanelRpc(module, context) {
            @Override
            protected RpcRequest createGetGroupTreeRequest(String groupId) {
                RpcRequest request = super.createGetGroupTreeRequest(groupId);
                if (supportMultiSelect) {
                    request.addParameter("recursion", null);
                }
                return request;
            }
        }, multiSelect);
        groupsPanel.setHeaderVisible(false);
        // Exactly one of these two handlers forwards an event, depending on the mode at the moment
        // it fires: checked items in multiple mode, the tree selection otherwise.
        groupsPanel.addCheckChangedHandler(e -> {
            if (multiSelect) {
                onGroupsSelected(e.getItems());
            }
        });
        groupsPanel.addSelectionChangedHandler(event -> {
            if (!multiSelect) {
                onGroupsSelected(event.getSelection());
            }
        });

        // Multiple mode starts on whenever it is supported; createSelectableView sets it again
        // from the dialog metadata.
        if (this.supportMultiSelect) {
            createMultiSelectCheckBox();
            multiSelect = true;
        }

        initWidget(groupsPanel);
    }

    @Override
    public SelectableView createSelectableView(StimateIntermediateResponseParameter dialogMetadata) {
        if (supportMultiSelect) {
            // A non-empty "Selection" value both turns multiple mode on and lists the
            // comma-separated ids to pre-check, so "12,34" checks items "12" and "34"; null or ""
            // gives single mode.
            String selection = dialogMetadata.asString("Selection");
            multiSelect = !Strings.isNullOrEmpty(selection);

            groupsPanel.setCheckable(multiSelect);
            // Passing false updates the checkbox without firing its value-change handler, which
            // would otherwise set the same state a second time.
            multiSelectCheckBox.setValue(multiSelect, false);
            if (multiSelect) {
                groupsPanel.setCheckedSelection(Arrays.asList(selection.split(",")));
            }
        } else {
            // Without support the mode is forced off, clearing any earlier value.
            groupsPanel.setCheckable(multiSelect = false);
        }

        // With an "ObjRef" the tree is loaded with that id as the second argument to
        // loadObjectGroups; without one, both arguments are null.
        String objRef = dialogMetadata.asString("ObjRef");
        if (objRef != null) {
            select(objRef);
        } else {
            load(null);
        }
        return new ValidatingSelectableView(groupsPanel) {

            @Override
            public Widget asWidget() {
                return ObjectGroupsSelectableView.this.asWidget();
            }

            @Override
            public Widget getFocusWidget() {
                return groupsPanel.getGroupsTreeGrid();
            }

            @Override
            public RefBookSelectDialog.SelectionResult getSelection() {
                // The selected item becomes the primary value, as its id and text; checked items
                // are added only in multiple mode, and that part is null otherwise.
                Function<TreeItem, RecordValue> converter = ti -> new RecordValue(ti.getId(), ti.getText());
                return new RefBookSelectDialog.SelectionResult(
                        converter.apply(groupsPanel.getSelectedItem()),
                        multiSelect ? Lists.map(groupsPanel.getCheckedItems(), converter).toArray(new RecordValue[0]) : null
                );
            }

            @Override
            public Size getSize() {
                return new Size(450, 500);
            }

            @Override
            public boolean isMultiSelect() {
                // Reads the field at call time, so toggling the checkbox after this view is
                // created changes the answer.
                return multiSelect;
            }
        };
    }

    private void createMultiSelectCheckBox() {
        // START packing and the left float keep the checkbox at the left edge, inserted at index 0
        // ahead of the existing buttons.
        groupsPanel.getButtonBar().setPack(BoxLayoutContainer.BoxLayoutPack.START);
        multiSelectCheckBox = new CheckBox();
        multiSelectCheckBox.setValue(multiSelect, false);
        multiSelectCheckBox.setBoxLabel("Множественный выбор");
        groupsPanel.getButtonBar().insert(multiSelectCheckBox, 0, new BoxLayoutContainer.BoxLayoutData());
        multiSelectCheckBox.getElement().getStyle().setFloat(Style.Float.LEFT);
        // Toggling switches both the panel's checkboxes and which panel handler forwards events.
        multiSelectCheckBox.addValueChangeHandler(vce -> {
            multiSelect = vce.getValue();
            groupsPanel.setCheckable(multiSelect);
        });
    }

    private void load(String groupId) {
        groupsPanel.loadObjectGroups(groupId, null);
    }

    /**
     * Only the first group becomes a record, titled with its text and holding its id as both id
     * and value; null or empty input gives an empty list, so a cleared selection still fires an
     * event.
     */
    private List<Record> modelsToRecords(List<TreeItem> groups) {
        if (Lists.isNullOrEmpty(groups)) {
            return Collections.emptyList();
        }
        TreeItem treeItem = groups.get(0);
        Record record = new Record();
        record.setTitle(treeItem.getText());
        RecordValue[] data = new RecordValue[]{
                new RecordValue(treeItem.getId(), treeItem.getId())
        };
        record.setData(data);
        return Arrays.asList(record);
    }

    private void onGroupsSelected(List<TreeItem> groups) {
        // The event is fired on this widget, so listeners attached to the view rather than to the
        // panel receive it.
        SelectionChangedEvent<Record> changeEvent = new SelectionChangedEvent<>(modelsToRecords(groups));
        fireEvent(changeEvent);
    }

    private void select(String id) {
        // A null id does nothing; otherwise the id goes in the second argument and the group id is
        // left null.
        if (id != null) {
            groupsPanel.loadObjectGroups(null, id);
        }
    }
}
