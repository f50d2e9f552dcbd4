/*
 * Serves the recycle REST contract on the server by passing each call straight to the injected
 * RecycleGateway and wrapping the outcome in a Future.
 */
package ru.ralvotec.abi.modules.stimate.recycle.rest.impl;

import java.util.List;

import org.springframework.web.bind.annotation.RestController;

import ru.ralvotec.abi.gateway.recycle.RecycleGateway;
import ru.ralvotec.abi.gateway.recycle.model.RecycleMetadata;
import ru.ralvotec.abi.modules.stimate.recycle.rest.RecycleRest;
import ru.ralvotec.common.gwt.shared.future.Future;

@RestController
class RecycleRestController implements RecycleRest {

    private final RecycleGateway recycleGateway;

    RecycleRestController(RecycleGateway recycleGateway) {
        this.recycleGateway = recycleGateway;
    }

    @Override
    public Future<RecycleMetadata> getRecycleMetadata(String sectionId, String recycleRecordId) {
        // The gateway call runs first, and its result is then wrapped in an already-completed
        // Future.
        return Future.of(recycleGateway.getRecycleMetadata(sectionId, recycleRecordId));
    }

    @Override
    public Future<Void> restoreRecords(String sectionId, List<String> recordIds) {
        // Any exception from the gateway escapes before a Future is built; otherwise an empty
        // Future signals completion.
        recycleGateway.restoreRecords(sectionId, recordIds);
        return Future.empty();
    }
}
