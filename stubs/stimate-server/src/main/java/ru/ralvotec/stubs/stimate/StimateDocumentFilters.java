/*
 * Part of the Stimate server stand-in (see StimateServer): a document table's filter panel and group tree, over
 * stimate-docfilters.json. Its filter parameters (the layout's params/items, with the stored filter as params/filter,
 * and documents~GetQueryParams) take their values through programs~SetParamProperty on the path
 * Documents\Params\<object type>\<section>, kept for each user and section, and the table lists (StimateTables) only the records
 * whose columns hold them. Its groups (the layout's HasTree, the generic GetGroupTree) are chosen by
 * documents~SetTreeGroup, whose ParentID the program then sends: the table lists that group's records, and a record
 * added there joins it.
 */
package ru.ralvotec.stubs.stimate;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import com.google.gson.Gson;

import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.abi.gateway.protocol.stiml.NodeBuilders;
import ru.ralvotec.abi.gateway.protocol.stiml.NodeBuilders.NodeBuilder;
import ru.ralvotec.stubs.stimate.StimateData.Group;
import ru.ralvotec.stubs.stimate.StimateData.Record;
import ru.ralvotec.stubs.stimate.StimateData.Table;
import ru.ralvotec.stubs.stimate.StimateServer.Request;
import ru.ralvotec.stubs.stimate.StimateServer.Session;
import ru.ralvotec.stubs.stimate.StimateServer.StimateError;

class StimateDocumentFilters implements StimateArea {

    /** The path of a document table's filter parameters: Documents\Params\<object type>\<section>. */
    private static final String PATH = "Documents\\Params\\";
    /** A parameter's data type (of a parameter layout): a number, compared as one; any other is text, case aside. */
    private static final String NUMBER = "6";

    /** A filter parameter: the column whose values it holds. */
    static class Param {
        String id;
        String title;
        String column;
        String dataType;
    }

    /** What stimate-docfilters.json says of one table. */
    static class TableSettings {
        String configuration;
        String module;
        String objType;
        List<Group> groups = new ArrayList<>();
        /** The group of each record, by its key. */
        Map<String, String> recordGroups = new LinkedHashMap<>();
        List<Param> params = new ArrayList<>();
        /** The stored filter of a user in a section (<user>\<section id>): its values by parameter id. */
        Map<String, Map<String, String>> stored = new LinkedHashMap<>();
    }

    static class Settings {
        List<TableSettings> tables = new ArrayList<>();
    }

    private final StimateServer server;
    private final Settings settings;
    /** The stored filters: configuration~user~module~object type~section, the values by parameter id. */
    private final Map<String, Map<String, String>> values = new ConcurrentHashMap<>();

