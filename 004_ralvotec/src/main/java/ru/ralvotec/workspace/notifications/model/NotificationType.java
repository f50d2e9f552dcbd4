package ru.ralvotec.workspace.notifications.model;

/**
 * Kinds of notification; the test view also offers them as hint types.
 */
public enum NotificationType {

    Info,

    Warning,

    Error,

    Success
}
