/*
 * Part of the Stimate server stand-in (see StimateServer): one area of its routes (tables, notifications,
 * pages…), a class of its own with its own part of the data, which StimateServer asks in turn.
 */
package ru.ralvotec.stubs.stimate;

import java.util.List;

import ru.ralvotec.abi.gateway.protocol.stiml.Node;

interface StimateArea {

    /** The answer to a binary (LicGUID) request, or null when the route is not this area's. */
    Node answer(StimateServer.Request request);

    /** The result of a JSON (StmSessID) request, or null when the route is not this area's. */
    default Object answerJson(StimateServer.Request request) {
        return null;
    }

    /** Records that a request added, changed or deleted in a table (event: what was done). */
    default void recordsChanged(StimateServer.Request request, StimateData.Table table, List<StimateData.Record> records, String event) {
    }
}
