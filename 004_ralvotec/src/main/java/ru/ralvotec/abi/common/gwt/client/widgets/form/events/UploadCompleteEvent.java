/*
 * A GWT event that carries a list of DeferredFileInfo to each handler's onUploadCompleteEvent. The
 * constructor takes its own copy of the list, and getFiles hands out a read-only view of that
 * copy.
 */
package ru.ralvotec.abi.common.gwt.client.widgets.form.events;

import com.google.common.base.Preconditions;
import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerRegistration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.ralvotec.common.io.deferred.shared.DeferredFileInfo;

public class UploadCompleteEvent extends GwtEvent<UploadCompleteEvent.UploadCompleteEventHandler> {
    public static final Type<UploadCompleteEvent.UploadCompleteEventHandler> TYPE = new Type();

    /**
     * The empty default is always replaced by the constructor.
     */
    private List<DeferredFileInfo> files = Collections.emptyList();

    public UploadCompleteEvent(List<DeferredFileInfo> deferredIds){
        // A null list is rejected with a NullPointerException before anything is stored.
        Preconditions.checkNotNull(deferredIds);
        // Copying means later changes to the caller's list do not reach handlers; null elements
        // are kept as they are.
        files = new ArrayList<>(deferredIds);
    }

    public Type<UploadCompleteEvent.UploadCompleteEventHandler> getAssociatedType() {
        return TYPE;
    }

    protected void dispatch(UploadCompleteEvent.UploadCompleteEventHandler handler) {
        handler.onUploadCompleteEvent(this);
    }

    public interface UploadCompleteEventHandler extends EventHandler {
        void onUploadCompleteEvent(UploadCompleteEvent event);
    }

    public interface HasUploadCompleteEventHandlers {
        HandlerRegistration addUploadCompleteEventHandler(UploadCompleteEventHandler handler);
    }

    /**
     * Adding to or removing from the returned list throws UnsupportedOperationException.
     */
    public List<DeferredFileInfo> getFiles() {
        return Collections.unmodifiableList(files);
    }
}
