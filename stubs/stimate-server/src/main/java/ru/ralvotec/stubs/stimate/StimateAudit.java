/*
 * Part of the Stimate server stand-in (see StimateServer): the audit log (module audit), whose section and
 * table (object type 2004) are in stimate-audit.json; the generic table protocol (StimateTables) lists its records.
 */
package ru.ralvotec.stubs.stimate;

import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.stubs.stimate.StimateServer.Request;

class StimateAudit implements StimateArea {

    private final StimateServer server;

    StimateAudit(StimateServer server) {
        this.server = server;
        server.data.addPart("/stimate-audit.json");
    }

    @Override
    public Node answer(Request request) {
        switch (request.route) {
            case "audit~applyauditparams":
                // the log's filter (period, event, user…): this data keeps no filter, the log lists all its records
                server.session(request);
                return new Node("Result");
            default:
                return null;
        }
    }
}
