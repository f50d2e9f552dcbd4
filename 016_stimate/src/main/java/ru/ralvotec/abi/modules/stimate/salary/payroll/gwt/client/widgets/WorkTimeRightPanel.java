/*
 * Shows a record's bit-mask and flag fields as check boxes plus a drop-down list of three-state
 * items, and reports each user edit as a list of field-name/value pairs through a ValueChangeEvent
 * on the panel. loadData parses the record into the int and boolean fields, then setValues pushes
 * them into the widgets while events are suppressed. A check box change updates maskBitField or a
 * named flag and fires a single pair. Clicking state boxes in the drop-down edits includeBitField
 * and excludeBitField, and collapsing the drop-down fires both once if anything changed. The panel
 * stays disabled until a non-null record arrives, and then only if editable.
 */
package ru.ralvotec.abi.modules.stimate.salary.payroll.gwt.client.widgets;

import com.google.gwt.cell.client.AbstractCell;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.cell.client.ValueUpdater;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.MouseDownEvent;
import com.google.gwt.event.logical.shared.HasValueChangeHandlers;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Label;
import com.sencha.gxt.core.client.IdentityValueProvider;
import com.sencha.gxt.core.client.ValueProvider;
import com.sencha.gxt.core.client.dom.XElement;
import com.sencha.gxt.core.client.util.Margins;
import com.sencha.gxt.core.client.util.Util;
import com.sencha.gxt.data.shared.LabelProvider;
import com.sencha.gxt.data.shared.ListStore;
import com.sencha.gxt.widget.core.client.ListView;
import com.sencha.gxt.widget.core.client.ListViewSelectionModel;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.form.CheckBox;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.ralvotec.abi.common.gwt.client.widgets.StateBoxCell;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.StimateFieldMetadata;
import ru.ralvotec.abi.gateway.refbook.model.EditorMetadata;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordSetPageInfo;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.DetailView;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.fields.StimateField;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.fields.StimateFieldCell;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.widgets.RecordValuesRpcProxy;
import ru.ralvotec.abi.modules.stimate.salary.personaldata.gwt.client.rpc.SalaryRpc;
import ru.ralvotec.abi.modules.stimate.salary.personaldata.gwt.client.views.WidgetWrapUtil;

public class WorkTimeRightPanel extends VerticalLayoutContainer implements HasValueChangeHandlers<List<WorkTimeRightPanel.FullRecordValue>>, DetailView {
    /**
     * A check box bound either to one bit of maskBitField (fieldName null) or to a named boolean
     * field (bitPosition 0); the shared handler tells the two kinds apart by whether fieldName is
     * null.
     */
    private static class ExtCheckBox extends CheckBox {
        private final int bitPosition;
        private final String fieldName;

        ExtCheckBox(String label, int bitPosition, ValueChangeHandler<Boolean> handler) {
            super();
            setBoxLabel(label);
            setValue(false);
            this.bitPosition = bitPosition;
            this.fieldName = null;
            addValueChangeHandler(handler);
        }

        ExtCheckBox(String label, String fieldName, ValueChangeHandler<Boolean> handler) {
            super();
            setBoxLabel(label);
            setValue(false);
            this.bitPosition = 0;
            this.fieldName = fieldName;
            addValueChangeHandler(handler);
        }

        /**
         * Turns the position into a single-bit mask, e.g. position 2 gives 4 and position 30 gives
         * 1073741824; for named-field boxes the mask is 1 but is never read.
         */
        public int getBitMask() {
            return 1 << bitPosition;
        }

        public String getFieldName() {
            return fieldName;
        }
    }


    /**
     * Drop-down list whose rows each start with a state box; clicking the box edits the outer
     * include/exclude bit fields directly instead of selecting the row.
     */
    private class StateBoxListView extends ListView<RecordValue, RecordValue> {
        private final StateBoxCell.StateBoxAppearance.StateBoxStyle stateBoxStyle = stateBoxAppearance.styles();
        /**
         * Set by any state-box click and read and reset by the cell's collapse, so the bit fields
         * are fired at most once per open drop-down; setValues also clears it after loading.
         */
        private boolean changed = false;
        private LabelProvider<RecordValue> labelProvider = new LabelProvider<RecordValue>() {
            @Override
            public String getLabel(RecordValue item) {
                return item.getText();
            }
        };

