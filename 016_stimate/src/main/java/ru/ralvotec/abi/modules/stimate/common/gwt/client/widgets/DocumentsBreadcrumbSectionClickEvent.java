/*
 * GWT event carrying the breadcrumb section whose label was clicked. The single static TYPE is the
 * key under which handlers are registered and fired. dispatch passes the event to a handler's
 * onDocumentsBreadcrumbSectionClickEvent. Sources implement the nested Has… interface to accept
 * handlers.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerRegistration;

/**
 * Событие клика по разделу в пути
 */
@Deprecated
public class DocumentsBreadcrumbSectionClickEvent extends GwtEvent<DocumentsBreadcrumbSectionClickEvent.DocumentsBreadcrumbSectionClickEventHandler> {

    /**
     * Implemented by sources that let callers register for clicks. The returned registration
     * removes the handler again.
     */
    public interface HasDocumentsBreadcrumbSectionClickEventHandlers {
        HandlerRegistration addDocumentsBreadcrumbSectionClickEventHandler(final DocumentsBreadcrumbSectionClickEventHandler aeventHandler);
    }

    /**
     * One shared instance for all events of this kind. It must stay identical between adding
     * handlers and firing, since the bus matches handlers by it.
     */
    public static final GwtEvent.Type<DocumentsBreadcrumbSectionClickEventHandler> TYPE = new GwtEvent.Type<>();

    public interface DocumentsBreadcrumbSectionClickEventHandler extends EventHandler {
        void onDocumentsBreadcrumbSectionClickEvent(final DocumentsBreadcrumbSectionClickEvent documentsBreadcrumbSectionClickEvent);
    }
    /**
     * The clicked section. Handlers use it to find which step of the path was chosen.
     */
    private final DocumentsBreadcrumbSection section;

    public DocumentsBreadcrumbSectionClickEvent(DocumentsBreadcrumbSection section) {
        this.section = section;
    }
    @Override
    public com.google.gwt.event.shared.GwtEvent.Type<DocumentsBreadcrumbSectionClickEventHandler> getAssociatedType() {
        return TYPE;
    }
    public DocumentsBreadcrumbSection getSection() {
        return section;
    }
    @Override
    protected void dispatch(DocumentsBreadcrumbSectionClickEventHandler handler) {
        handler.onDocumentsBreadcrumbSectionClickEvent(this);
    }

}
