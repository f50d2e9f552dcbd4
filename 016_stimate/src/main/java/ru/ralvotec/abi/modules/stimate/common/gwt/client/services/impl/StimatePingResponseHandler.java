/*
 * Handles the notifications that arrive in a server ping response and skips any that are already
 * known. For each StimateNotification, the service is searched for a notification in the "stimate"
 * group whose "id" property matches, and only unmatched ones are processed. Bits of getOptions
 * choose the path: bit 1 fires the command at once as an event, with nothing shown. Otherwise a
 * notification is built and shown. It is modal when bit 0x10 is set, and when bit 8 is set it is
 * first deleted on the server through AuditRest.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.services.impl;

import com.google.common.base.Strings;

import java.util.Arrays;
import java.util.Optional;

import ru.ralvotec.abi.gateway.project.model.StimateNotification;
import ru.ralvotec.abi.gateway.project.model.StimatePingResponse;
import ru.ralvotec.abi.modules.stimate.admin.audit.gwt.client.rpc.AuditRest;
import ru.ralvotec.abi.workspace.gwt.client.Application;
import ru.ralvotec.common.shared.util.Lists;
import ru.ralvotec.workspace.notifications.client.NotificationActionEvent;
import ru.ralvotec.workspace.notifications.client.NotificationsBuilder;
import ru.ralvotec.workspace.notifications.client.NotificationsClientService;
import ru.ralvotec.workspace.notifications.model.Notification;

public class StimatePingResponseHandler {
    private final NotificationsClientService notificationsService;

    public StimatePingResponseHandler(NotificationsClientService notificationsService) {
        this.notificationsService = notificationsService;
    }

    public void handle(StimatePingResponse pingResponse) {
        // A null or empty notification list leaves everything unchanged.
        if (!Lists.isNullOrEmpty(pingResponse.getNotifications())) {
            for (StimateNotification notification : pingResponse.getNotifications()) {
                Optional<Notification> found = notificationsService.findByPredicate(test ->
                        "stimate".equals(test.getGroup()) && notification.getId().equals(test.getProperty("id")));
                if (!found.isPresent()) {
                    int options = notification.getOptions();
                    // Bit 1 overrides the others. For example, options 9 (1|8) takes this branch,
                    // so the bit-8 server deletion is skipped.
                    if ((options & 1) != 0) {
                        Notification systemNotify = new Notification();
                        systemNotify.setId(notification.getId());

                        String command = notification.getCommand();
                        systemNotify.setAction(command);

                        // The event carries the command twice, as the notification's action and as
                        // the event's action argument.
                        Application.fire(new NotificationActionEvent(systemNotify, command));


                    } else {
                        if ((options & 8) != 0) {
                            AuditRest.$.deleteNotifications(Arrays.asList(notification.getId()));
                        }

                        // The "stimate" group and the "id" property set here are exactly what the
                        // duplicate check above matches on during later pings.
                        NotificationsBuilder builder = Application.notifications().title(notification.getTitle())
                                .text(notification.getText())
                                .created(notification.getTime())
                                .modal((options & 0x10) != 0)
                                .group("stimate")
                                .property("id", notification.getId());
                        // A text action is attached only when the notification has a command.
                        if (!Strings.isNullOrEmpty(notification.getCommand())) {
                            builder.textAction(notification.getCommand());
                        }
                        builder.show();
                    }
                }
            }
        }
    }
}
