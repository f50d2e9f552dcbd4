/*
 * Turns a widget into a drop target for desktop files and uploads the dropped files one at a time
 * to the deferredUpload address. The drag-over and drop handlers registered by bind show and hide
 * a drop mask. A drop may first ask for confirmation; upload then walks an iterator recursively
 * and starts the next request only after the previous one has finished and its deferred id has
 * been collected. Once the iterator is exhausted, the workspace mask is removed and a single
 * UploadCompleteEvent carries every collected DeferredFileInfo. Instances come from attach and
 * stop listening after unbind.
 */
package ru.ralvotec.abi.common.gwt.client.widgets.form;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.DragOverEvent;
import com.google.gwt.event.dom.client.DragOverHandler;
import com.google.gwt.event.dom.client.DropEvent;
import com.google.gwt.event.dom.client.DropHandler;
import com.google.gwt.event.shared.HandlerManager;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.Cookies;
import com.google.gwt.user.client.ui.Widget;
import com.google.gwt.xhr.client.ReadyStateChangeHandler;
import com.google.gwt.xhr.client.XMLHttpRequest;
import com.sencha.gxt.core.client.dom.XElement;
import com.sencha.gxt.core.shared.event.GroupingHandlerRegistration;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.vectomatic.dnd.DataTransferExt;
import org.vectomatic.file.File;
import org.vectomatic.file.FileList;

import ru.ralvotec.abi.common.gwt.client.AbiClientException;
import ru.ralvotec.abi.common.gwt.client.widgets.form.events.UploadCompleteEvent;
import ru.ralvotec.abi.workspace.gwt.client.Application;
import ru.ralvotec.common.gwt.client.html5.FormData;
import ru.ralvotec.common.gwt.client.html5.XmlHttpRequestExt;
import ru.ralvotec.common.io.deferred.gwt.client.DeferredFileResponseErrorException;
import ru.ralvotec.common.io.deferred.gwt.client.DeferredFilesUtils;
import ru.ralvotec.common.io.deferred.shared.DeferredFileInfo;

public class AbiFilesUploader implements UploadCompleteEvent.HasUploadCompleteEventHandlers {
    private Widget widget;
    /**
     * Holds both DOM handler registrations so that unbind can remove them together.
     */
    private GroupingHandlerRegistration handlerRegistration = new GroupingHandlerRegistration();
    /**
     * Created lazily by ensureHandlers, both for the first listener and for the first event fired.
     */
    private HandlerManager handlerManager;
    private final DropFileMask dropFileMask;
    /**
     * When true, a drop waits for the user's confirmation before any upload starts.
     */
    private boolean showConfirmation = true;

    private AbiFilesUploader(Widget widget) {
        // Fails at once, because bind, onDragOver, onDrop and unbind all dereference the widget.
        if (widget == null) throw new AbiClientException("widget can't be null!");
        this.widget = widget;
        dropFileMask = new DropFileMask();
        bind();
    }

    private HandlerManager ensureHandlers() {
        return handlerManager == null ? handlerManager = new HandlerManager(this) : handlerManager;
    }

    private void bind() {
        handlerRegistration.add(widget.addDomHandler(new DragOverHandler() {
                                                         @Override
                                                         public void onDragOver(DragOverEvent event) {
                                                             AbiFilesUploader.this.onDragOver(event);
                                                         }
                                                     },
                DragOverEvent.getType()));
        handlerRegistration.add(widget.addDomHandler(new DropHandler() {
                                                         @Override
                                                         public void onDrop(DropEvent event) {
                                                             AbiFilesUploader.this.onDrop(event);
                                                         }
                                                     },
                DropEvent.getType()));
    }

    private void onDrop(DropEvent event) {
        // The mask shown during drag-over is removed as soon as the drop arrives, before the files
        // are inspected.
        dropFileMask.unmask(widget.getElement().<XElement>cast());
        // Without preventDefault the browser would handle the dropped file itself instead of
        // leaving it to this code.
        event.preventDefault();
        event.stopPropagation();
        DataTransferExt dataTransfer = (DataTransferExt) event.getDataTransfer().cast();
        final FileList files = dataTransfer.getFiles();

        // A drop without files, such as dragged text, is ignored, so no upload and no event
        // follow.
        if (files != null && files.getLength() > 0) {
            if (showConfirmation) {
                // A single file is named in the question; with two or more, a general wording is
                // used.
                String message = files.getLength() > 1 ? "Вы уверены, что хотите выгрузить выбранные файлы на сервер?" : "Вы уверены, что хотите выгрузить файл " + files.iterator().next().getName() + " на сервер?";
                Application.getWorkspace().confirm("Подтверждение выгрузки файлов", message, new Runnable() {
                    @Override
                    public void run() {
                        upload(files);
                    }
                });
            } else {
                upload(files);
            }
        }
    }

