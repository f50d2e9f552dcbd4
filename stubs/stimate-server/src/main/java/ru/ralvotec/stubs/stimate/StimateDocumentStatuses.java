/*
 * Part of the Stimate server stand-in (see StimateServer): the statuses of documents. A document type's statuses are
 * those the configurator's data gives it (doccfg 24051, grouped by the type's key in doccfg's table of types); which
 * document tables have statuses, the icon of each status and the status of each document are in
 * stimate-docstatuses.json, a document it names none for (a new one) having its type's first status.
 * documents~GetDocumentLayout (StimateTables) sends HasStatus, the Status list and a Status column, the records
 * (StimateTables.recordSet) a Status value (the status's name, its key as the value's id); documents~GetStatusList
 * lists the statuses with the document's own ticked, documents~ChangeStatus sets the status of the documents it names.
 */
package ru.ralvotec.stubs.stimate;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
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

class StimateDocumentStatuses implements StimateArea {

    /** The records' attribute and the grid's column of a document's status. */
    static final String STATUS = "Status";
    private static final String DOC_CFG_STATUSES = "24051";
    /** The image set (16x16) whose icon a status list shows beside each status; the card's button takes it at 25x25. */
    private static final String ICONS = "161601";
    /** A column's option bit: the card shows no field for it (the card's status button shows the status). */
    private static final int HIDDEN_IN_CARD = 0x0200;

    /** What stimate-docstatuses.json holds: the document tables with statuses of each configuration. */
    static class Settings {
        List<ConfigurationStatuses> configurations = new ArrayList<>();
    }

    static class ConfigurationStatuses {
        String name;
        List<TableStatuses> documents = new ArrayList<>();
    }

    /** A document table with statuses: each status's icon (by its name) and each document's status (its name, by key). */
    static class TableStatuses {
        String objType;
        Map<String, Integer> images = new HashMap<>();
        Map<String, String> records = new HashMap<>();
        transient Configuration config;
    }

    /** The document tables with statuses, of every server's data: the table protocol's record sets know them by table. */
    private static final Map<Table, TableStatuses> TABLES = Collections.synchronizedMap(new WeakHashMap<>());

    private final StimateServer server;

    StimateDocumentStatuses(StimateServer server) {
        this.server = server;
        Settings settings;
        try (InputStream in = StimateDocumentStatuses.class.getResourceAsStream("/stimate-docstatuses.json")) {
            settings = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Settings.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (ConfigurationStatuses part : settings.configurations) {
            Configuration config = server.data.configuration(part.name);
            for (TableStatuses statuses : part.documents) {
                statuses.config = config;
                statuses.records = new ConcurrentHashMap<>(statuses.records);
                TABLES.put(config.table("documents", statuses.objType), statuses);
            }
        }
    }

    @Override
    public Node answer(Request request) {
        switch (request.route) {
            case "documents~getstatuslist": {
                Table table = server.session(request).config.table("documents", request.params.get("DocCfgID"));
                // no document (DocID 0): none ticked
                Record document = table.record(String.valueOf(request.params.get("DocID")));
                Record current = document == null ? null : status(table, document);
                NodeBuilder list = NodeBuilders.node("Result").flags(Node.FLAG_ARRAY);
                TableStatuses statuses = TABLES.get(table);
                for (Record status : statuses(table)) {
                    list.nodes(NodeBuilders.node("item").attr("Caption", name(statuses, status))
                            .attr("Image", StimateImages.path(statuses.config, ICONS, image(statuses, status)))
                            .attr("Status", status.key).attr("CurrentState", status == current ? "1" : "0"));
                }
                return list.build();
            }
            case "documents~changestatus":
                return changeStatus(request);
            default:
                return null;
        }
    }

    /** ChangeStatus: the documents DocID names (comma-separated) get the status Status of their type. */
    private Node changeStatus(Request request) {
        Table table = server.session(request).config.table("documents", request.params.get("DocCfgID"));
        List<Record> statuses = statuses(table);
        if (statuses.isEmpty()) {
            throw new StimateError("У документов «" + table.name + "» нет статусов");
        }
        String key = request.params.get("Status");
        Record status = statuses.stream().filter(s -> s.key.equals(key)).findFirst()
                .orElseThrow(() -> new StimateError("Статус " + key + " документов «" + table.name + "» не найден"));
        List<Record> documents = new ArrayList<>();
        for (String id : String.valueOf(request.params.get("DocID")).split(",")) {
            Record document = table.record(id);
            if (document == null) {
                throw new StimateError("Документ " + id + " не найден");
            }
            documents.add(document);
        }
        TableStatuses tableStatuses = TABLES.get(table);
        documents.forEach(d -> tableStatuses.records.put(d.key, name(tableStatuses, status)));
        return NodeBuilders.node("Result").attr("Result", "1").build();
    }

    /** The statuses of a table's document type, in the configurator's order; none for a table without statuses. */
    private static List<Record> statuses(Table table) {
        TableStatuses statuses = TABLES.get(table);
        if (statuses == null) {
            return Collections.emptyList();
        }
        Record type = statuses.config.table("doccfg", "doccfg").records.stream().filter(r -> r.values.get(0).equals(table.objType))
                .findFirst().orElse(null);
        if (type == null) {
            return Collections.emptyList();
        }
        return statuses.config.table("doccfg", DOC_CFG_STATUSES).records.stream().filter(r -> type.key.equals(r.group))
                .collect(Collectors.toList());
    }

    private static String name(TableStatuses statuses, Record status) {
        return status.values.get(statuses.config.table("doccfg", DOC_CFG_STATUSES).columns.indexOf("Name"));
    }

    private static int image(TableStatuses statuses, Record status) {
        return statuses.images.getOrDefault(name(statuses, status), 0);
    }

    /** A document's status: the one of its name, else (a new document, a status renamed) its type's first. */
    private static Record status(Table table, Record document) {
        TableStatuses statuses = TABLES.get(table);
        List<Record> list = statuses(table);
        String name = document.key == null ? null : statuses.records.get(document.key);
        return list.stream().filter(s -> name(statuses, s).equals(name)).findFirst().orElse(list.get(0));
    }

    /** Whether a table's records carry a status (StimateTables.recordSet). */
    static boolean hasStatus(Table table) {
        return !statuses(table).isEmpty();
    }

    /** A record's status value in its record set: the status's name, its key as the value's id; a group row has none. */
    static void value(Table table, Record document, NodeBuilder data) {
        if (document instanceof StimateGrouping.GroupRow) {
            data.rowAttr("", 0);
            return;
        }
        Record status = status(table, document);
        data.rowAttr(name(TABLES.get(table), status), Long.parseLong(status.key));
    }

    /** A document table's layout: HasStatus, the Status list (each status's icon as its index) and the status column. */
    static void layout(Table table, NodeBuilder layout, NodeBuilder columns) {
        List<Record> list = statuses(table);
        if (list.isEmpty()) {
            return;
        }
        TableStatuses statuses = TABLES.get(table);
        NodeBuilder items = NodeBuilders.node("Status").flags(Node.FLAG_ARRAY);
        for (Record status : list) {
            items.nodes(NodeBuilders.node("item").attr("Caption", name(statuses, status))
                    .attr("Image", String.valueOf(image(statuses, status))).attr("Status", status.key));
        }
        layout.attr("HasStatus", "1").nodes(items);
        columns.nodes(NodeBuilders.node("item").attr("FieldName", STATUS).attr("Title", "Статус")
                .attr("Options", String.valueOf(HIDDEN_IN_CARD)));
    }
}
