/*
 * Part of the Stimate server stand-in (see StimateServer): a text typed into a reference cell (<module>~SetObjectText,
 * ObjType, Text): the records of the module's table of that object type that hold the text in one of their columns
 * (case aside): the first of them gives its ObjRef and Text (a cell keeps the text, the same for each); none: an Error
 * node.
 */
package ru.ralvotec.stubs.stimate;

import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.abi.gateway.protocol.stiml.NodeBuilders;
import ru.ralvotec.stubs.stimate.StimateData.Record;
import ru.ralvotec.stubs.stimate.StimateData.Table;
import ru.ralvotec.stubs.stimate.StimateServer.Request;
import ru.ralvotec.stubs.stimate.StimateServer.StimateError;

class StimateObjectText implements StimateArea {

    private final StimateServer server;

    StimateObjectText(StimateServer server) {
        this.server = server;
    }

    @Override
    public Node answer(Request request) {
        return "setobjecttext".equals(request.action) ? setObjectText(request) : null;
    }

    private Node setObjectText(Request request) {
        Table table = server.session(request).config.table(request.module, request.params.get("ObjType"));
        String text = request.params.getOrDefault("Text", "").trim();
        Record found = table.records.stream().filter(r -> valueOf(r, text) != null).findFirst()
                .orElseThrow(() -> new StimateError("«" + text + "» нет в справочнике " + table.name));
        return NodeBuilders.node("Result").attr("ObjRef", found.key).attr("Text", valueOf(found, text)).build();
    }

    /** The record's value that is the text, or null. */
    private static String valueOf(Record record, String text) {
        return text.isEmpty() ? null : record.values.stream().filter(v -> v != null && v.trim().equalsIgnoreCase(text)).findFirst().orElse(null);
    }
}
