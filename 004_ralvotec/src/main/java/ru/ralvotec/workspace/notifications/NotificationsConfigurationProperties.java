/*
 * Spring component bound to configuration under the workspace.notifications prefix, with unknown
 * keys ignored.
 */
package ru.ralvotec.workspace.notifications;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = NotificationsConfigurationProperties.PREFIX, ignoreUnknownFields = true)
public class NotificationsConfigurationProperties {

  /**
   * This has the same value as NotificationsConstants.MODULE_ID.
   */
  public static final String PREFIX = "workspace.notifications";

}