    private void upload(final FileList files) {
        upload(files.iterator(), new LinkedList<DeferredFileInfo>());
    }

    /**
     * Uploads run in sequence. Each response handler calls this method again with the same
     * iterator and list, so deferredIds grows in the order the files were dropped.
     */
    private void upload(final Iterator<File> files, final List<DeferredFileInfo> deferredIds) {
        if (!files.hasNext()) {
            // Reached after the last response, or at once for an empty iterator; an
            // UploadCompleteEvent is fired in either case.
            Application.getWorkspace().forceUnmask();
            onFilesUloaded(deferredIds);
        } else {
            final File file = files.next();
            Application.getWorkspace().mask("Выгрузка файла " + file.getName() + " ...");
            XmlHttpRequestExt xhr = XMLHttpRequest.create().cast();
            FormData formData = FormData.create();
            formData.append("file", file, file.getName());
            xhr.setOnReadyStateChange(new ReadyStateChangeHandler() {
                @Override
                public void onReadyStateChange(XMLHttpRequest xhr) {
                    if (xhr.getReadyState() == XMLHttpRequest.DONE) {
                        // Detaching the handler at DONE keeps the callback from running a second
                        // time for the same request.
                        xhr.clearOnReadyStateChange();
                        try {
                            String deferredId = DeferredFilesUtils.extractDeferredId(xhr.getResponseText());
                            deferredIds.add(
                                    new DeferredFileInfo(deferredId, file.getName(), file.getName()));
                            // The next file is sent only from inside this callback, which keeps at
                            // most one request in flight.
                            upload(files, deferredIds);
                        } catch (DeferredFileResponseErrorException e) {
                            // A failed response removes the mask and rethrows; the remaining files
                            // are not sent and no UploadCompleteEvent is fired.
                            Application.getWorkspace().forceUnmask();
                            throw e;
                        }
                    }
                }
            });
            xhr.open("POST", GWT.getHostPageBaseURL() + "deferredUpload");
            // the server's CSRF check compares this header with the XSRF-TOKEN cookie
            xhr.setRequestHeader("X-XSRF-TOKEN", Cookies.getCookie("XSRF-TOKEN"));
            xhr.send(formData);
        }
    }

    private void onFilesUloaded(List<DeferredFileInfo> deferredIds) {
        ensureHandlers().fireEvent(new UploadCompleteEvent(deferredIds));
    }

    private void onDragOver(DragOverEvent event) {

        // Drag-over repeats while the pointer moves, so the mask is created only on the first
        // event.
        if (!dropFileMask.isMasked(widget.getElement().<XElement>cast())) {
            dropFileMask.mask(widget.getElement().<XElement>cast());
        }
        // Cancelling drag-over is what lets the element accept a drop under HTML5 drag and drop.
        event.preventDefault();
        event.stopPropagation();
    }

    public static AbiFilesUploader attach(Widget widget) {
        return new AbiFilesUploader(widget);
    }

    /**
     * Removes both DOM handlers and the mask, then drops the widget reference, so the instance
     * cannot be attached again.
     */
    public void unbind() {
        handlerRegistration.removeHandler();
        dropFileMask.unmask(widget.getElement().<XElement>cast());
        widget = null;
    }

    @Override
    public HandlerRegistration addUploadCompleteEventHandler(UploadCompleteEvent.UploadCompleteEventHandler handler) {
        return ensureHandlers().addHandler(UploadCompleteEvent.TYPE, handler);
    }

    public void setShowBorderBox(boolean showBorderBox) {
        dropFileMask.setShowBorderBox(showBorderBox);
    }

    public void setMaskMessage(String message) {
        dropFileMask.setMessage(message);
    }

    public void setShowConfirmation(boolean showConfirmation) {
        this.showConfirmation = showConfirmation;
    }
}
