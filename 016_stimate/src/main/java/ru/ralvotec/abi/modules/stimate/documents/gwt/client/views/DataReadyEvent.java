/*
 * Defines a GWT event with no payload that calls dataReady on each handler; handlers register
 * against the shared TYPE.
 */
package ru.ralvotec.abi.modules.stimate.documents.gwt.client.views;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;

public class DataReadyEvent extends GwtEvent<DataReadyEvent.DataReadyHandler> {

    public interface DataReadyHandler extends EventHandler {
        void dataReady();
    }

    public static final Type<DataReadyHandler> TYPE = new Type<>();

    @Override
    public Type<DataReadyHandler> getAssociatedType() {
        return TYPE;
    }

    @Override
    protected void dispatch(DataReadyHandler handler) {
        handler.dataReady();
    }
}
