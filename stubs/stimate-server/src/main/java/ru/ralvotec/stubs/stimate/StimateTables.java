/*
 * Part of the Stimate server stand-in (see StimateServer): the generic table protocol of any module and object
 * type its data holds (<module>~GetTableLayout, HandleTable, HandleRecords, GetGroupTree, ChangeTreeNodes,
 * GetSearchParams, CreateRecordCopy, and the document table's documents~GetDocumentLayout, HandleDocument, GetAllRecords), over the
 * tables of the data, which it changes while the server runs.
 */
package ru.ralvotec.stubs.stimate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.abi.gateway.protocol.stiml.NodeBuilders;
import ru.ralvotec.abi.gateway.protocol.stiml.NodeBuilders.NodeBuilder;
import ru.ralvotec.stubs.stimate.StimateData.Configuration;
import ru.ralvotec.stubs.stimate.StimateData.Group;
import ru.ralvotec.stubs.stimate.StimateData.Record;
import ru.ralvotec.stubs.stimate.StimateData.Table;
import ru.ralvotec.stubs.stimate.StimateServer.Request;
import ru.ralvotec.stubs.stimate.StimateServer.StimateError;

class StimateTables implements StimateArea {

    /** The leading attribute of a record set: the record's key. */
    static final String ID = "ID";
    /** A column's option bit: SortRecords sorts the table by it. */
    private static final int SORTABLE = 0x0002;
    /** A column's option bit: ApplyFilter filters the table by it, FilterValues lists its values. */
    private static final int FILTERABLE = 0x0400;
    private static final String NUMBER = "-?\\d+(\\.\\d+)?";

    private final StimateServer server;
    /** The table whose group tree a session last asked for, by session and module: ChangeTreeNodes names no table. */
    private final Map<String, Table> treeTables = new ConcurrentHashMap<>();
    /** The column filters (ApplyFilter) of each session's table: the values each filtered column may have. */
    private final Map<String, Map<String, Set<String>>> filters = new ConcurrentHashMap<>();
    /** The filter an area set on a table for a session (StimateAccounts, StimateAudit): its records seen through it. */
    private final Map<String, Predicate<Record>> areaFilters = new ConcurrentHashMap<>();

    StimateTables(StimateServer server) {
        this.server = server;
    }

    @Override
    public Node answer(Request request) {
        switch (request.route) {
            case "documents~getdocumentlayout": {
                Table table = server.session(request).config.table("documents", request.params.get("DocCfgID"));
                // the columns its type's configuration (doccfg) shows
                NodeBuilder columns = columns(table, StimateConfigurator.documentColumns(server.session(request).config, table));
                NodeBuilder layout = NodeBuilders.node("Result").attr("Name", table.name).attr("ImageFields", String.join(",", table.imageFields))
                        .nodes(columns);
                // the statuses of its type (StimateDocumentStatuses): HasStatus, the Status list and the records' status column
                StimateDocumentStatuses.layout(table, layout, columns);
                // the number sequence of its type (StimateSequences)
                StimateSequences.layout(server.session(request).config, table, layout);
                // its templates and print forms (StimateDocumentSamples)
                server.documentSamples.layout(request, table, layout);
                // the detail tables under its records (StimateDocumentDetails)
                StimateDocumentDetails.layout(server.session(request).config, table, layout);
                // its filter panel and group tree (StimateDocumentFilters)
                server.documentFilters.layout(table, request, layout);
                return layout.build();
            }
            case "documents~handledocument":
                return handleTable(server.session(request).config.table("documents", request.params.get("DocCfgID")), request);
            case "documents~getallrecords": {
                Table table = server.session(request).config.table("documents", request.params.get("DocCfgID"));
                return NodeBuilders.node("Result").nodes(recordSet(table, table.records)).build();
            }
            case "documents~createrecordcopy":
                return copyRecords(server.session(request).config.table("documents", request.params.get("DocCfgID")), request);
            case "documents~getmenustate":
                // the grid's context menu items a record has disabled: the data disables none
                server.session(request);
                return NodeBuilders.node("Result").flags(Node.FLAG_ARRAY).build();
            default:
                break;
        }
        switch (request.action) {
            case "gettablelayout": {
                Table table = table(request);
                return NodeBuilders.node("Result").attr("objType", table.objType).attr("Name", table.name)
                        .attr("ImageFields", String.join(",", table.imageFields)).nodes(columns(table)).build();
            }
            case "handletable":
            case "handlerecords":
                return handleTable(table(request), request);
            case "createrecordcopy":
                return copyRecords(table(request), request);
            case "getgrouptree":
                return groupTree(request);
            case "changetreenodes":
                return changeTreeNodes(request);
            case "getsearchparams":
                // the tables of this data have no search parameters
                server.session(request);
                return new Node("Result");
            default:
                return null;
        }
    }

