/*
 * Support request form that collects personal details, a theme and a description, plus a list of
 * attached files. Files are added through UploadFileDialog as a deferred id and file name, and
 * removed after confirmation. Send copies all field texts and attachments into
 * SupportRequestParams and sends them over RPC. The workspace then shows an info or error message
 * based on the response. The field and grid members are assigned inside the builder chain in the
 * constructor, so they exist before the first button handler can run.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.views;

import com.google.common.base.Strings;
import com.sencha.gxt.data.shared.ListStore;
import com.sencha.gxt.widget.core.client.event.DialogHideEvent;
import com.sencha.gxt.widget.core.client.form.TextArea;
import com.sencha.gxt.widget.core.client.form.TextField;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.common.gwt.client.ui.UI;
import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.common.gwt.client.widgets.dialog.UploadFileDialog;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.CompositeGrid;
import ru.ralvotec.abi.gateway.support.model.SupportRequestAttachment;
import ru.ralvotec.abi.gateway.support.model.SupportRequestParams;
import ru.ralvotec.abi.gateway.support.model.SupportRequestResponse;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.SupportRpc;
import ru.ralvotec.abi.workspace.gwt.client.Application;

public class SupportRequestView extends CompositeLayout {
    
    private TextField surnameField;
    private TextField nameField;
    private TextField patronymicField;
    private TextField emailField;
    private TextField phoneField;
    private TextField jobTitleField;
    private TextField themeField;
    private TextArea descriptionField;
    
    /**
     * Grid listing attached files, keyed by file id; its store is the list that sendRequest sends.
     */
    private CompositeGrid<SupportRequestAttachment> attachmentGrid;
    
    private ListStore<SupportRequestAttachment> attachmentStore;
    
    public SupportRequestView() {
        // Layout: a top bar holding the Send button, then the form in the centre and a 300-wide
        // "Files" panel on the right with add and delete buttons above the attachment grid.
        initWidget(UI.containers()
            .vertical()
            .add(
                UI.form()
                .button("Отправить", this::sendRequest)
                .build(), 1, 40)
            .add(
                UI.containers()
                .dock()
                .center(
                    UI.form()
                    .labelWidth(100)
                    .field("Фамилия*", surnameField = new TextField())
                    .field("Имя*", nameField = new TextField())
                    .field("Отчество*", patronymicField = new TextField())
                    .field("Эл. адрес*", emailField = new TextField())
                    .field("Телефон*", phoneField = new TextField())
                    .field("Должность", jobTitleField = new TextField())
                    .field("Тема*", themeField = new TextField())
                    .field("Описание*", descriptionField = new TextArea())
                    .build())
                .right(
                    "Файлы", 
                    UI.containers()
                    .vertical()
                    .add(
                        UI.toolbar()
                        .button("Добавить", this::uploadFile)
                        .button("Удалить", this::deleteFile)
                        .build())
                    .add(
                        attachmentGrid = 
                        UI.grid(SupportRequestAttachment.class)
                        .key(SupportRequestAttachment::getFileId)
                        .column("", SupportRequestAttachment::getFileName)
                        .noheaders()
                        .build(), 1, 1)
                    .build(), 300)
                .build(), 1, 1)
            .build()
            .asWidget());
        
        // The grid's own store is kept, so adding or removing here updates the visible list
        // directly.
        attachmentStore = attachmentGrid.getStore();
        
        descriptionField.setHeight(200);
    }
    
    private void sendRequest() {
        SupportRequestParams params = new SupportRequestParams();
        // With no attachments the params receive null rather than an empty array.
        SupportRequestAttachment[] attachments = null;
        if(attachmentStore.size() > 0)
            attachments = attachmentStore.getAll().toArray(new SupportRequestAttachment[] {});
        params.setAttachments(attachments);
        // Texts are copied as typed; this method does no checks of its own before sending.
        params.setSurname(surnameField.getText());
        params.setName(nameField.getText());
        params.setPatronymic(patronymicField.getText());
        params.setEmail(emailField.getText());
        params.setPhone(phoneField.getText());
        params.setJobTitle(jobTitleField.getText());
        params.setTheme(themeField.getText());
        params.setDescription(descriptionField.getText());
        SupportRpc.Async.sendToSupport(params, new BaseAsyncCallback<SupportRequestResponse>() {
            protected void success(SupportRequestResponse result) {
                // The server's info text appears in both the success and the failure message;
                // isSuccess alone decides which one is shown.
                String message = result.getInfo();
                if(result.isSuccess()) {
                    Application.getWorkspace().info("Заявка в техподдержку","Ваша заявка принята к учету (" + message + ")", null);
                }
                else {
                    Application.getWorkspace().error("Не удалось отправить заявку (" + message + ")");
                }
            }
        });
    }
    
    private void uploadFile() {
        UploadFileDialog dlg = new UploadFileDialog();
        dlg.addDialogHideHandler(new DialogHideEvent.DialogHideHandler() {
            @Override
            public void onDialogHide(DialogHideEvent event) {
                // The dialog that fired the hide event is read back for its result.
                UploadFileDialog source = (UploadFileDialog) event.getSource();
                // A cancelled dialog adds nothing.
                if(source.isCancelled()) {
                    return;
                }
                // An attachment is added only when both the file name and the deferred id are
                // non-empty.
                if(!Strings.isNullOrEmpty(source.getFileName()) && !Strings.isNullOrEmpty((source.getDeferredId()))) {
                    attachmentStore.add(new SupportRequestAttachment(source.getDeferredId(), source.getFileName()));
                }
            }
        });
        dlg.show();
    }
    
    private void deleteFile() {
        // With nothing selected, no confirmation is shown.
        if(attachmentGrid.getSelectionModel().getSelectedItems().isEmpty()) {
            return;
        }

        // Removal runs only after the user confirms, and it removes the items selected at that
        // moment.
        Application.getWorkspace().confirm("Удалить файл", "Удалить выделенный файл(ы)?", () -> {
            for (SupportRequestAttachment item : attachmentGrid.getSelectionModel().getSelectedItems()) {
                attachmentStore.remove(item);
            }
        });
    }
    
}
