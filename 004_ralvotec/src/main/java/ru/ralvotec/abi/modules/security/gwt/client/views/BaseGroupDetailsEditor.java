/*
 * Provides a base for group-detail editors: each method registers a handler for one add, delete or
 * save event, before or after the action, through the widget's own addHandler, with GroupSummary
 * as the item type. A subclass reaches these handlers by firing the matching event with the widget
 * as its source; each registration returns a HandlerRegistration that removes the handler.
 */
package ru.ralvotec.abi.modules.security.gwt.client.views;

import com.google.gwt.event.shared.HandlerRegistration;

import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.modules.security.model.GroupSummary;
import ru.ralvotec.common.gwt.client.events.AfterAddEvent;
import ru.ralvotec.common.gwt.client.events.AfterDeleteEvent;
import ru.ralvotec.common.gwt.client.events.AfterSaveEvent;
import ru.ralvotec.common.gwt.client.events.BeforeAddEvent;
import ru.ralvotec.common.gwt.client.events.BeforeDeleteEvent;
import ru.ralvotec.common.gwt.client.events.BeforeSaveEvent;

/**
 * Does not implement the display or load methods of GroupDetailsEditor itself, which is why it is
 * abstract; those are left to subclasses.
 */
public abstract class BaseGroupDetailsEditor extends CompositeLayout implements GroupDetailsEditor {

    /**
     * Each method uses the event's static TYPE as the key, so a handler only receives events fired
     * with that same TYPE and this widget as source.
     */
    public HandlerRegistration addBeforeAddHandler(BeforeAddEvent.BeforeAddEventHandler<GroupSummary> handler) {
        return addHandler(handler, BeforeAddEvent.TYPE);
    }

    public HandlerRegistration addAfterAddHandler(AfterAddEvent.AfterAddEventHandler<GroupSummary> handler) {
        return addHandler(handler, AfterAddEvent.TYPE);
    }

    public HandlerRegistration addBeforeDeleteHandler(BeforeDeleteEvent.BeforeDeleteEventHandler<GroupSummary> handler) {
        return addHandler(handler, BeforeDeleteEvent.TYPE);
    }

    @Override
    public HandlerRegistration addAfterDeleteHandler(AfterDeleteEvent.AfterDeleteHandler<GroupSummary> handler) {
        return addHandler(handler, AfterDeleteEvent.TYPE);
    }

    public HandlerRegistration addBeforeSaveHandler(BeforeSaveEvent.BeforeSaveEventHandler<GroupSummary> handler) {
        return addHandler(handler, BeforeSaveEvent.TYPE);
    }

    @Override
    public HandlerRegistration addAfterSaveHandler(AfterSaveEvent.AfterSaveEventHandler<GroupSummary> handler) {
        return addHandler(handler, AfterSaveEvent.TYPE);
    }

}
