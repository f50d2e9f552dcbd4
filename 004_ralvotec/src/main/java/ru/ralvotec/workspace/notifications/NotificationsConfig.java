/*
 * Spring configuration that scans the rest and services subpackages of the notifications package
 * for components.
 */
package ru.ralvotec.workspace.notifications;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * Автоконфигурация компонента
 */
@Configuration
@ComponentScan({NotificationsConfig.PACKAGE + "rest", NotificationsConfig.PACKAGE + "services"})
class NotificationsConfig {

  // The trailing dot lets the appended suffixes form full package names.
  static final String PACKAGE = "ru.ralvotec.workspace.notifications.";

}
