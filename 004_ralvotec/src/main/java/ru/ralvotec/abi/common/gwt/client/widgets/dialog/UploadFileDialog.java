/*
 * Modal dialog that wraps an upload form and tracks its outcome for the caller. Its own Select and
 * Cancel buttons replace the standard ones, and both go through onSelect, which records whether
 * Select was used before the dialog hides. The form's events mask the dialog while a file uploads,
 * unmask it when the submit completes and keep the id of the uploaded file for getDeferredId.
 */
package ru.ralvotec.abi.common.gwt.client.widgets.dialog;

import com.google.gwt.core.client.GWT;
import com.google.gwt.i18n.client.Messages;
import com.sencha.gxt.widget.core.client.Dialog;
import com.sencha.gxt.widget.core.client.button.TextButton;
import com.sencha.gxt.widget.core.client.event.SelectEvent;
import com.sencha.gxt.widget.core.client.event.SubmitCompleteEvent;

import ru.ralvotec.abi.common.gwt.client.util.Mask;
import ru.ralvotec.abi.common.gwt.client.widgets.form.AbiUploadForm;
import ru.ralvotec.abi.common.gwt.client.widgets.form.events.BeforeUploadEvent;
import ru.ralvotec.abi.common.gwt.client.widgets.form.events.UploadCompleteEvent;

/**
 * Диалог загрузки файла на сервер
 */
public class UploadFileDialog extends Dialog implements SelectEvent.SelectHandler, UploadCompleteEvent.UploadCompleteEventHandler, BeforeUploadEvent.BeforeUploadEventHandler, SubmitCompleteEvent.SubmitCompleteHandler {

	public interface I18n extends Messages {
		@Messages.DefaultMessage("Выбор файла")
		String header();
		@Messages.DefaultMessage("Выбрать")
        String selectButton();
        @Messages.DefaultMessage("Отмена")
        String cancelButton();
		@Messages.DefaultMessage("Загрузка файла на сервер...")
		String uploading();
    }

    private static final I18n messages = GWT.create(I18n.class);

	/**
	 * Starts true, so any close that does not go through the Select button counts as cancelled.
	 */
	private boolean cancelled = true;
	private TextButton selectButton;
    private String deferredId;
    private AbiUploadForm panel;

    public UploadFileDialog() {
        setHeadingText(messages.header());
        setModal(true);
        setWidth(450);
        setHeight(-1);
        setHideOnButtonClick(true);

        // Drops the predefined buttons before adding the two custom ones that this dialog handles
        // itself.
        getButtonBar().clear();
        selectButton = new TextButton(messages.selectButton(), this);
        getButtonBar().add(selectButton);
        getButtonBar().add(new TextButton(messages.cancelButton(), this));

        panel = new AbiUploadForm();
        panel.addUploadCompleteEventHandler(this);
        panel.addBeforeUploadEventHandler(this);
        panel.addSubmitCompleteHandler(this);

        setWidget(panel);
    }

    @Override
    protected void afterShow() {
        super.afterShow();
        // Puts the keyboard focus on the file input once the dialog is visible.
        panel.getFileInput().focus();
    }

    @Override
	public void onSelect(SelectEvent event) {
    	// Only the Select button clears the flag; it is set before the button press is handled, so
    	// code that runs when the dialog hides sees the final value.
    	cancelled = event.getSource() != selectButton;
       	onButtonPressed((TextButton)event.getSource());
	}

    public boolean isCancelled() {
    	return cancelled;
    }

    public String getDeferredId() {
        return deferredId;
    }

	@Override
	public void onUploadCompleteEvent(UploadCompleteEvent event) {
		// Keeps only the first uploaded file's id; it stays null until an upload completes.
		deferredId = event.getFiles().get(0).getId();
	}

	public String getFileName() {
		return panel.getUploadedFileName();
	}

    @Override
    public void onBeforeUploadEvent(BeforeUploadEvent event) {
        Mask.mask(this, messages.uploading());
    }

    @Override
    public void onSubmitComplete(SubmitCompleteEvent event) {
        Mask.unmask(this);
    }
}