    /**
     * The table a request names: its objtype; objtype 0 (or none) with a group id that is a table of the module, or
     * with a sectionId of a section with tables, stands for that table or the section's first table, else for the
     * module's first table.
     */
    private Table table(Request request) {
        Configuration config = server.session(request).config;
        String objType = request.params.get("ObjType");
        if (objType != null && !objType.isEmpty() && !"0".equals(objType)) {
            return config.table(request.module, objType);
        }
        List<Table> tables = config.tables(request.module);
        String groupId = request.params.get("GroupId");
        for (Table table : tables) {
            if (table.objType.equals(groupId)) {
                return table;
            }
        }
        String sectionId = request.params.get("SectionID");
        if (sectionId != null && !sectionId.isEmpty() && !config.section(sectionId).documents.isEmpty()) {
            return config.table(request.module, config.section(sectionId).documents.get(0));
        }
        if (tables.isEmpty()) {
            throw new StimateError("В модуле " + request.module + " нет таблиц");
        }
        return tables.get(0);
    }

    /**
     * The group tree of a table, one level a request (GroupId: the group whose subgroups are asked, none for the
     * top). A section's tables stand each as one group holding all its records, the groups of a table below it.
     */
    private Node groupTree(Request request) {
        Configuration config = server.session(request).config;
        String sectionId = request.params.get("SectionID");
        String groupId = request.params.get("GroupId");
        boolean top = groupId == null || groupId.isEmpty();
        NodeBuilder tree = NodeBuilders.node("Tree").flags(Node.FLAG_ARRAY);
        NodeBuilder result = NodeBuilders.node("Result");
        List<String> sectionTables = sectionId == null || sectionId.isEmpty() ? Collections.emptyList() : config.section(sectionId).documents;
        Table table = sectionId != null && !sectionId.isEmpty() && sectionTables.isEmpty() ? null : table(request);
        if (table != null) {
            openTree(request, table);
        }
        if (table != null && !table.groups.isEmpty() && (sectionTables.isEmpty() || !top)) {
            // a section's table (GroupId) holds its top groups
            boolean topGroups = top || sectionTables.contains(groupId);
            Group parent = topGroups ? null : table.group(groupId);
            for (Group group : topGroups ? table.groups : parent == null ? Collections.<Group>emptyList() : parent.groups) {
                tree.nodes(NodeBuilders.node("item").attr("id", group.id).attr("text", group.text).attr("leaf", group.groups.isEmpty() ? "1" : "0"));
            }
            if (top) {
                // the group the tree asks to select (Current), else the one the program asks as current (ObjRef), else the first
                String current = request.params.getOrDefault("Current", "");
                String objRef = table.group(current) != null ? current : request.params.get("ObjRef");
                result.attr("current", objRef != null && table.group(objRef) != null ? objRef : table.groups.get(0).id);
            }
        } else if (!sectionTables.isEmpty() && top) {
            // a group of a table asked to show (ObjRef: a record's group), else as current (Current), comes opened, the
            // groups on its way nested
            String objRef = request.params.getOrDefault("ObjRef", "");
            String current = sectionTables.stream().anyMatch(t -> config.table(t).group(objRef) != null) ? objRef
                    : request.params.getOrDefault("Current", "");
            for (String objType : sectionTables) {
                Table sectionTable = config.table(objType);
                tree.nodes(openedTo(NodeBuilders.node("item").attr("id", objType).attr("text", sectionTable.name)
                        .attr("leaf", sectionTable.groups.isEmpty() ? "1" : "0"), sectionTable.groups, current));
            }
            result.attr("current", sectionTables.stream().anyMatch(t -> config.table(t).group(current) != null) ? current : sectionTables.get(0));
        }
        return result.nodes(tree).build();
    }

