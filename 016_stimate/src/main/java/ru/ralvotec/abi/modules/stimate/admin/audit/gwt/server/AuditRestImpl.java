/*
 * Exposes audit notifications over REST. It reads them from the injected AuditGateway as an array
 * and deletes them one id at a time, returning each result through a Future.
 */
package ru.ralvotec.abi.modules.stimate.admin.audit.gwt.server;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RestController;

import ru.ralvotec.abi.gateway.audit.AuditGateway;
import ru.ralvotec.abi.gateway.project.model.StimateNotification;
import ru.ralvotec.abi.modules.stimate.admin.audit.gwt.client.rpc.AuditRest;
import ru.ralvotec.common.gwt.shared.future.Future;

@RestController
class AuditRestImpl implements AuditRest {
    @Autowired
    private AuditGateway gateway;


    @Override
    public Future<List<StimateNotification>> getNotifications() {
        StimateNotification[] notifications = gateway.getNotifications();
        // A null array from the gateway becomes an empty list. Otherwise Arrays.asList gives a
        // fixed-size list backed by that array.
        return Future.of(notifications != null ? Arrays.asList(notifications) : Collections.emptyList());
    }

    @Override
    public Future<Void> deleteNotifications(List<String> ids) {
        // Calls the gateway once per id, in list order. An exception from one delete ends the
        // loop, so later ids stay undeleted, and a null list throws before any call.
        ids.forEach(gateway::deleteNotification);
        return Future.of(null);
    }
}