        /**
         * Renders the state box before the escaped label, adding the blue-left-arrow class for an
         * included item and the red-right-arrow class for an excluded one.
         */
        private class SateBoxListViewCell extends AbstractCell<RecordValue> {
            private SateBoxListViewCell() {
                super();
            }

            @Override
            public void render(Context context, RecordValue value, SafeHtmlBuilder sb) {
                // The style names come from the appearance's CSS resource, so they are
                // concatenated into the HTML constant while only the label text is escaped.
                String stateBoxStyles = stateBoxStyle.stateBox();
                if (value != null) {
                    if (isInclude(value)) {
                        stateBoxStyles += " " + stateBoxStyle.leftArrowBlue();
                    } else if (isExlude(value)) {
                        stateBoxStyles += " " + stateBoxStyle.rightArrowRed();
                    }
                }
                sb.appendHtmlConstant("<div class='" + stateBoxStyles + "' ></div>");
                sb.appendEscaped(labelProvider.getLabel(value));
            }
        }

        /**
         * The selection model is overridden so that mouse-down and click on the state box element
         * never change the selection; only clicks elsewhere in the row reach the default handling.
         */
        StateBoxListView(ListStore<RecordValue> store) {
            super(store, new IdentityValueProvider<RecordValue>());

            setCell(new SateBoxListViewCell());
            setSelectionModel(new ListViewSelectionModel<RecordValue>() {
                @Override
                protected void onMouseDown(MouseDownEvent mde) {
                    XElement target = (XElement) mde.getNativeEvent().getEventTarget().cast();
                    if (!target.hasClassName(stateBoxStyle.stateBox()))
                        super.onMouseDown(mde);
                }

                @Override
                protected void onMouseClick(ClickEvent ce) {
                    XElement target = (XElement) ce.getNativeEvent().getEventTarget().cast();
                    if (!target.hasClassName(stateBoxStyle.stateBox()))
                        super.onMouseClick(ce);
                }
            });
            // Passes false explicitly; the override below also forces false for any later call, so
            // hover selection can never be switched on.
            setSelectOnOver(false);
        }

        @Override
        protected void onAdd(List<RecordValue> models, int index) {
            super.onAdd(models, index);
        }

        /**
         * Clicks on a state box are consumed here and turned into a state change; any other target
         * falls through to the normal list behaviour.
         */
        @Override
        protected void onMouseDown(Event e) {
            XElement target = (XElement) e.getEventTarget().cast();
            if (target.hasClassName(stateBoxStyle.stateBox())) {
                // Stopping the event keeps the click from also reaching the selection handling or
                // the drop-down's own click logic.
                e.preventDefault();
                e.stopPropagation();
                // The state box div sits inside the row element, so its parent is what indexOf
                // matches to find the store index.
                int index = indexOf(target.getParentElement());
                RecordValue item = store.get(index);
                int bitMask = getBitMask(item);
                // cycles the state: none -> include -> exclude -> none
                if (isInclude(item)) {
                    // Example with item id "4" and both fields 0: the first click sets include to
                    // 4, the second clears include and sets exclude to 4, and the third clears
                    // exclude back to 0.
                    includeBitField = includeBitField & ~bitMask;
                    excludeBitField = excludeBitField | bitMask;
                } else if (isExlude(item)) {
                    excludeBitField = excludeBitField & ~bitMask;
                } else {
                    includeBitField = includeBitField | bitMask;
                }
                // Re-rendering just this row runs the cell's render again, so the arrow class
                // follows the new bit state.
                refreshNode(index);
                changed = true;
            } else {
                super.onMouseDown(e);
            }
        }

        @Override
        public void setSelectOnOver(boolean selectOnHover) {
            super.setSelectOnOver(false);
        }

