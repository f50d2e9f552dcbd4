/*
 * Combo box over RecordValue whose behaviour lives in a StimateFieldCell; most methods here
 * forward to that cell. At construction it derives an input mask from the field metadata and hands
 * a MaskedInput plugin to the cell. A context set from outside replaces the one the box would
 * create. Redraw failures are logged and turned into a false result instead of propagating.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.fields;

import com.google.common.base.Strings;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.event.shared.HandlerRegistration;

import ru.ralvotec.abi.common.gwt.client.widgets.ActionComboBox;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.SupportsExternalContext;
import ru.ralvotec.abi.common.gwt.client.widgets.plugins.MaskedInput;
import ru.ralvotec.abi.gateway.core.model.StimateFieldMetadata;
import ru.ralvotec.abi.gateway.refbook.model.EditorMetadata;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.shared.StimateFieldMetadataUtils;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.StateValueChangedEvent;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.widgets.RecordValuesRpcProxy;

public class StimateField extends ActionComboBox<RecordValue> implements SupportsExternalContext, StateValueChangedEvent.HasStateValueChangedEventHandlers {
    /**
     * Context supplied from outside, for example by a grid; while it is non-null, createContext
     * returns it.
     */
    private com.google.gwt.cell.client.Cell.Context externalContext;

    public StimateField(StimateFieldCell cell, StimateFieldMetadata metadata) {
        super(cell);
        setSelectOnFocus(true);
        // setupMaskedInput is overridable and runs here during construction, before a subclass's
        // own fields are assigned.
        checkInputMask(metadata);
    }

    public StimateField(StimateFieldMetadata metadata) {
        this(new StimateFieldCell(metadata), metadata);
    }

    @Override
    public HandlerRegistration addStateValueChangedEventHandler(StateValueChangedEvent.StateValueChangedEventHandler handler) {
        return getCell().addStateValueChangedEventHandler(handler);
    }

    @Override
    public StimateFieldCell getCell() {
        return (StimateFieldCell) super.getCell();
    }

    public Cell.Context getExternalContext() {
        return externalContext;
    }

    public RecordValuesRpcProxy getValuesRpcProxy() {
        return getCell().getValuesRpcProxy();
    }

    public boolean hasListSelection() {
        return getCell().hasListSelection();
    }

    public boolean isTextChanged() {
        return getCell().isTextChanged();
    }

    public void setExternalContext(Cell.Context externalContext) {
        this.externalContext = externalContext;
    }

    public void setFinishEditOnSelect(boolean finishEditOnSelect) {
        getCell().setFinishEditOnSelect(finishEditOnSelect);
    }

    @Override
    public void setValue(RecordValue value, boolean fireEvents, boolean redraw) {
        super.setValue(value, fireEvents, redraw);

        // When a state or color box is shown, the widget is redrawn after the value is set, so
        // those boxes are drawn again as well.
        if (getCell().isStateBoxVisible() || getCell().isColorBoxVisible())
            redraw();
    }

    public void setValuesRpcProxy(RecordValuesRpcProxy valuesRpcProxy) {
        getCell().setValuesRpcProxy(valuesRpcProxy);
    }

    protected void checkInputMask(StimateFieldMetadata metadata) {
        // getEditor must not return null here. An edit mask from the metadata wins; without one,
        // time types get a date-and-time mask and date types a date mask, with the time check made
        // first.
        EditorMetadata editor = metadata.getEditor();
        String mask = null;
        if (editor.getEditMask() != null) {
            // Slashes become dots and each 9 becomes ?9; for example 99/99/9999 turns into
            // ?9?9.?9?9.?9?9?9?9.
            mask = editor.getEditMask().replaceAll("/", ".");
            mask = mask.replaceAll("9", "?9");
        } else {
            if (StimateFieldMetadataUtils.isTimeType(metadata)) {
                mask = "##.##.#### ##:##:##";
            } else if (StimateFieldMetadataUtils.isDateType(metadata)) {
                mask = "##.##.####";
            }
        }
        // A null or empty mask, as for a type that is neither time nor date and has no edit mask,
        // leaves the field without a mask plugin.
        if (!Strings.isNullOrEmpty(mask)) {
            MaskedInput maskedInputPlugin = new MaskedInput(mask);
            setupMaskedInput(metadata, maskedInputPlugin);
            getCell().setMaskPlugin(maskedInputPlugin);
        }
    }

    protected void setupMaskedInput(StimateFieldMetadata metadata, MaskedInput maskedInput) {
        maskedInput.initPlugin(this);
        if (StimateFieldMetadataUtils.isDateType(metadata)) {
            // Date fields switch off the plugin's rejection of invalid input.
            maskedInput.setRejectInvalid(false);
        }
    }

    @Override
    protected Cell.Context createContext() {
        if (externalContext != null) {
            return externalContext;
        } else {
            return super.createContext();
        }
    }

    @Override
    protected boolean redraw(boolean reload) {
        // Exceptions from the inherited redraw are logged through GWT.log and reported as false,
        // so a failed redraw does not reach the caller.
        try {
            return super.redraw(reload);
        } catch (Exception ex) {
            GWT.log("Ошибка при скролле грида с отрисованным редактором", ex);
            return false;
        }
    }


}
