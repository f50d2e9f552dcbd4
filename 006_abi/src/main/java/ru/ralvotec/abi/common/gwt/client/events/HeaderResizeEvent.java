/*
 * GWT event announcing a header height, with a handler interface and a source interface for
 * registering handlers under the shared TYPE.
 */
package ru.ralvotec.abi.common.gwt.client.events;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerRegistration;

public class HeaderResizeEvent extends GwtEvent<HeaderResizeEvent.HeaderResizeEventHandler> {

    /**
     * Nullable, and changeable through setHeight, so a handler can alter the height that code
     * holding the same event reads after dispatch.
     */
    private Integer                                    height;

    /**
     * One Type for all instances; handlers receive the event only when registered under it.
     */
    public static final GwtEvent.Type<HeaderResizeEventHandler> TYPE = new GwtEvent.Type<HeaderResizeEventHandler>();

    public HeaderResizeEvent(Integer height) {
        this.height = height;
    }

    public Integer getHeight() {
        return height;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }

    @Override
    public GwtEvent.Type<HeaderResizeEventHandler> getAssociatedType() {
        return TYPE;
    }

    @Override
    protected void dispatch(final HeaderResizeEventHandler handler) {
        handler.onHeaderResizeEvent(this);
    }

    /**
     * Handler for {@link HeaderResizeEvent}.
     */
    public interface HeaderResizeEventHandler extends EventHandler {
        void onHeaderResizeEvent(HeaderResizeEvent headerResizeEvent);
    }

    public static interface HasHeaderResizeEventHandlers {
        HandlerRegistration addHeaderResizeEventHandler(HeaderResizeEventHandler handler);
    }
}
