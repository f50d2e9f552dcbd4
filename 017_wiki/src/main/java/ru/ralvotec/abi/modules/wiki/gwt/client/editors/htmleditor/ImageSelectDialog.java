/*
 * Dialog that lets the user pick an existing wiki file from a list loaded over REST, or upload a
 * new file and name it, and then fires a selection event carrying the file name. A completed
 * upload fills in the name field, and a file picked from the list takes priority over an upload.
 * An uploaded file is first registered on the server with the entered name and title; the dialog
 * closes and fires only after that call succeeds.
 */
package ru.ralvotec.abi.modules.wiki.gwt.client.editors.htmleditor;

import com.google.common.base.Strings;
import com.google.gwt.event.logical.shared.HasSelectionHandlers;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.sencha.gxt.widget.core.client.Dialog;
import com.sencha.gxt.widget.core.client.form.ComboBox;
import com.sencha.gxt.widget.core.client.form.IsField;
import com.sencha.gxt.widget.core.client.form.TextField;

import ru.ralvotec.abi.common.gwt.client.ui.UI;
import ru.ralvotec.abi.common.gwt.client.widgets.form.AbiUploadForm;
import ru.ralvotec.abi.common.gwt.client.widgets.form.FormWidget;
import ru.ralvotec.abi.common.gwt.client.widgets.form.events.UploadCompleteEvent;
import ru.ralvotec.abi.modules.wiki.rest.WikiRest;
import ru.ralvotec.common.io.deferred.shared.DeferredFileInfo;

class ImageSelectDialog extends Dialog implements
        HasSelectionHandlers<String>,
        UploadCompleteEvent.UploadCompleteEventHandler {
    private TextField fileName;
    private ComboBox<String> fileComboBox ;
    private AbiUploadForm panel;
    private DeferredFileInfo uploadedFile;
    private TextField title;
    private FormWidget form;

    ImageSelectDialog() {
        setHeadingText("Выбор картинки");
        add(form = UI.form()
                .field("Выберите файл", fileComboBox = UI.comboBox(String.class).rest(WikiRest.$::getFileNames).build())
                .widget("Или загрузите свой", panel = new AbiUploadForm())
                .field("Имя файла", fileName = new TextField())
                .field("Заголовок", title = new TextField())
                .button("Выбрать", this::select)
                .button("Закрыть", this::hide)
                .build());
        // Called with no buttons, so the dialog shows none of its own and the form's Select and
        // Close buttons are used instead.
        setPredefinedButtons();
        setWidth(500);

        panel.addUploadCompleteEventHandler(this);
    }

    @Override
    public HandlerRegistration addSelectionHandler(SelectionHandler<String> handler) {
        return addHandler(handler, SelectionEvent.getType());
    }

    @Override
    public void onUploadCompleteEvent(UploadCompleteEvent event) {
        // Only the first uploaded file is used; the name field is only prefilled and may still be
        // edited, and the edited name is the one registered and fired.
        uploadedFile = event.getFiles().get(0);
        fileName.setValue(uploadedFile.getName());
    }

    @Override
    public void show() {
        // Clears every form field and the previous upload on each open so earlier choices don't
        // carry over.
        form.getFields().forEach(IsField::clear);
        uploadedFile = null;
        super.show();
    }

    private void select() {
        // With neither a listed file nor an upload, Select does nothing and the dialog stays open.
        if(!Strings.isNullOrEmpty(fileComboBox.getValue()))
        {
            hide();
            SelectionEvent.fire(this, fileComboBox.getValue());
        } else if(uploadedFile!=null) {
            WikiRest.$.addFile(uploadedFile.getId(), fileName.getValue(), title.getValue()).successEmpty(() -> {
                hide();
                // Fires the name as typed, which is the same name sent to addFile.
                SelectionEvent.fire(this, fileName.getValue());
            });
        }
    }
}