    /** The table whose groups the module's tree a session opened shows (the server's tables' ChangeTreeNodes changes them). */
    void openTree(Request request, Table table) {
        treeTables.put(request.sessionId + "~" + request.module, table);
    }

    /** A tree item holding, opened, its groups down to the one (current) among them, if it is. */
    private static NodeBuilder openedTo(NodeBuilder item, List<Group> groups, String current) {
        if (Group.find(groups, current) == null) {
            return item;
        }
        item.attr("expanded", "1");
        for (Group group : groups) {
            item.nodes(openedTo(NodeBuilders.node("item").attr("id", group.id).attr("text", group.text)
                    .attr("leaf", group.groups.isEmpty() ? "1" : "0"), group.groups, current));
        }
        return item;
    }

    /** Command Insert (ParentID, Text), Modify (ID, Text, ParentID) or Delete (ID) of a group of the module's tree. */
    private Node changeTreeNodes(Request request) {
        server.session(request);
        Table table = treeTables.get(request.sessionId + "~" + request.module);
        if (table == null) {
            throw new StimateError("Дерево групп модуля " + request.module + " не открыто");
        }
        String command = request.params.get("Command");
        String id = request.params.get("ID");
        String parentId = request.params.get("ParentID");
        // no ParentID (or the table, as a section's tree holds it): a changed group stays where it is, a new one goes to the top
        List<Group> parentList = parentId == null || parentId.isEmpty() || "0".equals(parentId) || parentId.equals(table.objType) ? table.groups
                : groupOf(table, parentId).groups;
        if ("Insert".equalsIgnoreCase(command)) {
            Group group = new Group();
            List<String> ids = new ArrayList<>();
            table.groups.forEach(g -> g.collect(ids));
            // a deleted group's id stays taken while records, in the table or in the recycle bin, still name it, so that
            // they don't join the new group
            server.adminTools.withDropped(table).map(r -> r.group).filter(g -> g != null).forEach(ids::add);
            group.id = String.valueOf(ids.stream().mapToInt(i -> i.matches("\\d+") ? Integer.parseInt(i) : 0).max().orElse(0) + 1);
            group.text = request.params.get("Text");
            parentList.add(group);
            return NodeBuilders.node("Result").attr("ID", group.id).build();
        }
        Group group = groupOf(table, id);
        List<Group> current = Group.parentList(table.groups, id);
        if ("Delete".equalsIgnoreCase(command)) {
            current.remove(group);
        } else if ("Modify".equalsIgnoreCase(command)) {
            group.text = request.params.get("Text");
            if (parentId != null && current != parentList) {
                current.remove(group);
                parentList.add(group);
            }
        } else {
            throw new StimateError("Неизвестная команда: " + command);
        }
        return NodeBuilders.node("Result").attr("ID", group.id).build();
    }

    private static Group groupOf(Table table, String id) {
        Group group = id == null ? null : table.group(id);
        if (group == null) {
            throw new StimateError("Группа " + id + " не найдена");
        }
        return group;
    }

    /** A table's grid columns: one per column of its data but its image fields, which the grid shows as icons. */
    static NodeBuilder columns(Table table) {
        return columns(table, table.columns);
    }

