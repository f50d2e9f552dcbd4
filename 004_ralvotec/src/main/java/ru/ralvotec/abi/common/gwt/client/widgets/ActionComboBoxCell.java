/*
 * Combo box cell with a second trigger beside the drop-down trigger that acts as an action button.
 * A click on the twin trigger, or Ctrl+Enter in the field, collapses an open list, returns focus
 * to the input and fires a SelectEvent. Mouse down, over and out on the twin trigger update its
 * pressed and hover look through the appearance. The mouse handling of the twin trigger is skipped
 * while the cell is read-only. render gathers the field state, the hide flag and the two tooltips
 * into AbiComboBoxAppearanceOptions and passes them to the appearance.
 */
package ru.ralvotec.abi.common.gwt.client.widgets;

import com.google.gwt.cell.client.Cell;
import com.google.gwt.cell.client.ValueUpdater;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.text.shared.SafeHtmlRenderer;
import com.sencha.gxt.cell.core.client.form.FieldCell;
import com.sencha.gxt.cell.core.client.form.TwinTriggerFieldCell;
import com.sencha.gxt.core.client.dom.XElement;
import com.sencha.gxt.data.shared.LabelProvider;
import com.sencha.gxt.data.shared.ListStore;
import com.sencha.gxt.widget.core.client.ListView;
import com.sencha.gxt.widget.core.client.event.SelectEvent;

public class ActionComboBoxCell<T> extends AbiComboBoxCell<T> implements SelectEvent.HasSelectHandlers {

    /**
     * Field appearance options extended with the twin trigger's hide flag and the tooltip texts
     * for both triggers; setupAppearanceOptions fills them from the cell on every render.
     */
    public static class AbiComboBoxAppearanceOptions extends FieldCell.FieldAppearanceOptions {

        private boolean hideTwinTrigger;
        /**
         * Null until set; render copies the cell's tooltip values over these on every pass.
         */
        private String triggerToolTipValue = null;
        private String twinTriggerToolTipValue = null;

        public AbiComboBoxAppearanceOptions() {
            super();
        }

        public AbiComboBoxAppearanceOptions(int width, int height, boolean readonly, String emptyText) {
            super(width, height, readonly, emptyText);

        }

        public AbiComboBoxAppearanceOptions(int width, int height, boolean readonly) {
            super(width, height, readonly);
        }

        /**
         * @return the hideTwinTrigger
         */
        public boolean isHideTwinTrigger() {
            return hideTwinTrigger;
        }

        /**
         * @param hideTwinTrigger
         *            the hideTwinTrigger to set
         */
        public void setHideTwinTrigger(boolean hideTwinTrigger) {
            this.hideTwinTrigger = hideTwinTrigger;
        }

        /**
         * @return the triggerToolTipValue
         */
        public String getTriggerToolTipValue() {
            return triggerToolTipValue;
        }

        /**
         * @param triggerToolTipValue
         *            the triggerToolTipValue to set
         */
        public void setTriggerToolTipValue(String triggerToolTipValue) {
            this.triggerToolTipValue = triggerToolTipValue;
        }

        /**
         * @return the twinTriggerToolTipValue
         */
        public String getTwinTriggerToolTipValue() {
            return twinTriggerToolTipValue;
        }

        /**
         * @param twinTriggerToolTipValue
         *            the twinTriggerToolTipValue to set
         */
        public void setTwinTriggerToolTipValue(String twinTriggerToolTipValue) {
            this.twinTriggerToolTipValue = twinTriggerToolTipValue;
        }

    }

    /**
     * Marker type that lets GWT.create bind a twin-trigger appearance for this cell; it adds no
     * methods.
     */
    public static interface ActionComboBoxAppearance extends TwinTriggerFieldCell.TwinTriggerFieldAppearance {
    };

    /**
     * Read only at render time; changing it does not redraw the cell by itself.
     */
    private boolean hideTwinTrigger = false;
    private String triggerToolTipValue = null;
    private String twinTriggerToolTipValue = null;

    public ActionComboBoxCell(ListStore<T> store, LabelProvider<? super T> labelProvider) {
        // GWT.create selects the appearance implementation through deferred binding.
        this(store, labelProvider, GWT.<ActionComboBoxAppearance> create(ActionComboBoxAppearance.class));
    }