        /**
         * Both state tests treat the item id itself as the bit mask, not as a bit position.
         */
        private boolean isExlude(RecordValue recordValue) {
            return (excludeBitField & getBitMask(recordValue)) > 0;
        }

        private boolean isInclude(RecordValue recordValue) {
            return (includeBitField & getBitMask(recordValue)) > 0;
        }

        /**
         * An id that does not parse yields 0, so such an item never shows a state and clicks on
         * its box leave both bit fields unchanged.
         */
        private int getBitMask(RecordValue value) {
            return Util.parseInt(value.getId(), 0);
        }

        public boolean isChanged() {
            return changed;
        }

        public void setChanged(boolean changed) {
            this.changed = changed;
        }
    }

    /**
     * Drop-down cell for the distractions field: it loads its items from a fixed RPC, swaps in the
     * state-box list view, and turns collapse and the twin trigger into events on the outer panel
     * instead of setting a cell value.
     */
    private class StimateFieldCellWithListSupportStateBox extends StimateFieldCell<StimateFieldMetadata> {

        StimateFieldCellWithListSupportStateBox(StimateFieldMetadata metadata) {
            super(metadata);
            // The page info and query are ignored; every load requests the same full list from the
            // service.
            setValuesRpcProxy(new RecordValuesRpcProxy() {
                @Override
                protected void doLoad(RecordSetPageInfo pageInfo, String query, AsyncCallback<RecordValue[]> callback) {
                    SalaryRpc.Async.getRecordValuesPayrollDistractions(new RpcRequest("tables", "GetAbsenceList"), callback);
                }
            });
        }

        /**
         * Left empty so clicking a row does not pick a value or close the list; state changes come
         * only from the state boxes.
         */
        @Override
        protected void onViewClick(XElement parent, NativeEvent event, boolean focus, boolean takeSelected) {
        }

        /**
         * The twin trigger clears the distraction filter by sending empty values for both include
         * and exclude fields; the local bit fields are cleared as well.
         */
        @Override
        protected void onTwinTriggerClick(Context context, XElement parent, NativeEvent event, RecordValue value, ValueUpdater<RecordValue> updater) {
            includeBitField = 0;
            excludeBitField = 0;
            // The list view exists only after the drop-down has been initialised once, so before
            // the first expansion there is nothing to redraw.
            if (stateBoxListView != null) {
                stateBoxListView.refresh();
            }
            List<FullRecordValue> list = new ArrayList<FullRecordValue>();
            list.add(new FullRecordValue(WorkTimeRightPanel.includeLeavesFieldName, new RecordValue(null, "")));
            list.add(new FullRecordValue(WorkTimeRightPanel.excludeLeavesFieldName, new RecordValue(null, "")));
            ValueChangeEvent.fire(WorkTimeRightPanel.this, list);
        }

        /**
         * The state-box view is created once over this cell's store and reused on every later
         * initView call, so its changed flag and rows persist between expansions.
         */
        @Override
        protected void initView(ListView<RecordValue, ?> listView) {
            if (stateBoxListView == null) {
                stateBoxListView = new StateBoxListView(store);
            }
            super.initView(stateBoxListView);
        }

        @Override
        protected Record getModel(Context context) {
            return null;
        }

        @Override
        public void collapse(Context context, XElement parent) {
            if (isExpanded()) {
                // Only an expanded drop-down with state-box edits fires, and the flag is reset
                // before firing so a second collapse does not repeat the event.
                if (stateBoxListView.isChanged()) {
                    stateBoxListView.setChanged(false);

                    List<FullRecordValue> list = new ArrayList<FullRecordValue>();
                    // The masks go in the value text with a null id; for example include 4 and
                    // exclude 8 fire "4" for IncludeLeaves and "8" for ExcludeLeaves.
                    list.add(new FullRecordValue(WorkTimeRightPanel.includeLeavesFieldName, new RecordValue(null, String.valueOf(includeBitField))));
                    list.add(new FullRecordValue(WorkTimeRightPanel.excludeLeavesFieldName, new RecordValue(null, String.valueOf(excludeBitField))));
                    ValueChangeEvent.fire(WorkTimeRightPanel.this, list);
                }
            }
            // The superclass collapse runs in every case, after any event has been fired.
            super.collapse(context, parent);
        }
    };