    static NodeBuilder columns(Table table, List<String> names) {
        NodeBuilder columns = NodeBuilders.node("Columns").flags(Node.FLAG_ARRAY);
        names.stream().filter(column -> !table.imageFields.contains(column))
                .forEach(column -> columns.nodes(StimateGrouping.column(table, column, NodeBuilders.node("item")).attr("FieldName", column).attr("Title", column)
                        .attr("Options", String.valueOf(SORTABLE | FILTERABLE | StimateGrouping.options(table, column)))));
        return columns;
    }

    /** Sets (or, given null, clears) the filter an area sets on a table for a session. */
    void filter(Request request, Table table, Predicate<Record> filter) {
        if (filter == null) {
            areaFilters.remove(filterKey(table, request));
        } else {
            areaFilters.put(filterKey(table, request), filter);
        }
    }

    /**
     * The records a request sees: those of its group (GroupID) and the groups under it, in a table with groups, that
     * pass the session's column filters of the table and the filter an area set on it.
     */
    private List<Record> records(Table table, Request request) {
        String groupId = request.params.get("GroupID");
        List<String> groups = table.groups.isEmpty() || groupId == null || table.group(groupId) == null ? null : table.groupAndSubgroups(groupId);
        Map<String, Set<String>> filter = filters.getOrDefault(filterKey(table, request), Collections.emptyMap());
        Predicate<Record> areaFilter = server.documentFilters.filter(table, request, areaFilters.get(filterKey(table, request)));
        if (groups == null && filter.isEmpty() && areaFilter == null) {
            return table.records;
        }
        return table.records.stream().filter(r -> areaFilter == null || areaFilter.test(r)).filter(r -> groups == null || groups.contains(r.group))
                .filter(r -> filter.entrySet().stream().allMatch(f -> f.getValue().contains(r.values.get(table.columns.indexOf(f.getKey())))))
                .collect(Collectors.toList());
    }

    /** The rows a request sees: its records, grouped as its session grouped the table (StimateGrouping). */
    List<Record> view(Table table, Request request) {
        return StimateGrouping.rows(table, request, records(table, request));
    }

    private static String filterKey(Table table, Request request) {
        return request.sessionId + "~" + table.module + "~" + table.objType;
    }

    /** ApplyFilter: Fields holds, for each filtered column, the values it may have (none: no filter). */
    private Map<String, Set<String>> columnFilter(Table table, Node fields) {
        Map<String, Set<String>> filter = new HashMap<>();
        for (Node field : fields == null ? Collections.<Node>emptyList() : fields.getNodes()) {
            if (!table.columns.contains(field.getName())) {
                throw new StimateError("Поле " + field.getName() + " не найдено");
            }
            Set<String> values = new HashSet<>();
            field.getRawAttributes().forEach(v -> values.add(v.getKey()));
            field.getNodes().forEach(v -> values.add(v.hasAttribute("text") ? v.getAttributeFirstValue("text") : v.getName()));
            if (!values.isEmpty()) {
                filter.put(field.getName(), values);
            }
        }
        return filter;
    }