    public ActionComboBoxCell(ListStore<T> store, LabelProvider<? super T> labelProvider,
            ActionComboBoxAppearance appearance) {
        super(store, labelProvider, appearance);
        // Kept with its twin-trigger type for getAppearance and the mouse handlers.
        this.appearance = appearance;
    }

    public ActionComboBoxCell(ListStore<T> store, LabelProvider<? super T> labelProvider, ListView<T, ?> view,
            ActionComboBoxAppearance appearance) {
        super(store, labelProvider, view, appearance);
        this.appearance = appearance;
    }

    public ActionComboBoxCell(ListStore<T> store, LabelProvider<? super T> labelProvider, ListView<T, ?> view) {
        this(store, labelProvider, view, GWT.<ActionComboBoxAppearance> create(ActionComboBoxAppearance.class));
    }

    public ActionComboBoxCell(ListStore<T> store, LabelProvider<? super T> labelProvider, SafeHtmlRenderer<T> renderer,
            ActionComboBoxAppearance appearance) {
        super(store, labelProvider, renderer, appearance);
        this.appearance = appearance;
    }

    public ActionComboBoxCell(ListStore<T> store, LabelProvider<? super T> labelProvider, SafeHtmlRenderer<T> renderer) {
        this(store, labelProvider, renderer, GWT.<ActionComboBoxAppearance> create(ActionComboBoxAppearance.class));
    }

    /**
     * Final and declared after the constructors; each constructor either assigns it after calling
     * super or delegates to one that does.
     */
    private final ActionComboBoxAppearance appearance;

    @Override
    protected void onClick(Cell.Context context, XElement parent, NativeEvent event, T value, ValueUpdater<T> updater) {
        // The superclass handles the click first; a click on the twin trigger is then handled here
        // as well, unless the cell is read-only.
        super.onClick(context, parent, event, value, updater);
        Element target = (Element) event.getEventTarget().cast();

        if (!isReadOnly()) {
            if (getAppearance().twinTriggerIsOrHasChild(parent, target)) {
                onTwinTriggerClick(context, parent, event, value, updater);
            }
        }
    }

    @Override
    protected void onMouseDown(XElement parent, NativeEvent event) {
        super.onMouseDown(parent, event);

        XElement target = (XElement) event.getEventTarget().cast();

        if (!isReadOnly()) {
            if (appearance.twinTriggerIsOrHasChild(parent, target)) {
                // Switches the twin trigger to its pressed look.
                appearance.onTwinTriggerClick(parent, true);
                // Preventing the default mousedown action keeps the browser from moving focus or
                // starting a text selection from the trigger element.
                event.preventDefault();
            }
        }
    }

    @Override
    protected void onMouseOut(XElement parent, NativeEvent event) {
        super.onMouseOut(parent, event);

        XElement target = (XElement) event.getEventTarget().cast();

        if (!isReadOnly()) {
            if (appearance.twinTriggerIsOrHasChild(parent, target)) {
                // Clears the hover look when the pointer leaves the twin trigger.
                appearance.onTwinTriggerOver(parent, false);
            }
        }
    }

    @Override
    protected void onMouseOver(XElement parent, NativeEvent event) {
        super.onMouseOver(parent, event);

        XElement target = (XElement) event.getEventTarget().cast();

        if (!isReadOnly()) {

            if (appearance.twinTriggerIsOrHasChild(parent, target)) {
                // Sets the hover look while the pointer is over the twin trigger.
                appearance.onTwinTriggerOver(parent, true);
            }
        }
    }

    protected void onTwinTriggerClick(Cell.Context context, XElement parent, NativeEvent event, T value,
            ValueUpdater<T> updater) {
        // An open drop-down list is collapsed before the action fires.
        if (isExpanded()) {
            collapse(context, parent);
        }

        // Focus goes back to the input element, so typing can continue after the action.
        appearance.getInputElement(parent).focus();

        // Fired with the cell context to the handlers added through addSelectHandler.
        fireEvent(context, new SelectEvent());
    }

