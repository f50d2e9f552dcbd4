/*
 * GWT event carrying a notification and the chosen action string to handlers registered under the
 * static TYPE. Dispatch calls onNotificationAction with the event itself. Both values are fixed at
 * construction. NotificationsBuilder fires it from a modal dialog's callback.
 */
package ru.ralvotec.workspace.notifications.client;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;

import ru.ralvotec.workspace.notifications.model.Notification;

/**
 * Выбрано действие уведомления (щелчок по тексту-действию или системная команда).
 */
public class NotificationActionEvent extends GwtEvent<NotificationActionEvent.NotificationActionEventHandler> {

    /**
     * One type key shared by all instances, so handlers are added against this object on the event
     * bus.
     */
    public static final GwtEvent.Type<NotificationActionEventHandler> TYPE = new Type<>();

    private final Notification notification;

    private final String action;

    public NotificationActionEvent(Notification notification, String action) {
        this.notification = notification;
        this.action = action;
    }

    public Notification getNotification() {
        return notification;
    }

    public String getAction() {
        return action;
    }

    @Override
    public Type<NotificationActionEventHandler> getAssociatedType() {
        return TYPE;
    }

    @Override
    protected void dispatch(NotificationActionEventHandler handler) {
        handler.onNotificationAction(this);
    }

    public interface NotificationActionEventHandler extends EventHandler {
        void onNotificationAction(NotificationActionEvent event);
    }
}
