/*
 * Declares the notifications server module as a singleton Spring component through @Module, with
 * the id workspace.notifications.
 */
package ru.ralvotec.workspace.notifications;

import ru.ralvotec.workspace.module.annotations.Module;
import ru.ralvotec.workspace.module.impl.BasePlatformModule;

/**
 * Серверный модуль
 */
@Module
public class NotificationsServerModule extends BasePlatformModule {

  @Override
  public String getId() {
    return NotificationsConstants.MODULE_ID;
  }
}