    /** The generic table protocol of a table: the body's command selects the operation. */
    Node handleTable(Table table, Request request) {
        server.session(request);
        Node content = request.content;
        String command = content == null ? null : content.getAttributeFirstValue("command");
        List<Record> view = view(table, request);
        Node grouping = StimateGrouping.command(table, request, () -> records(table, request));
        if (grouping != null) {
            return grouping;
        }
        if ("GetFields".equalsIgnoreCase(command)) {
            NodeBuilder fields = NodeBuilders.node("fields").flags(Node.FLAG_ARRAY);
            fields.nodes(NodeBuilders.node("item").attr("Name", ID));
            // each field's title is its column's, which the export to Excel names the fields by (ИмяПоля)
            table.columns.forEach(column -> fields.nodes(NodeBuilders.node("item").attr("Name", column).attr("Title", column)));
            return NodeBuilders.node("Result").nodes(fields).build();
        }
        if ("GetRecords".equalsIgnoreCase(command)) {
            List<Record> records = view;
            String keys = content.getAttributeFirstValue("keys");
            int first = 0;
            if (keys != null) {
                List<String> wanted = Arrays.asList(keys.split(","));
                records = records.stream().filter(r -> wanted.contains(r.key)).collect(Collectors.toList());
            } else {
                first = Math.min(intAttr(content, "first", 0), records.size());
                int count = intAttr(content, "count", records.size());
                records = records.subList(first, Math.min(records.size(), first + count));
            }
            return NodeBuilders.node("Result").attr("Count", String.valueOf(records.size()))
                    .attr("RecordCount", String.valueOf(view.size())).attr("First", String.valueOf(first))
                    .attr("RecordIndex", "0").nodes(recordSet(table, records)).build();
        }
        if ("Refresh".equalsIgnoreCase(command) || "GetRecordCount".equalsIgnoreCase(command)) {
            // key: the record to stand on, "^"/"!" before it asking to find it anew
            String key = content.getAttributeFirstValue("key");
            int index = key == null ? 0 : Math.max(0, view.indexOf(table.record(key.replaceFirst("^[\\^!]", ""))));
            return NodeBuilders.node("Result").attr("RecordIndex", String.valueOf(index))
                    .attr("RecordCount", String.valueOf(view.size())).build();
        }
        if ("SortRecords".equalsIgnoreCase(command)) {
            // Fields: "Сумма;-Номер", a "-" sorting that column downwards; the records stay in that order
            String fields = content.getAttributeFirstValue("Fields");
            Comparator<Record> order = (a, b) -> 0;
            for (String field : fields == null ? new String[0] : fields.split(";")) {
                boolean down = field.startsWith("-");
                int column = table.columns.indexOf(down ? field.substring(1) : field);
                if (column < 0) {
                    throw new StimateError("Поле " + field + " не найдено");
                }
                Comparator<Record> byColumn = (a, b) -> compareValues(a.values.get(column), b.values.get(column));
                order = order.thenComparing(down ? byColumn.reversed() : byColumn);
            }
            table.records.sort(order);
            return NodeBuilders.node("Result").attr("RecordIndex", "0").attr("RecordCount", String.valueOf(view.size())).build();
        }
        if ("SearchRecord".equalsIgnoreCase(command)) {
            return searchRecord(table, view, content);
        }
        if ("RefreshRecord".equalsIgnoreCase(command)) {
            // the record (RecordKey) as it is now, at its index in the records the request sees
            Record record = table.record(String.valueOf(content.getAttributeFirstValue("RecordKey")));
            List<Record> records = view.contains(record) ? Collections.singletonList(record) : Collections.emptyList();
            return NodeBuilders.node("Result").attr("Count", String.valueOf(records.size()))
                    .attr("RecordCount", String.valueOf(view.size())).attr("RecordIndex", String.valueOf(view.indexOf(record)))
                    .nodes(recordSet(table, records)).build();
        }
        if ("ApplyFilter".equalsIgnoreCase(command)) {
            filters.put(filterKey(table, request), columnFilter(table, content.getFirstNode("Fields")));
            return NodeBuilders.node("Result").attr("RecordIndex", "0").attr("RecordCount", String.valueOf(view(table, request).size())).build();
        }
        if ("FilterValues".equalsIgnoreCase(command)) {
            // the column's values among all the table's records, for the column's filter menu
            int column = table.columns.indexOf(content.getAttributeFirstValue("FieldName"));
            if (column < 0) {
                throw new StimateError("Поле " + content.getAttributeFirstValue("FieldName") + " не найдено");
            }
            NodeBuilder values = NodeBuilders.node("Values");
            List<String> distinct = table.records.stream().map(r -> r.values.get(column)).distinct().sorted().collect(Collectors.toList());
            for (int i = 0; i < distinct.size(); i++) {
                values.rowAttr(distinct.get(i), i);
            }
            return NodeBuilders.node("Result").nodes(values).build();
        }
        if ("GetKeys".equalsIgnoreCase(command)) {
            return NodeBuilders.node("Result").attr("keys", view.stream().map(r -> r.key).collect(Collectors.joining(",")))
                    .attr("RecordCount", String.valueOf(view.size())).build();
        }
        if ("GetFieldText".equalsIgnoreCase(command)) {
            // the text of a field (FieldName) of the record at RecordIndex to edit; a new record, not in the table yet: none
            int column = table.columns.indexOf(content.getAttributeFirstValue("FieldName"));
            if (column < 0) {
                throw new StimateError("Поле " + content.getAttributeFirstValue("FieldName") + " не найдено");
            }
            int index = intAttr(content, "RecordIndex", -1);
            return NodeBuilders.node("Result").attr("Text", index >= 0 && index < view.size() ? view.get(index).values.get(column) : "").build();
        }
        if ("CreateRecord".equalsIgnoreCase(command)) {
            StimateGrouping.created(table, request, view);
            Record blank = new Record();
            table.columns.forEach(column -> blank.values.add(""));
            return NodeBuilders.node("Result").nodes(recordSet(table, Collections.singletonList(blank))).build();
        }
        if ("PostRecord".equalsIgnoreCase(command)) {
            List<Record> posted = post(table, request);
            StimateGrouping.posted(table, request, posted);
            server.recordsChanged(request, table, posted, "Изменение записи");
            List<Record> after = view(table, request);
            int recordIndex = posted.isEmpty() ? 0 : Math.max(0, after.indexOf(posted.get(posted.size() - 1)));
            return NodeBuilders.node("Result").attr("RecordIndex", String.valueOf(recordIndex))
                    .attr("RecordCount", String.valueOf(after.size())).nodes(recordSet(table, posted)).build();
        }
        if ("DeleteRecord".equalsIgnoreCase(command)) {
            // the records RecordKey (or keys) names, else the row at RecordIndex
            String keys = content.hasAttribute("RecordKey") ? content.getAttributeFirstValue("RecordKey") : content.getAttributeFirstValue("keys");
            if (keys == null && content.hasAttribute("RecordIndex")) {
                int index = intAttr(content, "RecordIndex", -1);
                if (index < 0 || index >= view.size()) {
                    throw new StimateError("Запись " + index + " не найдена");
                }
                keys = view.get(index).key;
            }
            List<String> deleted = keys == null ? Collections.emptyList() : Arrays.asList(keys.split(","));
            delete(request, table, table.records.stream().filter(r -> deleted.contains(r.key)).collect(Collectors.toList()));
            return NodeBuilders.node("Result").attr("RecordCount", String.valueOf(view(table, request).size()))
                    .nodes(recordSet(table, Collections.emptyList())).build();
        }
        throw new StimateError("Неизвестная команда: " + command);
    }

