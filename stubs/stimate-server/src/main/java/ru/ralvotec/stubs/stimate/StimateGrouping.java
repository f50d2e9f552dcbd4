/*
 * Part of the Stimate server stand-in (see StimateServer): the grouping of a table's records in the generic table
 * protocol of StimateTables (its commands GroupRecords and CollapseGroup: group rows of each value of the grouped
 * columns, with their records under them, collapsed and expanded) and its tree tables (a layout's tree column, the
 * records under a record, <module>~RecordCollapsed). Which columns of which tables may be grouped, and their tree
 * columns, are in stimate-grouping.json.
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
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import com.google.gson.Gson;

import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.abi.gateway.protocol.stiml.NodeBuilders;
import ru.ralvotec.abi.gateway.protocol.stiml.NodeBuilders.NodeBuilder;
import ru.ralvotec.stubs.stimate.StimateData.Configuration;
import ru.ralvotec.stubs.stimate.StimateData.Record;
import ru.ralvotec.stubs.stimate.StimateData.Table;
import ru.ralvotec.stubs.stimate.StimateServer.Request;
import ru.ralvotec.stubs.stimate.StimateServer.StimateError;

class StimateGrouping implements StimateArea {

    /** A column's option bit: the grid may group the table's records by it. */
    static final int CAN_GROUP = 0x2000;
    /** A row's state bits: it has rows under it (a group, or a record of a tree with records under it); they are hidden. */
    private static final int GROUPED = 0x20;
    private static final int COLLAPSED = 0x80;
    private static final String NUMBER = "-?\\d+(\\.\\d+)?";

    /** What stimate-grouping.json holds, by module/object type of a table. */
    static class Settings {
        /** The columns a table's records may be grouped by. */
        Map<String, List<String>> groupable = new HashMap<>();
        /** A table's tree column (a column of type Level). */
        Map<String, String> treeColumns = new HashMap<>();
        /** The records under a record of a tree table: each record's key and its parent's. */
        Map<String, Map<String, String>> parents = new HashMap<>();
    }

    /** A group row of a grouped table: the values of its group's columns, down to its level. */
    static class GroupRow extends Record {
        String title;
        int level;
        boolean collapsed;
        List<String> path;
    }

    private static final Settings SETTINGS = load();

    /** The grouping of each session's table (session~module~object type): its columns, "-" before one grouping it downwards. */
    private static final Map<String, List<String>> GROUPINGS = new ConcurrentHashMap<>();
    /** The collapsed groups of each session's grouped table, by the values of their columns. */
    private static final Map<String, Set<List<String>>> COLLAPSED_GROUPS = new ConcurrentHashMap<>();
    /** The level of each record under a group or a record, as the rows a request sees last put it. */
    private static final Map<Record, Integer> LEVELS = Collections.synchronizedMap(new WeakHashMap<>());
    /** The state of each record of a tree with records under it (GROUPED, COLLAPSED), as the rows a request sees last put it. */
    private static final Map<Record, Integer> STATES = Collections.synchronizedMap(new WeakHashMap<>());
    /** The collapsed records of each session's tree table, by key. */
    private static final Map<String, Set<String>> COLLAPSED_RECORDS = new ConcurrentHashMap<>();
    /** The parent of each record of a tree table, by key, as the data has them and as records are added. */
    private static final Map<Table, Map<String, String>> PARENTS = Collections.synchronizedMap(new WeakHashMap<>());
    /** The record a session's new record of a tree table goes under (CreateRecord), and the largest key before it. */
    private static final Map<String, String[]> NEW_RECORD_PARENTS = new ConcurrentHashMap<>();

    private final StimateServer server;

    StimateGrouping(StimateServer server) {
        this.server = server;
        server.data.addPart("/stimate-grouping.json");
    }

    private static Settings load() {
        try (InputStream in = StimateGrouping.class.getResourceAsStream("/stimate-grouping.json")) {
            return new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Settings.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public Node answer(Request request) {
        if (!"recordcollapsed".equals(request.action)) {
            return null;
        }
        // a tree table's record (RecordIndex, among the rows the session sees) collapsed or expanded in turn
        Configuration config = server.session(request).config;
        Table table = "documents".equals(request.module) ? config.table("documents", request.params.get("DocCfgID"))
                : config.table(request.module, request.params.get("ObjType"));
        List<Record> rows = rows(table, request, table.records);
        int index = Integer.parseInt(request.params.getOrDefault("RecordIndex", "-1"));
        if (index < 0 || index >= rows.size() || (STATES.getOrDefault(rows.get(index), 0) & GROUPED) == 0) {
            throw new StimateError("Под строкой " + index + " нет записей");
        }
        Set<String> collapsed = COLLAPSED_RECORDS.computeIfAbsent(key(table, request), k -> ConcurrentHashMap.newKeySet());
        if (!collapsed.remove(rows.get(index).key)) {
            collapsed.add(rows.get(index).key);
        }
        return NodeBuilders.node("Result").attr("RecordIndex", String.valueOf(index)).build();
    }

    private static String tableKey(Table table) {
        return table.module + "/" + table.objType;
    }

    private static String key(Table table, Request request) {
        return request.sessionId + "~" + table.module + "~" + table.objType;
    }

    /** A column's option bits of grouping: CAN_GROUP for a column the data lets group its table. */
    static int options(Table table, String column) {
        return SETTINGS.groupable.getOrDefault(tableKey(table), Collections.emptyList()).contains(column) ? CAN_GROUP : 0;
    }

    /** A layout's column node: typed Level when it is its table's tree column. */
    static NodeBuilder column(Table table, String column, NodeBuilder item) {
        return column.equals(SETTINGS.treeColumns.get(tableKey(table))) ? item.attr("Type", "Level") : item;
    }

    /** A record set's item: a group row with its title, level and state; a record under a group with its level. */
    static NodeBuilder item(Record record, NodeBuilder item) {
        if (record instanceof GroupRow) {
            GroupRow group = (GroupRow) record;
            return item.attr("RecordTitle", group.title).attr("RecordLevel", String.valueOf(group.level))
                    .attr("RecordState", String.valueOf(GROUPED | (group.collapsed ? COLLAPSED : 0)));
        }
        Integer level = LEVELS.get(record);
        Integer state = STATES.get(record);
        return level == null ? item : item.attr("RecordLevel", String.valueOf(level)).attr("RecordState", String.valueOf(state == null ? 0 : state));
    }

    /**
     * The rows a request sees of a table: its records as they are, or, grouped, a group row for each value of the
     * first grouped column with, under it, the groups of the next column or the records of that value (none under a
     * collapsed group).
     */
    static List<Record> rows(Table table, Request request, List<Record> records) {
        List<String> fields = GROUPINGS.get(key(table, request));
        Map<String, String> parents = parents(table);
        if ((fields == null || fields.isEmpty()) && parents != null) {
            List<Record> rows = new ArrayList<>();
            tree(records, parents, null, 0, COLLAPSED_RECORDS.getOrDefault(key(table, request), Collections.emptySet()), rows);
            return rows;
        }
        if (fields == null || fields.isEmpty()) {
            records.forEach(LEVELS::remove);
            return records;
        }
        List<Record> rows = new ArrayList<>();
        group(table, records, fields, 0, new ArrayList<>(), COLLAPSED_GROUPS.getOrDefault(key(table, request), Collections.emptySet()), rows);
        return rows;
    }

    private static void group(Table table, List<Record> records, List<String> fields, int level, List<String> path,
            Set<List<String>> collapsed, List<Record> rows) {
        String field = fields.get(level);
        boolean down = field.startsWith("-");
        int column = table.columns.indexOf(down ? field.substring(1) : field);
        Map<String, List<Record>> groups = new LinkedHashMap<>();
        records.forEach(r -> groups.computeIfAbsent(r.values.get(column), v -> new ArrayList<>()).add(r));
        List<String> values = new ArrayList<>(groups.keySet());
        Comparator<String> order = StimateGrouping::compareValues;
        values.sort(down ? order.reversed() : order);
        int titleColumn = titleColumn(table);
        for (String value : values) {
            List<Record> members = groups.get(value);
            GroupRow row = new GroupRow();
            row.level = level;
            row.path = new ArrayList<>(path);
            row.path.add(value);
            row.collapsed = collapsed.contains(row.path);
            row.title = table.columns.get(column) + ": " + (value.isEmpty() ? "(пусто)" : value) + ", записей: " + members.size();
            row.values.addAll(Collections.nCopies(table.columns.size(), ""));
            row.values.set(column, value);
            row.values.set(titleColumn, row.title);
            rows.add(row);
            if (row.collapsed) {
                continue;
            }
            if (level + 1 < fields.size()) {
                group(table, members, fields, level + 1, row.path, collapsed, rows);
            } else {
                members.forEach(r -> LEVELS.put(r, level + 1));
                members.forEach(r -> STATES.put(r, 0));
                rows.addAll(members);
            }
        }
    }

    /** The parents of a tree table's records, null for a table that is no tree. */
    private static Map<String, String> parents(Table table) {
        Map<String, String> data = SETTINGS.parents.get(tableKey(table));
        return data == null ? null : PARENTS.computeIfAbsent(table, t -> new ConcurrentHashMap<>(data));
    }

    /**
     * CreateRecord of a tree table: its new record goes under the row RecordIndex names (Child=1), or beside it,
     * under the same record; none: at the top.
     */
    static void created(Table table, Request request, List<Record> rows) {
        Map<String, String> parents = parents(table);
        if (parents == null) {
            return;
        }
        int index = request.content.hasAttribute("RecordIndex") ? Integer.parseInt(request.content.getAttributeFirstValue("RecordIndex")) : -1;
        Record row = index >= 0 && index < rows.size() ? rows.get(index) : null;
        String parent = row == null || row.key == null ? null : "1".equals(request.content.getAttributeFirstValue("Child")) ? row.key : parents.get(row.key);
        int last = table.records.stream().mapToInt(r -> Integer.parseInt(r.key)).max().orElse(0);
        NEW_RECORD_PARENTS.put(key(table, request), new String[] { parent, String.valueOf(last) });
    }

    /** CreateRecordCopy of a tree table: the copy goes under its original's parent. */
    static void copied(Table table, Record record, Record copy) {
        Map<String, String> parents = parents(table);
        if (parents != null && parents.get(record.key) != null) {
            parents.put(copy.key, parents.get(record.key));
        }
    }

    /** PostRecord of a tree table: a new record posted goes under the record its CreateRecord named. */
    static void posted(Table table, Request request, List<Record> posted) {
        Map<String, String> parents = parents(table);
        String[] created = NEW_RECORD_PARENTS.get(key(table, request));
        if (parents == null || created == null || created[0] == null) {
            return;
        }
        for (Record record : posted) {
            if (Integer.parseInt(record.key) > Integer.parseInt(created[1])) {
                parents.put(record.key, created[0]);
                NEW_RECORD_PARENTS.remove(key(table, request));
            }
        }
    }

    /**
     * The records of a tree table under a record (parent; null: the top, with the records whose parent is none of
     * them), each followed by those under it unless it is collapsed.
     */
    private static void tree(List<Record> records, Map<String, String> parents, Record parent, int level, Set<String> collapsed, List<Record> rows) {
        for (Record record : records) {
            String parentKey = parents.get(record.key);
            boolean under = parent == null ? parentKey == null || records.stream().noneMatch(r -> r.key.equals(parentKey))
                    : parent.key.equals(parentKey);
            if (!under) {
                continue;
            }
            boolean hasChildren = records.stream().anyMatch(r -> record.key.equals(parents.get(r.key)));
            LEVELS.put(record, level);
            STATES.put(record, hasChildren ? GROUPED | (collapsed.contains(record.key) ? COLLAPSED : 0) : 0);
            rows.add(record);
            if (hasChildren && !collapsed.contains(record.key)) {
                tree(records, parents, record, level + 1, collapsed, rows);
            }
        }
    }

    /** The column a group row shows its title in: the table's tree column, else its first column but an image's. */
    private static int titleColumn(Table table) {
        String tree = SETTINGS.treeColumns.get(tableKey(table));
        if (tree != null && table.columns.contains(tree)) {
            return table.columns.indexOf(tree);
        }
        for (int i = 0; i < table.columns.size(); i++) {
            if (!table.imageFields.contains(table.columns.get(i))) {
                return i;
            }
        }
        return 0;
    }

    /**
     * The grouping commands of the generic table protocol, null for the others: GroupRecords (Fields: the columns,
     * "Получатель;-Сумма", a column's ".attribute" aside; none: no grouping; RecordIndex: the row to stand on)
     * answers the row the record then stands at and the rows' count; CollapseGroup (RecordIndex of a group row,
     * Collapsed) hides or shows the rows under it.
     */
    static Node command(Table table, Request request, Supplier<List<Record>> records) {
        Node content = request.content;
        String command = content == null ? null : content.getAttributeFirstValue("command");
        if ("GroupRecords".equalsIgnoreCase(command)) {
            List<Record> before = rows(table, request, records.get());
            int index = intAttr(content, "RecordIndex", -1);
            Record current = index >= 0 && index < before.size() ? before.get(index) : null;
            List<String> fields = new ArrayList<>();
            String value = content.getAttributeFirstValue("Fields");
            for (String field : value == null || value.isEmpty() ? new String[0] : value.split(";")) {
                String name = field.replaceFirst("^-", "").replaceFirst("\\..*$", "");
                if (!table.columns.contains(name)) {
                    throw new StimateError("Поле " + name + " не найдено");
                }
                fields.add((field.startsWith("-") ? "-" : "") + name);
            }
            GROUPINGS.put(key(table, request), fields);
            COLLAPSED_GROUPS.remove(key(table, request));
            List<Record> after = rows(table, request, records.get());
            return NodeBuilders.node("Result").attr("RecordIndex", String.valueOf(Math.max(0, after.indexOf(current))))
                    .attr("RecordCount", String.valueOf(after.size())).build();
        }
        if ("CollapseGroup".equalsIgnoreCase(command)) {
            List<Record> before = rows(table, request, records.get());
            int index = intAttr(content, "RecordIndex", -1);
            if (index < 0 || index >= before.size() || !(before.get(index) instanceof GroupRow)) {
                throw new StimateError("Строка " + index + " не группа");
            }
            GroupRow group = (GroupRow) before.get(index);
            Set<List<String>> collapsed = COLLAPSED_GROUPS.computeIfAbsent(key(table, request), k -> ConcurrentHashMap.newKeySet());
            if ("true".equalsIgnoreCase(content.getAttributeFirstValue("Collapsed")) || "1".equals(content.getAttributeFirstValue("Collapsed"))) {
                collapsed.add(group.path);
            } else {
                collapsed.remove(group.path);
            }
            return NodeBuilders.node("Result").attr("RecordIndex", String.valueOf(index))
                    .attr("RecordCount", String.valueOf(rows(table, request, records.get()).size())).build();
        }
        return null;
    }

    /** Two values of a column: as numbers where both are numbers, else as text. */
    private static int compareValues(String a, String b) {
        if (a.matches(NUMBER) && b.matches(NUMBER)) {
            return new BigDecimal(a).compareTo(new BigDecimal(b));
        }
        return a.compareTo(b);
    }

    private static int intAttr(Node node, String name, int defaultValue) {
        String value = node.getAttributeFirstValue(name);
        return value == null || value.isEmpty() ? defaultValue : Integer.parseInt(value);
    }
}