    /**
     * Shared by every ExtCheckBox; it converts one check box change into one FullRecordValue and
     * fires it as a single-element list.
     */
    private final ValueChangeHandler<Boolean> handler = new ValueChangeHandler<Boolean>() {
        @Override
        public void onValueChange(ValueChangeEvent<Boolean> event) {
            // setValues raises this flag while it loads values into the widgets, so programmatic
            // changes are not reported as user edits.
            if (supressEvent) return;
            ExtCheckBox extCheckBox = (ExtCheckBox) event.getSource();
            FullRecordValue fullRecordValue = null;
            String fieldName = extCheckBox.getFieldName();
            boolean value = event.getValue();
            // A null field name marks a bit-mask box, e.g. checking the box at position 2 with
            // maskBitField 0 sets it to 4 and fires Mask with both id and text "4".
            if (fieldName == null) {
                int bitMask = ((ExtCheckBox) event.getSource()).getBitMask();
                if (value) {
                    maskBitField = maskBitField | bitMask;
                } else {
                    maskBitField = maskBitField & ~bitMask;
                }
                fullRecordValue = new FullRecordValue(WorkTimeRightPanel.maskFieldName,
                        new RecordValue(String.valueOf(maskBitField), String.valueOf(maskBitField)));
            } else {
                // Named flags are sent as text "1" or "0" with a null id.
                fullRecordValue = new FullRecordValue(fieldName, new RecordValue(null, value ? "1" : "0"));
            }
            ValueChangeEvent.fire(WorkTimeRightPanel.this, Collections.singletonList(fullRecordValue));
        }
    };

    /**
     * Pairs a target field name with the value to write; it is the element type of the lists fired
     * by this panel.
     */
    public static class FullRecordValue {
        private String filedName;
        private RecordValue value;

        public FullRecordValue(String filedName, RecordValue value) {
            super();
            this.filedName = filedName;
            this.value = value;
        }

        public String getFieldName() {
            return filedName;
        }

        public RecordValue getValue() {
            return value;
        }
    }

    /**
     * Field names used both to read the master record in loadData and to label the values fired on
     * change.
     */
    public static final String maskFieldName = "Mask";
    public static final String multiUsingFieldname = "MultiUsing";
    public static final String showInListFieldname = "ShowInList";

    public static final String includeLeavesFieldName = "IncludeLeaves";
    public static final String excludeLeavesFieldName = "ExcludeLeaves";

    /**
     * Bit positions within the Mask field: 0 to 2 are used for hour types, 16 to 22 for weekdays,
     * 24 to 27 for day types, 28 and 29 for the work-mode boxes and 30 for the normal-time box.
     */
    private static final int summary = 3;
    private static final int observeNormalTime = 30;
    private static final int notWork = 29;
    private static final int work = 28;
    private static final int small = 27;
    private static final int weekend = 26;
    private static final int holidays = 25;
    private static final int usual = 24;
    private static final int monday = 16;
    private static final int tuesday = 17;
    private static final int wednesday = 18;
    private static final int thursday = 19;
    private static final int friday = 20;
    private static final int saturday = 21;
    private static final int sunday = 22;
    private static final int night = 2;
    private static final int evening = 1;
    private static final int daytime = 0;

    /**
     * Only the bit check boxes change this after loading; every change fires the whole updated
     * mask.
     */
    private int maskBitField = 0;
    private boolean multiUsing;
    private boolean showInList;

    /**
     * Changed by state-box clicks and the twin trigger, and read through the list view's isInclude
     * and isExlude tests.
     */
    private int includeBitField;
    private int excludeBitField;
    private RecordValue distractionsRecordValue;

    private boolean supressEvent = false;

