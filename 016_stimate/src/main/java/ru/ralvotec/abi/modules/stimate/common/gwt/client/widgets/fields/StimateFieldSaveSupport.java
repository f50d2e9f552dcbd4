/*
 * Decides what happens once a subclass's saveValue has produced a result. handleResult takes that
 * result and either accepts a single match, shows a RecordValueListDialog to choose among several
 * matches, shows an InsertNewRecordDialog when insert parameters are present, or builds a
 * RecordValue from the result's object reference and text. A choice made in a dialog goes through
 * onDialogValueSelected. Closing a dialog with any button other than OK falls back to the result's
 * own RecordValue. Every path ends in onValueSaved.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.fields;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.sencha.gxt.widget.core.client.Dialog;
import com.sencha.gxt.widget.core.client.event.DialogHideEvent;
import com.sencha.gxt.widget.core.client.event.ShowEvent;

import ru.ralvotec.abi.gateway.core.model.StimateFieldMetadata;
import ru.ralvotec.abi.gateway.refbook.model.ProbableValue;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.widgets.InsertNewRecordDialog;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.widgets.RecordValueListDialog;

public abstract class StimateFieldSaveSupport<T extends ProbableValue, C extends StimateFieldSaveSupport.SaveContext> {

    /**
     * Example: a selection of one record saves that record directly; three records open the list
     * dialog; an empty selection array is treated like null and moves on to the insert-dialog
     * check.
     */
    public void handleResult(C context, T result) {
        if (result.getSelection() != null && result.getSelection().length > 0) {
            if (result.getSelection().length == 1) {
                onValueSaved(result, result.getSelection()[0]);
            } else {
                RecordValueListDialog dialog = createRecordValueListDialog(context, result, result.getSelection());
                // Registered after the dialog's own onDialogHide hook, so the fallback save runs
                // after that hook.
                dialog.addDialogHideHandler(dialogHideHandler(context, result));
                dialog.show();
            }
        } else if (result.getInsertDialogParams() != null) {
            InsertNewRecordDialog dialog = createNewRecordDialog(context, result, result.getInsertDialogParams());
            dialog.addDialogHideHandler(dialogHideHandler(context, result));
            dialog.show();
        } else {
            onValueSaved(result, createRecordValueFromResult(context, result));
        }
    }

    public abstract void saveValue(C context, AsyncCallback<T> callback);

    protected abstract void onValueSaved(T result, RecordValue recordValue);

    /**
     * Hook for a value chosen in either dialog. By default it saves the chosen value as is.
     */
    protected void onDialogValueSelected(C context, T result, RecordValue recordValue) {
        onValueSaved(result, recordValue);
    }

    protected void onDialogShow(ShowEvent showEvent) {
    }

    protected void onDialogHide(DialogHideEvent event) {
    }

    private RecordValue createRecordValueFromResult(SaveContext context, T result) {
        return new RecordValue(result.getObjRef(), result.getText());
    }

    /**
     * A hide caused by OK saves nothing here, because the dialog's selection handler already
     * reported the choice. Any other hide button saves the result's own value.
     */
    private DialogHideEvent.DialogHideHandler dialogHideHandler(SaveContext context, T result) {
        return event -> {
            if (event.getHideButton() != Dialog.PredefinedButton.OK) {
                onValueSaved(result, createRecordValueFromResult(context, result));
            }
        };
    }

    private RecordValueListDialog createRecordValueListDialog(C context, T result, RecordValue[] variants) {
        RecordValueListDialog recordValueListDialog = new RecordValueListDialog(variants,
                e -> onDialogValueSelected(context, result, e.getSelectedItem()));
        recordValueListDialog.addDialogHideHandler(this::onDialogHide);
        recordValueListDialog.addShowHandler(this::onDialogShow);
        return recordValueListDialog;
    }

    private InsertNewRecordDialog createNewRecordDialog(C context, T result, ProbableValue.InsertDialogParams insertDialogParams) {
        // The insert dialog receives the field metadata from the context along with the server's
        // insert parameters.
        InsertNewRecordDialog insertNewRecordDialog = new InsertNewRecordDialog(insertDialogParams, context.getMetadata());
        insertNewRecordDialog.addSelectionHandler(e -> onDialogValueSelected(context, result, e.getSelectedItem()));
        insertNewRecordDialog.addDialogHideHandler(this::onDialogHide);
        insertNewRecordDialog.addShowHandler(this::onDialogShow);
        return insertNewRecordDialog;
    }

    /**
     * Immutable pair of the entered text and the field metadata, passed to saveValue and to the
     * insert dialog.
     */
    public static class SaveContext {
        private final StimateFieldMetadata metadata;
        private final String text;

        public SaveContext(String text, StimateFieldMetadata metadata) {
            this.text = text;
            this.metadata = metadata;
        }

        public StimateFieldMetadata getMetadata() {
            return metadata;
        }

        public String getText() {
            return text;
        }
    }
}
