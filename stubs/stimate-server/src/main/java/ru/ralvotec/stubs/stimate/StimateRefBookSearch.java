/*
 * Part of the Stimate server stand-in (see StimateServer): the search of the reference books that
 * stimate-refsearch.json names (<module>~GetSearchParams: the table's columns as the search's fields, their values set
 * by programs~SetParamProperty on the search's path; <module>~InitSearch: the next record after Index whose values
 * hold each value set; StopSearch), the group of a record (<module>~GetDialogParams with ObjRef: NodeID), the groups
 * of the banks the file puts them in, and the departments' dialog (departments~GetDialogParams).
 */
package ru.ralvotec.stubs.stimate;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.Gson;

import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.abi.gateway.protocol.stiml.NodeBuilders;
import ru.ralvotec.abi.gateway.protocol.stiml.NodeBuilders.NodeBuilder;
import ru.ralvotec.stubs.stimate.StimateData.Configuration;
import ru.ralvotec.stubs.stimate.StimateData.Group;
import ru.ralvotec.stubs.stimate.StimateData.Record;
import ru.ralvotec.stubs.stimate.StimateData.Table;
import ru.ralvotec.stubs.stimate.StimateServer.Request;
import ru.ralvotec.stubs.stimate.StimateServer.StimateError;

class StimateRefBookSearch implements StimateArea {

    /** The search's path: Search\<module>\<object type>. */
    private static final String PATH = "Search\\";
    /** The dialog of the departments (a CLSID the program opens its departments' view for). */
    private static final String DEPARTMENTS_DIALOG = "{C79B4449-B9CE-41C2-A28F-FB40EBA7E9DA}";

    /** A table that is searched: its fields and the column a record found is named by. */
    static class Search {
        String config;
        String module;
        String objType;
        List<String> fields = new ArrayList<>();
        String nameField;
    }

    /** Groups the file adds to a table, and the group of each of its records (by key). */
    static class TableGroups {
        String config;
        String module;
        String objType;
        List<Group> groups = new ArrayList<>();
        Map<String, String> records = new LinkedHashMap<>();
    }

    /** What stimate-refsearch.json holds. */
    static class Part {
        List<Search> searches = new ArrayList<>();
        List<TableGroups> groups = new ArrayList<>();
    }

    private final StimateServer server;
    private final Part part;
    /** The values of the search's fields set by each session, by session and path. */
    private final Map<String, Map<String, String>> values = new ConcurrentHashMap<>();
    /** The searches running, by session: the path of each. */
    private final Map<String, String> running = new ConcurrentHashMap<>();