    /**
     * Filled by createExtCheckBox in construction order; setValues walks it to push loaded state
     * into each box.
     */
    private final List<ExtCheckBox> checkBoxes = new ArrayList<ExtCheckBox>();

    private StimateField distractionsField;
    private StateBoxListView stateBoxListView;
    private boolean editable = true;
    /**
     * Created before the constructor body runs, so the list view's stateBoxStyle field can read it
     * when the list view is built later.
     */
    private final StateBoxCell.StateBoxAppearance stateBoxAppearance = GWT.create(StateBoxCell.StateBoxAppearance.class);
    ;

    /**
     * Each createExtCheckBox call registers its box in checkBoxes and wires the shared handler
     * while the layout is built.
     */
    public WorkTimeRightPanel() {
        add(WidgetWrapUtil.wrapFieldSet("Режимы работы", WidgetWrapUtil.wrapHorizontalPanel(
                createExtCheckBox("Рабочие", work),
                createExtCheckBox("Нерабочие", notWork)
        )), new VerticalLayoutData(1, 0, new Margins(0, 5, 0, 5)));

        add(WidgetWrapUtil.wrapFieldSet("Типы дней", WidgetWrapUtil.wrapVerticalPanel(
                WidgetWrapUtil.wrapHorizontalPanel(createExtCheckBox("Обычные", usual), createExtCheckBox("Праздники", holidays)),
                WidgetWrapUtil.wrapHorizontalPanel(createExtCheckBox("Выходные", weekend), createExtCheckBox("Короткие", small))
        )), new VerticalLayoutData(1, 0, new Margins(0, 5, 0, 5)));

        add(WidgetWrapUtil.wrapFieldSet("Дни недели", WidgetWrapUtil.wrapVerticalPanel(
                WidgetWrapUtil.wrapHorizontalPanel(createExtCheckBox("пн.", monday),
                        createExtCheckBox("ср.", wednesday), createExtCheckBox("пт.", friday),
                        createExtCheckBox("вс.", sunday)),
                WidgetWrapUtil.wrapHorizontalPanel(createExtCheckBox("вт.", tuesday),
                        createExtCheckBox("чт.", thursday),
                        createExtCheckBox("сб.", saturday))
        )), new VerticalLayoutData(1, 0, new Margins(0, 5, 0, 5)));

        add(WidgetWrapUtil.wrapFieldSet("Типы часов", WidgetWrapUtil.wrapVerticalPanel(
                WidgetWrapUtil.wrapHorizontalPanel(createExtCheckBox("Дневные", daytime), createExtCheckBox("Ночные", night)),
                WidgetWrapUtil.wrapHorizontalPanel(createExtCheckBox("Вечерние", evening))
        )), new VerticalLayoutData(1, 0, new Margins(0, 5, 0, 5)));
        add(new Label("Отвлечения"), new VerticalLayoutContainer.VerticalLayoutData(1, 16, new Margins(0, 5, 0, 10)));
        distractionsField = createDistractionsField();
        add(distractionsField, new VerticalLayoutContainer.VerticalLayoutData(1, 20, new Margins(0, 5, 0, 10)));
        add(new HTML("<hr/>"), new VerticalLayoutContainer.VerticalLayoutData(1, 16, new Margins(0, 5, 0, 10)));
        // Although it is a standalone row, this box is a bit-mask box using position 30, not a
        // named field.
        add(createExtCheckBox("Учитывать время по норме", observeNormalTime), new VerticalLayoutContainer.VerticalLayoutData(1, 16, new Margins(0, 5, 0, 10)));
        add(createExtCheckBox("Множественная отработка", multiUsingFieldname), new VerticalLayoutContainer.VerticalLayoutData(1, 16, new Margins(0, 5, 0, 10)));
        add(createExtCheckBox("Показывать в общем списке", showInListFieldname), new VerticalLayoutContainer.VerticalLayoutData(1, 16, new Margins(0, 5, 0, 10)));

        // Disabled until loadData receives a record.
        setEnabled(false);
    }