    /** Records deleted from a table: to the recycle bin and the audit log, then out of the table. */
    void delete(Request request, Table table, List<Record> dropped) {
        server.adminTools.drop(request, table, dropped);
        server.recordsChanged(request, table, dropped, "Удаление записи");
        dropped.forEach(r -> table.lastKey = Math.max(table.lastKey, Integer.parseInt(r.key)));
        table.records.removeAll(dropped);
    }

    /**
     * CreateRecordCopy: each record whose key ID lists (comma-separated) copied as a new record of the table, in its
     * group (in a tree table, under its parent); answers the copies' keys (ID) and the copies, as CreateRecord answers
     * its record.
     */
    private Node copyRecords(Table table, Request request) {
        server.session(request);
        List<String> keys = Arrays.asList(String.valueOf(request.params.get("ID")).split(","));
        List<Record> copies = new ArrayList<>();
        for (Record record : table.records.stream().filter(r -> keys.contains(r.key)).collect(Collectors.toList())) {
            Record copy = table.add();
            copy.values.addAll(record.values);
            copy.group = record.group;
            StimateGrouping.copied(table, record, copy);
            copies.add(copy);
        }
        server.recordsChanged(request, table, copies, "Изменение записи");
        return NodeBuilders.node("Result").attr("ID", copies.stream().map(r -> r.key).collect(Collectors.joining(",")))
                .attr("RecordCount", String.valueOf(view(table, request).size())).nodes(recordSet(table, copies)).build();
    }

