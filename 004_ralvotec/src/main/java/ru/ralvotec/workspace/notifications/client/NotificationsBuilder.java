/*
 * Collects the fields on a single Notification, with the modal flag kept in the builder rather
 * than in the model. show stamps an id and a receipt time and fills a missing creation time. It
 * then adds the notification to the client storage from ServicesRegistry and displays it through
 * the workspace dialog or a HintsBuilder.
 */
package ru.ralvotec.workspace.notifications.client;

import com.google.gwt.user.client.Random;

import java.util.Date;

import ru.ralvotec.abi.workspace.gwt.client.Application;
import ru.ralvotec.abi.workspace.gwt.client.ServicesRegistry;
import ru.ralvotec.abi.workspace.gwt.client.Workspace;
import ru.ralvotec.workspace.notifications.model.Notification;

/**
 * Построитель уведомления. {@link #show()} сохраняет уведомление в списке уведомлений пользователя и
 * показывает его: модальное - окном сообщения, обычное - всплывающей подсказкой. Действие
 * ({@link #textAction(String)}) передается событием {@link NotificationActionEvent}.
 */
public class NotificationsBuilder {

    private final Workspace workspace;

    private final Notification notification = new Notification();

    private boolean modal;

    public NotificationsBuilder(Workspace workspace) {
        this.workspace = workspace;
    }

    public NotificationsBuilder title(String title) {
        notification.setTitle(title);
        return this;
    }

    public NotificationsBuilder text(String text) {
        notification.setContent(text);
        return this;
    }

    public NotificationsBuilder textAction(String action) {
        notification.setAction(action);
        return this;
    }

    public NotificationsBuilder modal(boolean modal) {
        this.modal = modal;
        return this;
    }

    public NotificationsBuilder created(Date created) {
        notification.setCreated(created);
        return this;
    }

    public NotificationsBuilder group(String group) {
        notification.setGroup(group);
        return this;
    }

    public NotificationsBuilder property(String name, String value) {
        notification.setProperty(name, value);
        return this;
    }

    public void show() {
        Date now = new Date();
        // The id is the current epoch milliseconds in base 36, a dash, then a random non-negative
        // int in base 36. For example, 1000 ms gives "rs" before the dash. Two calls in the same
        // millisecond differ only by the random part.
        notification.setId(Long.toString(now.getTime(), 36) + "-" + Integer.toString(Random.nextInt(Integer.MAX_VALUE), 36));
        notification.setRecieved(now);
        // A date passed to created(...) wins; otherwise the creation time equals the receipt time.
        if (notification.getCreated() == null) {
            notification.setCreated(now);
        }
        ServicesRegistry.get(NotificationsClientStorage.class).add(notification);

        if (modal) {
            String action = notification.getAction();
            // The callback is null when no action was set. With an action, running the callback
            // fires NotificationActionEvent through Application with this notification.
            workspace.info(notification.getTitle(), notification.getContent(),
                    action == null ? null : () -> Application.fire(new NotificationActionEvent(notification, action)));
        } else {
            // A non-modal notification shows as a closable hint with the default type, corner and
            // 2500 ms autohide, and takes only the title and text.
            new HintsBuilder(workspace).title(notification.getTitle()).text(notification.getContent()).closable(true).show();
        }
    }
}
