/*
 * Renders one permission as a state box followed by its escaped description. Clicks anywhere in
 * the row become a state change, which is reported through the caller's value updater.
 */
package ru.ralvotec.abi.modules.security.gwt.client.views;

import com.google.gwt.cell.client.AbstractCell;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.cell.client.ValueUpdater;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.sencha.gxt.core.client.dom.XElement;

import java.util.List;

import ru.ralvotec.abi.common.gwt.client.data.StateBoxState;
import ru.ralvotec.abi.common.gwt.client.widgets.StateBoxCell;

class PermissionEditorCell extends AbstractCell<SecuredObjectPermission> {

    private StateBoxCell stateBoxCell;

    /**
     * StateBoxCell reports only the new state, so this updater writes it onto the permission from
     * the latest browser event and passes that permission to the caller's updater.
     */
    private ValueUpdater<StateBoxState> stateValueUpdater=new ValueUpdater<StateBoxState>() {
        @Override
        public void update(StateBoxState value) {
            lastValue.setState(value);
            lastValueUpdater.update(lastValue);
        }
    };

    /**
     * Set on every browser event before StateBoxCell is invoked, so stateValueUpdater always has a
     * permission and an updater to use.
     */
    private SecuredObjectPermission lastValue;
    private ValueUpdater<SecuredObjectPermission> lastValueUpdater;

    private final StateBoxCell.StateBoxAppearance stateBoxAppearance = GWT.create(StateBoxCell.StateBoxAppearance.class);


    PermissionEditorCell(List<StateBoxState> states) {
        // Only click events are delivered to this cell.
        super("click");
        stateBoxCell = new StateBoxCell(states);
    }

    @Override
    public void render(Cell.Context context, SecuredObjectPermission value, SafeHtmlBuilder sb) {
        sb.appendHtmlConstant("<span>");
        stateBoxCell.render(context, value.getState(), sb);
        sb.appendHtmlConstant("<span>");
        sb.appendEscaped(value.getDescription());
        sb.appendHtmlConstant("</span>");
        sb.appendHtmlConstant("</span>");
    }

    /**
     * A click outside the box fires a synthetic click on the box. That click comes back here with
     * the box as its target and is then handled by StateBoxCell.
     */
    @Override
    public void onBrowserEvent(Cell.Context context, Element parent, SecuredObjectPermission value, NativeEvent event, ValueUpdater<SecuredObjectPermission> valueUpdater) {
        lastValue = value;
        lastValueUpdater = valueUpdater;
        // clicks outside the state box are redirected to it
        if (!((XElement)event.getEventTarget().cast()).hasClassName(stateBoxAppearance.styles().stateBox()))
            ((XElement)parent.cast()).child("."+stateBoxAppearance.styles().stateBox()).click();
        else
            stateBoxCell.onBrowserEvent(context, parent, value.getState(), event, stateValueUpdater);
    }

}