    /** Two values of a column: as numbers where both are numbers, else as text. */
    private static int compareValues(String a, String b) {
        if (a.matches(NUMBER) && b.matches(NUMBER)) {
            return new BigDecimal(a).compareTo(new BigDecimal(b));
        }
        return a.compareTo(b);
    }

    /**
     * SearchRecord: the first record after the start whose value of the column (FieldName) holds the text (Text), case
     * aside, going round to the first record; the start is the index RecordIndex, else the record after the one
     * recordKey names, else the first. Answers its index and key, -1 and none when no record holds it.
     */
    private static Node searchRecord(Table table, List<Record> view, Node content) {
        int column = table.columns.indexOf(content.getAttributeFirstValue("FieldName"));
        if (column < 0) {
            throw new StimateError("Поле " + content.getAttributeFirstValue("FieldName") + " не найдено");
        }
        String text = String.valueOf(content.getAttributeFirstValue("Text")).toLowerCase();
        String after = content.getAttributeFirstValue("recordKey");
        int start = content.hasAttribute("RecordIndex") ? intAttr(content, "RecordIndex", 0)
                : after == null ? 0 : view.indexOf(table.record(after)) + 1;
        for (int i = 0; i < view.size(); i++) {
            int index = (start + i) % view.size();
            Record record = view.get(index);
            if (record.values.get(column).toLowerCase().contains(text)) {
                return NodeBuilders.node("Result").attr("RecordIndex", String.valueOf(index)).attr("Key", record.key)
                        .attr("RecordCount", String.valueOf(view.size())).build();
            }
        }
        return NodeBuilders.node("Result").attr("RecordIndex", "-1").attr("RecordCount", String.valueOf(view.size())).build();
    }

    /** PostRecord: the posted records, a new one added (newRecord=1, or no key) in the request's group. */
    private static List<Record> post(Table table, Request request) {
        Node content = request.content;
        List<Record> posted = new ArrayList<>();
        Node recordSet = content.getFirstNode("recordSet");
        Node records = recordSet == null ? null : recordSet.getFirstNode("records");
        // the posted values, by the record set's attribute names (the leading ID may be left out)
        List<String> names = new ArrayList<>();
        Node attributes = recordSet == null ? null : recordSet.getFirstNode("attributes");
        (attributes == null ? Collections.<Map.Entry<String, Long>>emptyList() : attributes.getRawAttributes()).forEach(a -> names.add(a.getKey()));
        for (Node item : records == null ? Collections.<Node>emptyList() : records.getNodes()) {
            Node data = item.getFirstNode("data");
            List<String> values = new ArrayList<>();
            (data == null ? Collections.<Map.Entry<String, Long>>emptyList() : data.getRawAttributes()).forEach(v -> values.add(v.getKey()));
            List<String> valueNames = names.isEmpty() ? table.columns : names;
            // a letter in a number column is refused before anything is kept
            for (int i = 0; i < values.size() && i < valueNames.size(); i++) {
                values.set(i, number(table, valueNames.get(i), values.get(i)));
            }
            int idIndex = valueNames.indexOf(ID);
            String key = idIndex >= 0 && idIndex < values.size() ? values.get(idIndex) : content.getAttributeFirstValue("Recordkey");
            Record record = "1".equals(content.getAttributeFirstValue("newRecord")) || key == null ? null : table.record(key);
            if (record == null) {
                record = table.add();
                record.values.addAll(Collections.nCopies(table.columns.size(), ""));
                String groupId = request.params.get("GroupID");
                record.group = groupId != null && table.group(groupId) != null ? groupId : null;
            }
            // a changed record brings only its changed values
            for (int i = 0; i < table.columns.size(); i++) {
                int index = valueNames.indexOf(table.columns.get(i));
                if (index >= 0 && index < values.size()) {
                    record.values.set(i, values.get(index));
                }
            }
            posted.add(record);
        }
        return posted;
    }

