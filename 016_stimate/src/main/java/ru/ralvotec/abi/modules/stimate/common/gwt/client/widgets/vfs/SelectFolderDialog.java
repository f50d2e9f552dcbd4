/*
 * Lets the user pick a folder for a cell value. setContexValue builds a UserFilesView, passing it
 * the cell's current text, and ties the tree's selection to the OK button. getSelection turns the
 * selected node's full path into a RecordValue that keeps the previous id, and onHide removes the
 * selection handler. setContexValue must run before getSelection, since fileTree is created there.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.vfs;

import com.google.gwt.cell.client.Cell;
import com.google.gwt.event.shared.HandlerRegistration;

import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.CustomStimateFieldDialog;
import ru.ralvotec.common.shared.util.Lists;

public class SelectFolderDialog extends CustomStimateFieldDialog {

    private UserFilesView fileTree;
    private HandlerRegistration selectionHandlerRegistration;
    private RecordValue lastValue;

    
    public SelectFolderDialog() {
	    super();
	    setHeadingText("Выберите папку");
        setWidth(500);
        setHeight(500);
        setEnabledOkButton(false);
	}
    
    @Override
    protected RecordValue getSelection() {
        // Requires a selected tree item; OK is enabled only while the selection is non-empty,
        // which the handler registered in setContexValue ensures.
        return new RecordValue(lastValue != null ? lastValue.getId() : null, fileTree.getTree().getSelectionModel().getSelectedItem().getFullPath());
    }
    
    @Override
    protected void onHide() {
        super.onHide();
        if (selectionHandlerRegistration != null) {
            selectionHandlerRegistration.removeHandler();
        }
    }
    
    @Override
    public void setContexValue(Cell.Context cellContext, RecordValue cellValue) {
        lastValue = cellValue;
        fileTree = new UserFilesView(false, cellValue != null ? cellValue.getText() : null);
        selectionHandlerRegistration = fileTree.getTree().getSelectionModel().addSelectionChangedHandler(e -> setEnabledOkButton(!Lists.isNullOrEmpty(e.getSelection())));
        setWidget(fileTree);
    }
}
