/*
 * Part of the Stimate server stand-in (see StimateServer): the detail tables of a document table (the layout's details,
 * shown as tabs under the document grid), whose tables and links are in stimate-documentdetails.json. A detail table's
 * records each name their document in the detail's parent column: documents~HandleDocument of a detail lists, adds,
 * changes and deletes the records of the document ParentID (the generic table protocol of StimateTables), and
 * documents~AttachFiles of a detail that takes files adds a record per file (its name and size) to the document
 * MasterID, then plays the detail's program (the document refreshed on the client); an empty file is refused with a
 * message.
 */
package ru.ralvotec.stubs.stimate;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import com.google.gson.Gson;

import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.abi.gateway.protocol.stiml.NodeBuilders;
import ru.ralvotec.abi.gateway.protocol.stiml.NodeBuilders.NodeBuilder;
import ru.ralvotec.stubs.stimate.StimateData.Configuration;
import ru.ralvotec.stubs.stimate.StimateData.Record;
import ru.ralvotec.stubs.stimate.StimateData.Table;
import ru.ralvotec.stubs.stimate.StimateServer.Request;
import ru.ralvotec.stubs.stimate.StimateServer.StimateError;

class StimateDocumentDetails implements StimateArea {

    /** A detail table of a document table: its parent column, and whether it takes files. */
    static class Detail {
        String master;
        String docCfgId;
        String parentColumn;
        /**
         * Takes files (CanAttachFiles): the columns of a file's name and size, and the program AttachFiles plays, or,
         * when an empty file was left out, the one that refuses it (its parameter: the empty files' names).
         */
        boolean attachFiles;
        String fileColumn;
        String sizeColumn;
        StimateCallbacks.Program attached;
        StimateCallbacks.Program refused;
    }

    /** What stimate-documentdetails.json holds beside its tables: the details of the document tables. */
    static class Settings {
        List<Detail> details = new ArrayList<>();
    }

    private static final List<Detail> DETAILS = load().details;

    private final StimateServer server;
    private final StimateTables tables;

    StimateDocumentDetails(StimateServer server) {
        this.server = server;
        this.tables = new StimateTables(server);
        server.data.addPart("/stimate-documentdetails.json");
    }

    private static Settings load() {
        try (InputStream in = StimateDocumentDetails.class.getResourceAsStream("/stimate-documentdetails.json")) {
            return new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Settings.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Detail detail(String docCfgId) {
        return DETAILS.stream().filter(d -> d.docCfgId.equals(docCfgId)).findFirst().orElse(null);
    }

    /** The layout's details of a document table: one item a detail table, by its name (none: no details node). */
    static void layout(Configuration config, Table table, NodeBuilder layout) {
        List<Detail> details = DETAILS.stream().filter(d -> d.master.equals(table.objType)).collect(Collectors.toList());
        if (details.isEmpty()) {
            return;
        }
        NodeBuilder items = NodeBuilders.node("details").flags(Node.FLAG_ARRAY);
        details.forEach(d -> items.nodes(NodeBuilders.node("item").attr("docCfgId", d.docCfgId).attr("name", config.table("documents", d.docCfgId).name)));
        layout.nodes(items);
    }

    @Override
    public Node answer(Request request) {
        Detail detail = detail(String.valueOf(request.params.get("DocCfgID")));
        if (detail == null) {
            return null;
        }
        Table table = server.session(request).config.table("documents", detail.docCfgId);
        switch (request.route) {
            case "documents~getdocumentlayout": {
                // the detail's columns but its parent column; a detail that takes files says so
                List<String> columns = new ArrayList<>(table.columns);
                columns.remove(detail.parentColumn);
                NodeBuilder layout = NodeBuilders.node("Result").attr("Name", table.name).attr("ImageFields", String.join(",", table.imageFields))
                        .nodes(StimateTables.columns(table, columns));
                return (detail.attachFiles ? layout.attr("CanAttachFiles", "1") : layout).build();
            }
            case "documents~handledocument": {
                // the records of the document ParentID
                String parent = String.valueOf(request.params.get("ParentID"));
                int parentColumn = table.columns.indexOf(detail.parentColumn);
                tables.filter(request, table, r -> parent.equals(r.values.get(parentColumn)));
                return tables.handleTable(table, request);
            }
            case "documents~attachfiles":
                return attachFiles(detail, table, request);
            default:
                return null;
        }
    }

    /** A new record of a detail belongs to the document it was added under (ParentID). */
    @Override
    public void recordsChanged(Request request, Table table, List<Record> records, String event) {
        Detail detail = detail(table.objType);
        if (detail == null || !"documents".equals(table.module) || request.params.get("ParentID") == null) {
            return;
        }
        int parentColumn = table.columns.indexOf(detail.parentColumn);
        records.stream().filter(r -> r.values.get(parentColumn).isEmpty()).forEach(r -> r.values.set(parentColumn, request.params.get("ParentID")));
    }

    /**
     * AttachFiles: each file of the content's Files (its Name and data) a new record of the document MasterID, its name
     * and size in the detail's columns, an empty file left out; then the detail's program plays, or the one that
     * refuses the empty files.
     */
    private Node attachFiles(Detail detail, Table table, Request request) {
        if (!detail.attachFiles) {
            throw new StimateError("К таблице " + table.name + " файлы не прикрепляются");
        }
        String master = request.params.get("MasterID");
        if (master == null || master.isEmpty() || server.session(request).config.table("documents", detail.master).record(master) == null) {
            throw new StimateError("Документ " + master + " не найден");
        }
        Node filesNode = request.content == null ? null : request.content.getFirstNode("Files");
        List<Record> added = new ArrayList<>();
        List<String> empty = new ArrayList<>();
        for (Node file : filesNode == null ? Collections.<Node>emptyList() : filesNode.getNodes()) {
            byte[] bytes = file.getData() == null ? new byte[0] : file.getData();
            if (bytes.length == 0) {
                // an empty file is not attached: the program that refuses it names it
                empty.add(file.getAttributeFirstValue("Name"));
                continue;
            }
            Record record = table.add();
            record.values.addAll(Collections.nCopies(table.columns.size(), ""));
            record.values.set(table.columns.indexOf(detail.parentColumn), master);
            record.values.set(table.columns.indexOf(detail.fileColumn), file.getAttributeFirstValue("Name"));
            record.values.set(table.columns.indexOf(detail.sizeColumn), String.valueOf(bytes.length));
            added.add(record);
        }
        server.recordsChanged(request, table, added, "Изменение записи");
        if (empty.isEmpty()) {
            return (Node) server.callbacks.play(server.session(request), request, detail.attached);
        }
        StimateCallbacks.Program refused = new StimateCallbacks.Program();
        refused.name = detail.refused.name;
        refused.steps = detail.refused.steps;
        refused.result = detail.refused.result;
        StimateCallbacks.Param files = new StimateCallbacks.Param();
        files.name = detail.refused.params.get(0).name;
        files.value = String.join(", ", empty);
        refused.params.add(files);
        return (Node) server.callbacks.play(server.session(request), request, refused);
    }
}
