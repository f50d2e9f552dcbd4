/*
 * Holds the notifications module id that its server module returns.
 */
package ru.ralvotec.workspace.notifications;

public class NotificationsConstants {

  public static final String MODULE_ID = "workspace.notifications";
}
