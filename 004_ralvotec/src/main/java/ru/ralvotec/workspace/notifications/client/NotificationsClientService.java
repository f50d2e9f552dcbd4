/*
 * Read access to received notifications: findByPredicate returns a notification matching the
 * predicate, or an empty Optional.
 */
package ru.ralvotec.workspace.notifications.client;

import java.util.Optional;
import java.util.function.Predicate;

import ru.ralvotec.workspace.notifications.model.Notification;

/**
 * Доступ к уведомлениям, полученным клиентом.
 */
public interface NotificationsClientService {

    Optional<Notification> findByPredicate(Predicate<Notification> predicate);
}
