/*
 * Read state of a notification: New until read, then Readed.
 */
package ru.ralvotec.workspace.notifications.model;

public enum NotificationStatus {

    /**
     * Новое.<br>
     */
    New,

    /**
     * Прочитано.<br>
     */
    Readed
}
