/*
 * A GwtEvent carrying the list of notifications removed from NotificationsClientStorage; the popup
 * view fires it through Application after a single or full removal. The static fire method builds
 * the event and dispatches it through any HasNotificationsRemovedEventHandlers source, and
 * dispatch calls onNotificationsRemoved on each handler registered for TYPE.
 */
package ru.ralvotec.workspace.notifications.client;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.event.shared.HasHandlers;

import java.util.List;

import ru.ralvotec.workspace.notifications.model.Notification;

/**
 * Событие отмечает удаление уведомлений из хранилища {@link NotificationsClientStorage}.
 */
public class NotificationsRemovedEvent extends GwtEvent<NotificationsRemovedEvent.NotificationsRemovedEventHandler> {
  /**
   * A single shared type instance; handlers registered under it are the ones dispatch reaches.
   */
  static public final GwtEvent.Type<NotificationsRemovedEvent.NotificationsRemovedEventHandler> TYPE = new Type<>();

  static public void fire(HasNotificationsRemovedEventHandlers source, List<Notification> notifications) {
    NotificationsRemovedEvent event = new NotificationsRemovedEvent(notifications);
    source.fireEvent(event);
  }

  /**
   * Holds the list passed to the constructor as is; getNotifications returns the same reference.
   */
  private final List<Notification> notifications;

  public NotificationsRemovedEvent(List<Notification> notifications) {
    this.notifications = notifications;
  }

  public List<Notification> getNotifications() {
    return notifications;
  }

  @Override
  public Type<NotificationsRemovedEventHandler> getAssociatedType() {
    return TYPE;
  }

  @Override
  protected void dispatch(NotificationsRemovedEventHandler handler) {
    handler.onNotificationsRemoved(this);
  }

  public static interface NotificationsRemovedEventHandler extends EventHandler {
    void onNotificationsRemoved(NotificationsRemovedEvent event);
  }

  public static interface HasNotificationsRemovedEventHandlers extends HasHandlers {
    HandlerRegistration addNotificationActionEventHandler(NotificationsRemovedEventHandler handler);
  }
}