    StimateDocumentFilters(StimateServer server) {
        this.server = server;
        try (InputStream in = StimateDocumentFilters.class.getResourceAsStream("/stimate-docfilters.json")) {
            settings = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Settings.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (TableSettings tableSettings : settings.tables) {
            // a table of a configuration the data doesn't hold (another data file) is left alone
            Table table = server.data.configurations.stream().filter(c -> c.name.equalsIgnoreCase(tableSettings.configuration))
                    .flatMap(c -> c.tables(tableSettings.module).stream()).filter(t -> t.objType.equals(tableSettings.objType))
                    .findFirst().orElse(null);
            if (table == null) {
                continue;
            }
            table.groups.addAll(tableSettings.groups);
            table.records.forEach(r -> r.group = tableSettings.recordGroups.getOrDefault(r.key, r.group));
            tableSettings.stored.forEach((userSection, stored) -> {
                String[] parts = userSection.split("\\\\", 2);
                values.put(key(tableSettings.configuration, parts[0], table, parts.length > 1 ? parts[1] : null), new ConcurrentHashMap<>(stored));
            });
        }
    }

    @Override
    public Node answer(Request request) {
        switch (request.route) {
            case "documents~getqueryparams": {
                Table table = server.session(request).config.table("documents", request.params.get("DocCfgID"));
                TableSettings tableSettings = settings(table);
                if (tableSettings == null) {
                    throw new StimateError("У таблицы " + table.name + " нет параметров фильтра");
                }
                NodeBuilder result = NodeBuilders.node("Result");
                params(request, table, tableSettings, result);
                return result.build();
            }
            case "programs~setparamproperty": {
                String path = request.params.get("Path");
                return path != null && path.startsWith(PATH) ? setValue(request, path) : null;
            }
            case "documents~settreegroup": {
                // the group chosen in the tree (or the table, which holds them all) becomes the ParentID of the table's requests
                Table table = server.session(request).config.table("documents", request.params.get("DocCfgID"));
                String parentId = request.params.getOrDefault("ParentID", "");
                if (!parentId.equals(table.objType) && table.group(parentId) == null) {
                    throw new StimateError("Группа " + parentId + " не найдена");
                }
                return NodeBuilders.node("Result").attr("ParentID", parentId).build();
            }
            default:
                return null;
        }
    }

    /** The parts of a document table's layout (documents~GetDocumentLayout) this area switches on: HasTree, params. */
    void layout(Table table, Request request, NodeBuilder layout) {
        if (!table.groups.isEmpty()) {
            layout.attr("HasTree", "1");
        }
        TableSettings tableSettings = settings(table);
        if (tableSettings != null && !tableSettings.params.isEmpty()) {
            NodeBuilder params = NodeBuilders.node("params");
            params(request, table, tableSettings, params);
            layout.nodes(params);
        }
    }

    /**
     * The filter parameters with the user's stored values (items), each a column's values list where it is a list,
     * and the stored filter (filter: the fields with a value, each equal to it).
     */
    private void params(Request request, Table table, TableSettings tableSettings, NodeBuilder parent) {
        Map<String, String> stored = stored(request, table, request.params.get("SectionID"));
        NodeBuilder items = NodeBuilders.node("items").flags(Node.FLAG_ARRAY);
        NodeBuilder fields = NodeBuilders.node("fields").flags(Node.FLAG_ARRAY);
        for (Param param : tableSettings.params) {
            String value = stored.getOrDefault(param.id, "");
            NodeBuilder item = NodeBuilders.node("item").attr("ID", param.id).attr("Name", param.column).attr("Title", param.title)
                    .attr("DataType", param.dataType).attr("Text", value);
            items.nodes(item);
            if (!value.isEmpty()) {
                fields.nodes(NodeBuilders.node("item").attr("paramId", param.id).nodes(NodeBuilders.node("expressions").flags(Node.FLAG_ARRAY)
                        .nodes(NodeBuilders.node("item").attr("operation", "Equals").attr("value", value))));
            }
        }
        parent.nodes(items, NodeBuilders.node("filter").nodes(fields));
    }

    /** The parameter (ID) of a table's filter. */
    private Param param(Request request, Table table) {
        TableSettings tableSettings = settings(table);
        String id = request.params.get("ID");
        return (tableSettings == null ? Collections.<Param>emptyList() : tableSettings.params).stream().filter(p -> p.id.equals(id))
                .findFirst().orElseThrow(() -> new StimateError("Параметр " + id + " не найден"));
    }

    private Table pathTable(Request request, String path) {
        String[] parts = path.split("\\\\");
        return server.session(request).config.table("documents", parts.length > 2 ? parts[2] : "");
    }

    /** The section a path names: Documents\Params\<object type>\<section>. */
    private static String pathSection(String path) {
        String[] parts = path.split("\\\\");
        return parts.length > 3 ? parts[3] : null;
    }

    /**
     * programs~SetParamProperty of a document table's filter: ID the parameter, Value its text (none: cleared); answers
     * the value kept.
     */
    private Node setValue(Request request, String path) {
        Table table = pathTable(request, path);
        String id = param(request, table).id;
        Map<String, String> stored = stored(request, table, pathSection(path));
        String value = request.params.get("Value") == null ? "" : request.params.get("Value").trim();
        // a number's parameter keeps no text that is not a number: its value answered empty, the filter without it
        if (NUMBER.equals(param(request, table).dataType) && !sameNumber(value, value)) {
            value = "";
        }
        if (value.isEmpty()) {
            stored.remove(id);
        } else {
            stored.put(id, value);
        }
        return NodeBuilders.node("Result").attr("ID", id).nodes(NodeBuilders.node("Values").flags(Node.FLAG_ARRAY)
                .nodes(NodeBuilders.node("item").attr("ID", id).attr("Value", value).attr("ObjRef", value))).build();
    }

    /**
     * The filter a request of a document table sees, beside the one (none: null) an area set: the group of its
     * ParentID with the groups under it, and the stored filter's values, each in its column (a number equal as a
     * number).
     */
    Predicate<Record> filter(Table table, Request request, Predicate<Record> areaFilter) {
        if (!"documents".equalsIgnoreCase(table.module)) {
            return areaFilter;
        }
        Predicate<Record> filter = r -> true;
        boolean filtered = false;
        String parentId = request.params.get("ParentID");
        if (parentId != null && table.group(parentId) != null) {
            List<String> groups = table.groupAndSubgroups(parentId);
            filter = filter.and(r -> groups.contains(r.group));
            filtered = true;
        }
        TableSettings tableSettings = settings(table);
        Map<String, String> stored = tableSettings == null ? Collections.emptyMap() : stored(request, table, request.params.get("SectionID"));
        for (Param param : tableSettings == null ? Collections.<Param>emptyList() : tableSettings.params) {
            String value = stored.get(param.id);
            if (value == null || value.isEmpty()) {
                continue;
            }
            int column = column(table, param);
            filter = filter.and(r -> NUMBER.equals(param.dataType) ? sameNumber(r.values.get(column), value) : r.values.get(column).equalsIgnoreCase(value));
            filtered = true;
        }
        return !filtered ? areaFilter : areaFilter == null ? filter : filter.and(areaFilter);
    }

    private static boolean sameNumber(String a, String b) {
        try {
            return new BigDecimal(a.replace(',', '.').replace(" ", "")).compareTo(new BigDecimal(b.replace(',', '.').replace(" ", ""))) == 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** A record added to a document table while one of its groups is chosen (ParentID) joins that group. */
    @Override
    public void recordsChanged(Request request, Table table, List<Record> records, String event) {
        String parentId = request.params.get("ParentID");
        if ("documents".equalsIgnoreCase(table.module) && parentId != null && table.group(parentId) != null) {
            records.stream().filter(r -> r.group == null).forEach(r -> r.group = parentId);
        }
    }

    private TableSettings settings(Table table) {
        return settings.tables.stream().filter(t -> t.module.equalsIgnoreCase(table.module) && t.objType.equals(table.objType))
                .findFirst().orElse(null);
    }

    private static int column(Table table, Param param) {
        int column = table.columns.indexOf(param.column);
        if (column < 0) {
            throw new StimateError("Поле " + param.column + " не найдено");
        }
        return column;
    }

    /** The user's stored filter of a table in a section. */
    private Map<String, String> stored(Request request, Table table, String section) {
        Session session = server.session(request);
        return values.computeIfAbsent(key(session.config.name, session.user.name, table, section), k -> new ConcurrentHashMap<>());
    }

    private static String key(String configuration, String user, Table table, String section) {
        return configuration + "~" + user + "~" + table.module + "~" + table.objType + "~" + (section == null ? "" : section);
    }
}