    /** A value of a column; one of a number column (Table.numberFields): a number, a decimal comma made a point, else refused. */
    static String number(Table table, String column, String value) {
        String number = value == null ? "" : value.trim().replace(',', '.');
        if (!table.numberFields.contains(column) || number.isEmpty()) {
            return value;
        }
        if (!number.matches(NUMBER)) {
            throw new StimateError("Значение \"" + value + "\" поля " + column + " не является числом");
        }
        return number;
    }

    /**
     * recordSet: its Keys, the attribute names (the record key "ID", then the columns) as raw attributes of Attributes,
     * and Records/item with a data node.
     */
    static NodeBuilder recordSet(Table table, List<Record> records) {
        NodeBuilder attributes = NodeBuilders.node("Attributes");
        attributes.rowAttr(ID, 0);
        for (int i = 0; i < table.columns.size(); i++) {
            attributes.rowAttr(table.columns.get(i), i + 1);
        }
        // a document's status after the columns (StimateDocumentStatuses)
        boolean status = StimateDocumentStatuses.hasStatus(table);
        if (status) {
            attributes.rowAttr(StimateDocumentStatuses.STATUS, table.columns.size() + 1);
        }
        NodeBuilder items = NodeBuilders.node("Records").flags(Node.FLAG_ARRAY);
        for (Record record : records) {
            NodeBuilder data = NodeBuilders.node("data");
            data.rowAttr(record.key == null ? "" : record.key, 0);
            for (int i = 0; i < record.values.size(); i++) {
                // an image field's value is the index of its icon in the icon strip, sent as the value's id
                String value = record.values.get(i);
                boolean image = table.imageFields.contains(table.columns.get(i)) && value.matches("\\d+");
                boolean state = table.stateFields.contains(table.columns.get(i)) && value.matches("\\d+");
                data.rowAttr(image ? "" : value, image || state ? Long.parseLong(value) : table.keyFields.contains(table.columns.get(i)) ? Long.parseLong(record.key) : 0);
            }
            if (status) {
                StimateDocumentStatuses.value(table, record, data);
            }
            // each value's properties: state 0, an ordinary value
            NodeBuilder properties = NodeBuilders.node("Properties").flags(Node.FLAG_ARRAY);
            for (int i = 0; i <= table.columns.size(); i++) {
                properties.nodes(NodeBuilders.node("item").attr("State", "0"));
            }
            if (status) {
                properties.nodes(NodeBuilders.node("item").attr("State", "0"));
            }
            NodeBuilder item = NodeBuilders.node("item");
            record.attributes.forEach(item::attr);
            items.nodes(StimateGrouping.item(record, item).attr("Text", record.values.isEmpty() ? "" : record.values.get(0))
                    .attr("RecordLevel", "0").attr("RecordState", "0").attr("Hidden", "0").nodes(data, properties));
        }
        String keys = records.stream().filter(r -> r.key != null).map(r -> r.key).collect(Collectors.joining(","));
        return NodeBuilders.node("recordSet").attr("Keys", keys).nodes(attributes, items);
    }

    private static int intAttr(Node node, String name, int defaultValue) {
        String value = node.getAttributeFirstValue(name);
        return value == null || value.isEmpty() ? defaultValue : Integer.parseInt(value);
    }
}