    protected AbiComboBoxAppearanceOptions createAppearanceOptions() {
        // Seeded with the current width, height and read-only state; setupAppearanceOptions sets
        // these again along with the rest.
        return new AbiComboBoxAppearanceOptions(width, height, isReadOnly());
    }

    /**
     * Copies the field state and the twin-trigger settings into the options on every render, so
     * values given to the setters show on the next render.
     */
    protected void setupAppearanceOptions(AbiComboBoxAppearanceOptions options, T currentValue) {
        options.setWidth(width);
        options.setHeight(height);
        options.setReadonly(isReadOnly());
        options.setName(name);
        options.setEmptyText(getEmptyText());
        options.setHideTrigger(isHideTrigger());
        options.setEditable(isEditable());
        options.setDisabled(isDisabled());
        options.setHideTwinTrigger(isHideTwinTrigger());
        options.setTriggerToolTipValue(triggerToolTipValue);
        options.setTwinTriggerToolTipValue(twinTriggerToolTipValue);
    }

    @Override
    public HandlerRegistration addSelectHandler(SelectEvent.SelectHandler handler) {
        return addHandler(handler, SelectEvent.getType());
    }

    @Override
    public TwinTriggerFieldCell.TwinTriggerFieldAppearance getAppearance() {
        return appearance;
    }

    @Override
    public void onBrowserEvent(Cell.Context context, Element parent, T value, NativeEvent event,
            ValueUpdater<T> valueUpdater) {

        // Ctrl+Enter on keydown is handled before the superclass sees it: it runs the twin-trigger
        // action, stops the default action and propagation, and returns, so the combo box's own
        // key handling and outer handlers never get this event.
        if ("keydown".equals(event.getType())) {
            if (event.getCtrlKey()) {
                if (event.getKeyCode() == KeyCodes.KEY_ENTER) {
                    // parent is cast to XElement, the element type the trigger handler takes.
                    onTwinTriggerClick(context, (XElement) parent.cast(), event, value, valueUpdater);

                    event.preventDefault();
                    event.stopPropagation();
                    return;
                }
            }
        }

        // Every other event, including a plain Enter, goes to the superclass as usual.
        super.onBrowserEvent(context, parent, value, event, valueUpdater);
    }

    @Override
    public void render(Cell.Context context, T value, SafeHtmlBuilder sb) {
        // A null value renders as an empty string.
        String v = "";

        if (value != null) {
            v = getPropertyEditor().render(value);
        }

        // When checkViewData returns view data, its current text is shown in place of the value's
        // rendering.
        FieldCell.FieldViewData viewData = checkViewData(context, v);
        String s = viewData != null ? viewData.getCurrentValue() : v;
        AbiComboBoxAppearanceOptions options = createAppearanceOptions();
        setupAppearanceOptions(options, value);
        // A null text is replaced with an empty string before the appearance renders the field.
        getAppearance().render(sb, s == null ? "" : s, options);
    }

    /**
     * Hide twin trigger
     */
    public boolean isHideTwinTrigger() {
        // Read on the next render; ActionComboBox.setHideTwinTrigger redraws afterwards so the
        // change shows.
        return hideTwinTrigger;
    }

    /**
     * Hide twin trigger
     * @param hideTwinTrigger
     */
    public void setHideTwinTrigger(boolean hideTwinTrigger) {
        this.hideTwinTrigger = hideTwinTrigger;
    }

    /**
     * @return the triggerToolTipValue
     */
    public String getTriggerToolTipValue() {
        return triggerToolTipValue;
    }

    /**
     * @param triggerToolTipValue
     *            the triggerToolTipValue to set
     */
    public void setTriggerToolTipValue(String triggerToolTipValue) {
        // Stored only; the new tooltip appears when the cell renders again.
        this.triggerToolTipValue = triggerToolTipValue;
    }

    /**
     * @return the twinTriggerToolTipValue
     */
    public String getTwinTriggerToolTipValue() {
        return twinTriggerToolTipValue;
    }

    /**
     * @param twinTriggerToolTipValue
     *            the twinTriggerToolTipValue to set
     */
    public void setTwinTriggerToolTipValue(String twinTriggerToolTipValue) {
        // Stored only; the new tooltip appears when the cell renders again.
        this.twinTriggerToolTipValue = twinTriggerToolTipValue;
    }

}
