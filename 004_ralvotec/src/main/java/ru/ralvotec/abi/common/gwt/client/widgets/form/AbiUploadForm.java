/*
 * Provides a GXT form panel with one file field that submits as soon as a file is chosen and
 * reports the deferred id returned by the server. A change to the field checks the file size
 * against a configured limit, fires BeforeUploadEvent, refreshes the action with the current CSRF
 * token and posts the multipart form. onSubmitComplete parses the response, clears the input and
 * fires UploadCompleteEvent with a single DeferredFileInfo, or shows an error in the workspace.
 */
package ru.ralvotec.abi.common.gwt.client.widgets.form;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.InputElement;
import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.i18n.client.NumberFormat;
import com.google.gwt.user.client.Cookies;
import com.sencha.gxt.widget.core.client.container.MarginData;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.event.SubmitCompleteEvent;
import com.sencha.gxt.widget.core.client.form.FieldLabel;
import com.sencha.gxt.widget.core.client.form.FormPanel;

import java.util.Arrays;

import ru.ralvotec.abi.common.gwt.client.widgets.form.events.BeforeUploadEvent;
import ru.ralvotec.abi.common.gwt.client.widgets.form.events.UploadCompleteEvent;
import ru.ralvotec.abi.workspace.gwt.client.AppProperties;
import ru.ralvotec.abi.workspace.gwt.client.Application;
import ru.ralvotec.common.io.deferred.gwt.client.DeferredFileResponseErrorException;
import ru.ralvotec.common.io.deferred.gwt.client.DeferredFileUnknownResponseException;
import ru.ralvotec.common.io.deferred.gwt.client.DeferredFilesUtils;
import ru.ralvotec.common.io.deferred.shared.DeferredFileInfo;

public class AbiUploadForm extends FormPanel implements SubmitCompleteEvent.SubmitCompleteHandler,
        UploadCompleteEvent.HasUploadCompleteEventHandlers, BeforeUploadEvent.HasBeforeUploadEventHandlers {
    public interface I18n extends Messages {
        @DefaultMessage("Файл")
        String fileLabel();

        @DefaultMessage("Ошибка при загрузе файла на сервер")
        String errorUnknownResponse();
    }

    private static final I18n messages = GWT.create(I18n.class);

    private AbiFileUploadField uploadField;
    /**
     * Stays null until the first successful upload and afterwards keeps the name from the most
     * recent one.
     */
    private String uploadedFileName;

    public AbiUploadForm() {
        // This initial action carries no token; the change handler replaces it before each submit.
        setAction(GWT.getHostPageBaseURL() + "deferredUpload");
        setEncoding(Encoding.MULTIPART);
        setMethod(Method.POST);
        setBorders(false);
        // The form is its own submit-complete handler, so every server response goes through
        // onSubmitComplete.
        addSubmitCompleteHandler(this);
        initComponents();
    }

    private void initComponents() {
        VerticalLayoutContainer p = new VerticalLayoutContainer();
        add(p, new MarginData(10));
        uploadField = new AbiFileUploadField();
        // The part name "file" matches the name that AbiFilesUploader uses for its multipart
        // uploads.
        uploadField.setName("file");
        uploadField.addChangeHandler(new ChangeHandler() {
            @Override
            public void onChange(ChangeEvent event) {
                // The limit is read at each change, so a new property value applies without
                // rebuilding the form. The default is 5 * 1024 * 1024 = 5242880 bytes.
                int maxFileSize = AppProperties.getInt("workspace.deferredfiles.max-upload-size", 5 * 1024 * 1024);
                if (uploadField.getSelectedFileSize() > maxFileSize) {
                    // Converts bytes to megabytes with two decimals, so 5242880 becomes "5.00".
                    String maxFileSizeMB = NumberFormat.getFormat("0.00").format(maxFileSize / 1024f / 1024f);
                    Application.getWorkspace().error("Размер файла превышает допустимый лимит " + maxFileSizeMB + " MB");
                } else {
                    // Listeners receive BeforeUploadEvent before the request starts and never
                    // receive it for a rejected, oversized file.
                    fireEvent(new BeforeUploadEvent());
                    // The multipart body is read only by the upload servlet, so the server's CSRF check finds the
                    // token in the address; it is taken at the upload, as a login renews the XSRF-TOKEN cookie.
                    setAction(GWT.getHostPageBaseURL() + "deferredUpload?_csrf=" + Cookies.getCookie("XSRF-TOKEN"));
                    submit();
                }
            }
        });
        FieldLabel label = new FieldLabel(uploadField, messages.fileLabel());
        label.setLabelWidth(60);
        p.add(label, new VerticalLayoutContainer.VerticalLayoutData(1, -1));
    }

    private void onFileUploaded(String deferredId) {
        // The name is read before the input is cleared, because getFileName derives it from the
        // field value.
        uploadedFileName = uploadField.getFileName();
        // Clearing the value lets the user pick the same file again and still trigger a change
        // event.
        uploadField.getFileInput().setValue("");
        fireEvent(new UploadCompleteEvent(Arrays.asList(new DeferredFileInfo(deferredId, uploadedFileName, uploadedFileName))));
    }

    @Override
    public void onSubmitComplete(SubmitCompleteEvent event) {

        try {
            onFileUploaded(DeferredFilesUtils.extractDeferredId(event.getResults()));
        } catch (DeferredFileUnknownResponseException e) {
            // A response that cannot be parsed is shown raw beneath the generic message.
            Application.getWorkspace().error(messages.errorUnknownResponse() + "<br/>" + event.getResults());
        } catch (DeferredFileResponseErrorException e) {
            Application.getWorkspace().error(e.getMessage());
        }
    }

    @Override
    public HandlerRegistration addUploadCompleteEventHandler(UploadCompleteEvent.UploadCompleteEventHandler handler) {
        return addHandler(handler, UploadCompleteEvent.TYPE);
    }

    @Override
    public HandlerRegistration addBeforeUploadEventHandler(BeforeUploadEvent.BeforeUploadEventHandler handler) {
        return addHandler(handler, BeforeUploadEvent.TYPE);
    }

    public String getUploadedFileName() {
        return uploadedFileName;
    }

    /**
     * Returns the input element itself, so callers can read or reset it directly.
     */
    public InputElement getFileInput() {
        return uploadField.getFileInput();
    }
}
