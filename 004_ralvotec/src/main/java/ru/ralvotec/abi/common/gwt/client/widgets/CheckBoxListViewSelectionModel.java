/*
 * Changes how a list view selection model reacts to the mouse. Mouse-down does nothing, and a left
 * click toggles the clicked row's selection. Clicks on elements with the CheckBoxListView-checkbox
 * class still count as row clicks and are not ignored as input.
 */
package ru.ralvotec.abi.common.gwt.client.widgets;

import com.google.gwt.dom.client.Element;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.MouseDownEvent;
import com.sencha.gxt.core.client.Style;
import com.sencha.gxt.core.client.dom.XElement;
import com.sencha.gxt.widget.core.client.ListViewSelectionModel;
import com.sencha.gxt.widget.core.client.event.XEvent;

import java.util.Collections;

public class CheckBoxListViewSelectionModel <M> extends ListViewSelectionModel<M> {
    
    protected boolean isCheckBox(Element element) {
        return element!=null ? element.hasClassName("CheckBoxListView-checkbox") : false;
    }
    
    @Override
    protected boolean isInput(Element target) {
        // The checkbox is an input control, but it is excluded here so that clicking it also
        // selects the row.
        if (isCheckBox(target)) return false;
        else return super.isInput(target); 
    }

    /**
     * Left empty so that selection follows only the click handler below.
     */
    protected void onMouseDown(MouseDownEvent mde) {}
    
    @Override
    protected void onMouseClick(ClickEvent ce) {
        XEvent e = ce.getNativeEvent().cast();
        XElement target = e.getEventTargetEl();

        if (e.isRightClick()) {
            super.onMouseClick(ce);
            return;
        }        

        if (isLocked() || isInput(target)) {
            return;
        }

        int index = listView.findElementIndex(target);
        if (index == -1) {
            return;
        }

        M sel = listStore.get(index);

        // For example, in MULTI mode a click on a selected row without Ctrl clears all selection,
        // while a click with Ctrl deselects only that row.
        boolean keepExisting =
            selectionMode == Style.SelectionMode.SIMPLE || 
            (selectionMode == Style.SelectionMode.MULTI && e.getCtrlKey());

        if (!isSelected(sel)) {
            doSelect(Collections.singletonList(sel), keepExisting, false);
        } else {
            if (keepExisting) {
                doDeselect(Collections.singletonList(sel), false);
            } else {
                deselectAll();
            }
        }        
    }
    
}
