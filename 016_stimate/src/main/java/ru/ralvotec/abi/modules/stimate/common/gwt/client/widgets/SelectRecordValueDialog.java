/*
 * Dialog that edits one record value through a pluggable view. The first setContexValue call
 * builds the view through the factory and adds it to the dialog, and every call then passes the
 * cell context and value to it. getSelection reads the value back from the view, or returns null
 * before any value has been set. OK closes the dialog only after the view's asynchronous
 * validation succeeds, and Cancel closes it directly.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets;

import com.google.gwt.cell.client.Cell;
import com.google.gwt.user.client.ui.IsWidget;
import com.sencha.gxt.widget.core.client.Dialog;
import com.sencha.gxt.widget.core.client.button.TextButton;
import com.sencha.gxt.widget.core.client.event.ShowEvent;

import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.CustomStimateFieldDialog;

public class SelectRecordValueDialog extends CustomStimateFieldDialog {

    /**
     * Held so that the view is built on the first setContexValue call, not in the constructor.
     */
    private SelectableRecordValueViewFactory viewFactory;
    private SelectableRecordValueView view;

    public SelectRecordValueDialog(SelectableRecordValueViewFactory viewFactory, String header, int width, int height) {
        this.viewFactory = viewFactory;
        setWidth(width);
        setHeight(height);
        setHeadingText(header);
    }

    public SelectableRecordValueView getView() {
        return view;
    }

    @Override
    public RecordValue getSelection() {
        return view == null ? null : view.getValue();
    }

    @Override
    public void setContexValue(Cell.Context cellContext, RecordValue cellValue) {
        // The view is created and added only once, so later calls reuse it and the dialog keeps a
        // single view widget.
        if (view == null) {
            view = viewFactory.create();
            addShowHandler(new ShowEvent.ShowHandler() {
                @Override
                public void onShow(ShowEvent event) {
                }
            });

            add(view);
        }
        view.setValue(cellContext, cellValue);
    }

    @Override
    protected void onButtonPressed(TextButton textButton) {
        if (textButton == getButton(Dialog.PredefinedButton.OK)) {
            // ждем когда система валидации на стороне RecordView выдаст результат валидации и только в этом случае закрываем диалог.
            view.validate(valid -> {
                if (valid) {
                    SelectRecordValueDialog.super.onButtonPressed(textButton);
                }
            });
        } else if (textButton == getButton(Dialog.PredefinedButton.CANCEL)) {
            super.onButtonPressed(textButton);
        }
    }

    public interface SelectableRecordValueViewFactory {
        SelectableRecordValueView create();
    }

    public interface ValidationCallBack {
        void onValidateResult(boolean valid);
    }

    public interface SelectableRecordValueView extends IsWidget {
        void setValue(Cell.Context context, RecordValue value);
        RecordValue getValue();
        void validate(final ValidationCallBack callBack);
    }

}