    /**
     * The metadata built here gets an editor with an edit style set, and the cell built from it
     * drives both the item loading and the events.
     */
    private StimateField createDistractionsField() {
        StimateFieldMetadata metadata = new StimateFieldMetadata();
        metadata.setEditor(new EditorMetadata());
        metadata.getEditor().setEditStyle(81);
        return new StimateField(new StimateFieldCellWithListSupportStateBox(metadata), metadata);
    }

    /**
     * Order matters: the suppression flag must be raised before any widget is set and lowered only
     * after the distractions field is set.
     */
    private void setValues() {
        supressEvent = true;
        for (ExtCheckBox cb : checkBoxes) {
            if (cb.getFieldName() == null) {
                // Bit boxes are checked when their bit is set in the mask; the two named boxes
                // take the loaded booleans.
                cb.setValue((maskBitField & cb.getBitMask()) > 0, false, true);
            } else if (cb.getFieldName().equals(multiUsingFieldname)) {
                cb.setValue(multiUsing, false, true);
            } else if (cb.getFieldName().equals(showInListFieldname)) {
                cb.setValue(showInList, false, true);
            }
        }
        // Redraws the state boxes from the freshly loaded bit fields and clears the changed flag
        // so loading alone never fires on collapse.
        stateBoxListView.refresh();
        stateBoxListView.setChanged(false);

        distractionsField.setValue(distractionsRecordValue, false, true);
        supressEvent = false;
    }

    /**
     * Casting null to String selects the three-argument overload, which builds a bit-mask box.
     */
    private ExtCheckBox createExtCheckBox(String label, int bitPosition) {
        return createExtCheckBox(label, (String) null, bitPosition);
    }

    private ExtCheckBox createExtCheckBox(String label, String fieldname) {
        return createExtCheckBox(label, fieldname, 0);
    }

    /**
     * Every box goes through here, so every box is listed in checkBoxes and shares the handler.
     */
    private ExtCheckBox createExtCheckBox(String label, String fieldname, int bitPosition) {
        ExtCheckBox checkBox;
        if (fieldname == null) {
            checkBox = new ExtCheckBox(label, bitPosition, handler);
        } else {
            checkBox = new ExtCheckBox(label, fieldname, handler);
        }
        checkBoxes.add(checkBox);
        return checkBox;
    }

    /**
     * Registers for the List<FullRecordValue> event type that both the check box handler and the
     * distractions cell fire on this panel.
     */
    @Override
    public HandlerRegistration addValueChangeHandler(ValueChangeHandler<List<FullRecordValue>> handler) {
        return addHandler(handler, ValueChangeEvent.<List<FullRecordValue>>getType());
    }

    /**
     * The stored flag also decides whether loadData re-enables the panel for the next record.
     */
    @Override
    public void setEditable(boolean editable) {
        this.editable = editable;
        setEnabled(editable);
    }

    @Override
    public boolean isEditable() {
        return editable;
    }

    /**
     * Each field is read from the record's value id, and an unparsable id becomes 0, so a flag is
     * true only when its id parses to exactly 1.
     */
    @Override
    public void loadData(Record masterRecord) {
        if (masterRecord != null) {
            setEnabled(editable);
            maskBitField = Util.parseInt(masterRecord.get(maskFieldName).getId(), 0);
            multiUsing = Util.parseInt(masterRecord.get(multiUsingFieldname).getId(), 0) == 1;
            showInList = Util.parseInt(masterRecord.get(showInListFieldname).getId(), 0) == 1;
            includeBitField = Util.parseInt(masterRecord.get(includeLeavesFieldName).getId(), 0);
            excludeBitField = Util.parseInt(masterRecord.get(excludeLeavesFieldName).getId(), 0);
            // The distractions field is given the record's IncludeLeaves value as its displayed
            // value.
            distractionsRecordValue = masterRecord.get(includeLeavesFieldName);
            setValues();
        } else {
            setEnabled(false);
        }
    }

    /**
     * Only disables the panel; the loaded values and bit fields stay as they were until the next
     * loadData.
     */
    @Override
    public void clearData() {
        setEnabled(false);
    }


}
