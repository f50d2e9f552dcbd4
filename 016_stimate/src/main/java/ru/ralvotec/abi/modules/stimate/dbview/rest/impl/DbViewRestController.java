/*
 * Serves the DBViewRest endpoints by passing each call straight to the injected DBViewGateway and
 * wrapping its return value with Future.of. It adds no checks of its own, so null or malformed ids
 * and scripts reach the gateway unchanged.
 */
package ru.ralvotec.abi.modules.stimate.dbview.rest.impl;

import java.util.List;

import org.springframework.web.bind.annotation.RestController;

import ru.ralvotec.abi.gateway.core.model.SimpleTableMetadata;
import ru.ralvotec.abi.gateway.dbview.DBViewGateway;
import ru.ralvotec.abi.gateway.dbview.model.Script;
import ru.ralvotec.abi.modules.stimate.dbview.rest.DBViewRest;
import ru.ralvotec.common.gwt.shared.future.Future;

@RestController
public class DbViewRestController implements DBViewRest {

    private final DBViewGateway dbViewGateway;

    public DbViewRestController(DBViewGateway dbViewGateway) {
        this.dbViewGateway = dbViewGateway;
    }

    @Override
    public Future<Script> getScript(String scriptId) {
        // The gateway call finishes before Future.of runs, so an exception it throws leaves this
        // method directly instead of being carried inside the Future.
        return Future.of(dbViewGateway.getScript(scriptId));
    }

    @Override
    public Future<SimpleTableMetadata> getTableMetadata(String scriptId) {
        return Future.of(dbViewGateway.getTableMetadata(scriptId));
    }

    @Override
    public Future<Script> saveScript(Script script) {
        return Future.of(dbViewGateway.saveScript(script));
    }

    @Override
    public Future<List<String>> getConnections() {
        return Future.of(dbViewGateway.getConnections());
    }
}
