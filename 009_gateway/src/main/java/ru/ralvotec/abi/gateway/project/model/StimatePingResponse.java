/*
 * Holds the notifications array from a ping. toString prints its elements through Arrays.toString,
 * which gives "null" while the array is unset.
 */
package ru.ralvotec.abi.gateway.project.model;

import java.util.Arrays;

public class StimatePingResponse {

  private StimateNotification[] notifications;

  public StimateNotification[] getNotifications() {
    return notifications;
  }

  public void setNotifications(StimateNotification[] notifications) {
    this.notifications = notifications;
  }

  @Override
  public String toString() {
    return "StimatePingResponse [notifications=" + Arrays.toString(notifications) + "]";
  }
}