    StimateRefBookSearch(StimateServer server) {
        this.server = server;
        try (InputStream in = StimateRefBookSearch.class.getResourceAsStream("/stimate-refsearch.json")) {
            part = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Part.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (TableGroups tableGroups : part.groups) {
            Table table = server.data.configuration(tableGroups.config).table(tableGroups.module, tableGroups.objType);
            table.groups.addAll(tableGroups.groups);
            tableGroups.records.forEach((key, group) -> table.record(key).group = group);
        }
    }

    @Override
    public Node answer(Request request) {
        if ("departments~getdialogparams".equals(request.route)) {
            // the departments' dialog: the program's view of the departments, titled by their table
            Table departments = server.session(request).config.table("departments", "2773");
            return NodeBuilders.node("Result").attr("Title", departments.name).attr("CLSID", DEPARTMENTS_DIALOG).build();
        }
        if ("programs~setparamproperty".equals(request.route)) {
            String path = request.params.get("Path");
            return path != null && path.startsWith(PATH) ? setValue(request, path) : null;
        }
        Search search = part.searches.stream().filter(s -> s.module.equalsIgnoreCase(request.module)).findFirst().orElse(null);
        if (search == null) {
            return null;
        }
        switch (request.action) {
            case "getsearchparams":
                return searchParams(request);
            case "initsearch":
                return initSearch(request);
            case "stopsearch":
                server.session(request);
                running.remove(request.sessionId);
                return new Node("Result");
            case "getdialogparams":
                return request.params.get("ObjRef") == null || request.params.get("ObjRef").isEmpty() ? null : recordGroup(request);
            default:
                return null;
        }
    }

    /** The searched table of the module a request names, the one whose group (or itself as the tree's group) GroupID is. */
    private Search search(Request request, String groupId) {
        Configuration config = server.session(request).config;
        Search first = null;
        for (Search search : part.searches) {
            if (search.module.equalsIgnoreCase(request.module) && search.config.equalsIgnoreCase(config.name)) {
                Table table = config.table(search.module, search.objType);
                if (table.objType.equals(groupId) || table.group(groupId) != null) {
                    return search;
                }
                first = first == null ? search : first;
            }
        }
        return first;
    }

    /** GetSearchParams (GroupID): the table's fields, each with the value the session set, on the search's path. */
    private Node searchParams(Request request) {
        Search search = search(request, request.params.getOrDefault("GroupID", ""));
        if (search == null) {
            return null;
        }
        String path = PATH + search.module + "\\" + search.objType;
        Map<String, String> set = values.getOrDefault(request.sessionId + "~" + path, Map.of());
        NodeBuilder items = NodeBuilders.node("Items").flags(Node.FLAG_ARRAY);
        for (String field : search.fields) {
            items.nodes(NodeBuilders.node("item").attr("ID", field).attr("Name", field).attr("Title", field)
                    .attr("Text", set.getOrDefault(field, "")).attr("DataType", "7"));
        }
        return NodeBuilders.node("Result").attr("Path", path).nodes(items).build();
    }

    /** A field's value (ID: the field, Value) set on the search's path, kept for the session. */
    private Node setValue(Request request, String path) {
        Search search = searchOfPath(request, path);
        String field = request.params.get("ID");
        if (!search.fields.contains(field)) {
            throw new StimateError("Параметр " + field + " не найден");
        }
        String value = request.params.getOrDefault("Value", "");
        values.computeIfAbsent(request.sessionId + "~" + path, k -> new ConcurrentHashMap<>()).put(field, value);
        NodeBuilder changed = NodeBuilders.node("Values").flags(Node.FLAG_ARRAY)
                .nodes(NodeBuilders.node("item").attr("ID", field).attr("Value", value).attr("ObjRef", value));
        return NodeBuilders.node("Result").attr("ID", field).nodes(changed).build();
    }

    private Search searchOfPath(Request request, String path) {
        Configuration config = server.session(request).config;
        String[] parts = path.substring(PATH.length()).split("\\\\");
        return part.searches.stream().filter(s -> s.config.equalsIgnoreCase(config.name) && parts.length == 2
                && s.module.equalsIgnoreCase(parts[0]) && s.objType.equals(parts[1])).findFirst()
                .orElseThrow(() -> new StimateError("Поиск " + path + " не найден"));
    }

    /**
     * InitSearch (Path, Index): the first record at or after Index (in the table's order) whose value of each field set
     * holds that value (case ignored), with the index to go on from; none found (or no field set): a Result without its
     * Result attribute.
     */
    private Node initSearch(Request request) {
        String path = request.params.getOrDefault("Path", "");
        Search search = searchOfPath(request, path);
        Table table = server.session(request).config.table(search.module, search.objType);
        Map<String, String> set = new LinkedHashMap<>();
        values.getOrDefault(request.sessionId + "~" + path, Map.of()).forEach((field, value) -> {
            if (!value.trim().isEmpty()) {
                set.put(field, value.trim().toLowerCase());
            }
        });
        running.put(request.sessionId, path);
        int from = StimateServer.intParam(request, "Index");
        // no value set: a search with no conditions, which finds none
        for (int i = set.isEmpty() ? table.records.size() : Math.max(from, 0); i < table.records.size(); i++) {
            Record record = table.records.get(i);
            if (set.entrySet().stream().allMatch(e -> record.values.get(table.columns.indexOf(e.getKey())).toLowerCase().contains(e.getValue()))) {
                return NodeBuilders.node("Result").attr("Result", "1").attr("Index", String.valueOf(i + 1))
                        .attr("Name", record.values.get(table.columns.indexOf(search.nameField))).attr("ObjRef", record.key).build();
            }
        }
        running.remove(request.sessionId);
        return new Node("Result");
    }

    /** GetDialogParams (ObjType, ObjRef): the table's title and the group of the record (NodeID), the table itself when it has none. */
    private Node recordGroup(Request request) {
        Configuration config = server.session(request).config;
        String objRef = request.params.get("ObjRef");
        String objType = request.params.getOrDefault("ObjType", "");
        Search search = part.searches.stream().filter(s -> s.module.equalsIgnoreCase(request.module) && s.config.equalsIgnoreCase(config.name)
                && (objType.isEmpty() || "0".equals(objType) || s.objType.equals(objType))).findFirst().orElse(null);
        Table table = search == null ? null : config.table(search.module, search.objType);
        Record record = table == null ? null : table.record(objRef);
        if (record == null) {
            return null;
        }
        // a table's object type asked is a grid dialog, as StimateRefBooks answers
        NodeBuilder result = NodeBuilders.node("Result").attr("Title", table.name);
        if (table.objType.equals(objType)) {
            result.attr("DlgType", "grid");
        }
        return result.attr("NodeID", record.group == null ? table.objType : record.group).build();
    }
}
