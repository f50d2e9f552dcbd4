/*
 * Part of the Stimate server stand-in (see StimateServer): what stimate-refbookdetails.json adds to the reference
 * books and parameter grids. A reference book's layout (<module>~GetTableLayout) gets its detail tabs (a grid of
 * the records of a table of the data, kept in the group of each master record: "<master objType>~<master key>") and
 * its notes (a text kept for each record, read by the JSON <module>~HandleTable with a column and saved with the
 * record, PostRecord); the grid menu (GetBookContextMenu) lists the items of the data, each changing the chosen
 * record (BookContextMenuHandler); the group trees of the modules the data names have a menu (GetTreeViewMenu);
 * a parameter of the data keeps the history of its values by date (programs~GetParamHistory, SetParamHistory, the
 * value in force set back to the parameter by programs~SetParamProperty), its values being the texts of the
 * objects of their type (programs~SetParamObjectText).
 */
package ru.ralvotec.stubs.stimate;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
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

class StimateRefBookDetails implements StimateArea {

    /** A detail tab of a reference book (module, objType): the table (detail) of the module holding its records. */
    static class Detail {
        String module;
        String objType;
        String detail;
        String caption;
    }

    /** A note of a reference book's records: its column name (id), caption and each record's text by its key. */
    static class Note {
        String module;
        String objType;
        String id;
        String caption;
        Map<String, String> values = new ConcurrentHashMap<>();
    }

    /** A grid menu item: its id, caption and the column whose value it puts in capitals. */
    static class MenuItem {
        String id;
        String caption;
        String column;
    }

    static class ContextMenu {
        String module;
        String objType;
        List<MenuItem> items = new ArrayList<>();
    }

    /** A value of a parameter from a date: the date and the object (of the parameter's type) holding it. */
    static class Entry {
        String date;
        String objRef;
    }

    /** The history of a parameter (id, of the data type dataType) of the parameter grids whose path is path or under it. */
    static class History {
        String path;
        String id;
        String dataType;
        List<Entry> entries = new ArrayList<>();
    }

    /** The part of the data file that is this area's own. */
    static class Part {
        List<Detail> details = new ArrayList<>();
        List<Note> notes = new ArrayList<>();
        List<ContextMenu> contextMenus = new ArrayList<>();
        /** The group trees' menus, by module: their items' names (none: only the tree's own adding and deleting). */
        Map<String, List<String>> treeMenus = new LinkedHashMap<>();
        /** The texts of the objects of each type (a parameter's DataType), an object's id being its place from 1. */
        Map<String, List<String>> objectTexts = new LinkedHashMap<>();
        List<History> paramHistory = new ArrayList<>();
    }

    private final StimateServer server;
    private final StimateTables tables;
    private final Part part;
    /** The history of each parameter grid's parameter, by path and id, made from the data's when first asked. */
    private final Map<String, List<Entry>> histories = new ConcurrentHashMap<>();

    StimateRefBookDetails(StimateServer server) {
        this.server = server;
        this.tables = new StimateTables(server);
        server.data.addPart("/stimate-refbookdetails.json");
        try (InputStream in = StimateRefBookDetails.class.getResourceAsStream("/stimate-refbookdetails.json")) {
            part = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Part.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public Node answer(Request request) {
        switch (request.route) {
            case "programs~getparamhistory":
                return paramHistory(request);
            case "programs~setparamhistory":
                return setParamHistory(request);
            case "programs~setparamobjecttext":
                return setObjectText(request);
            default:
                break;
        }
        switch (request.action) {
            case "gettablelayout":
                return layout(request);
            case "handletable":
                return handleTable(request);
            case "getbookcontextmenu":
                return contextMenu(request);
            case "bookcontextmenuhandler":
                return menuItem(request);
            case "gettreeviewmenu":
                return treeMenu(request);
            default:
                return null;
        }
    }

    /** The JSON HandleTable with a column: the text of a note (column) of the record ID. */
    @Override
    public Object answerJson(Request request) {
        String column = request.params.get("column");
        if (!"handletable".equals(request.action) || column == null) {
            return null;
        }
        if (part.notes.stream().noneMatch(n -> n.module.equalsIgnoreCase(request.module))) {
            return null;
        }
        server.session(request);
        Note note = part.notes.stream().filter(n -> n.module.equalsIgnoreCase(request.module) && n.id.equals(column)).findFirst()
                .orElseThrow(() -> new StimateError("Поле " + column + " не найдено"));
        Map<String, String> value = new LinkedHashMap<>();
        value.put("text", note.values.getOrDefault(String.valueOf(request.params.get("ID")), ""));
        return value;
    }

    /** The layout of a reference book with details or notes: the generic one, with its details and notes added. */
    private Node layout(Request request) {
        if (part.details.stream().noneMatch(d -> d.module.equalsIgnoreCase(request.module))
                && part.notes.stream().noneMatch(n -> n.module.equalsIgnoreCase(request.module))) {
            return null;
        }
        Node layout = tables.answer(request);
        String objType = layout.getAttributeFirstValue("objType");
        Configuration config = server.session(request).config;
        NodeBuilder details = NodeBuilders.node("details").flags(Node.FLAG_ARRAY);
        boolean any = false;
        for (Detail detail : part.details) {
            if (detail.module.equalsIgnoreCase(request.module) && detail.objType.equals(objType)) {
                Table table = config.table(detail.module, detail.detail);
                details.nodes(NodeBuilders.node("item").attr("module", detail.module).attr("token", "HandleTable")
                        .attr("caption", detail.caption).attr("objType", table.objType)
                        .nodes(NodeBuilders.node("params").attr("objType", table.objType), StimateTables.columns(table)));
                any = true;
            }
        }
        if (any) {
            layout.addNode(details.build());
        }
        NodeBuilder notes = NodeBuilders.node("notes").flags(Node.FLAG_ARRAY);
        any = false;
        for (Note note : part.notes) {
            if (note.module.equalsIgnoreCase(request.module) && note.objType.equals(objType)) {
                notes.nodes(NodeBuilders.node("item").attr("id", note.id).attr("Text", note.caption));
                any = true;
            }
        }
        if (any) {
            layout.addNode(notes.build());
        }
        return layout;
    }

    /**
     * A detail table's records are those of its master record (GroupID, a record of the master table): the group
     * "<master objType>~<key>" of the detail table, made when first asked. A master's record posted keeps its notes.
     */
    private Node handleTable(Request request) {
        String objType = request.params.get("ObjType");
        for (Detail detail : part.details) {
            if (detail.module.equalsIgnoreCase(request.module) && detail.detail.equals(objType)) {
                Configuration config = server.session(request).config;
                Table table = config.table(detail.module, detail.detail);
                String masterKey = request.params.get("GroupID");
                if (masterKey != null && config.table(detail.module, detail.objType).record(masterKey) != null) {
                    String groupId = detail.objType + "~" + masterKey;
                    if (table.group(groupId) == null) {
                        Group group = new Group();
                        group.id = groupId;
                        group.text = masterKey;
                        table.groups.add(group);
                    }
                    request.params.put("GroupID", groupId);
                }
                // the generic table protocol of the areas after this one (StimateTables) answers it
                return null;
            }
        }
        Node content = request.content;
        if (content != null && "PostRecord".equalsIgnoreCase(content.getAttributeFirstValue("command"))) {
            keepNotes(request, content);
        }
        return null;
    }

    /** The notes' values a posted record (Recordkey) of a table with notes brings, by the record set's attribute names. */
    private void keepNotes(Request request, Node content) {
        String key = content.getAttributeFirstValue("Recordkey");
        Node recordSet = content.getFirstNode("recordSet");
        Node attributes = recordSet == null ? null : recordSet.getFirstNode("attributes");
        Node records = recordSet == null ? null : recordSet.getFirstNode("records");
        if (key == null || attributes == null || records == null) {
            return;
        }
        List<String> names = new ArrayList<>();
        attributes.getRawAttributes().forEach(a -> names.add(a.getKey()));
        for (Note note : part.notes) {
            int index = names.indexOf(note.id);
            if (index < 0 || !note.module.equalsIgnoreCase(request.module) || !note.objType.equals(request.params.get("ObjType"))) {
                continue;
            }
            for (Node item : records.getNodes()) {
                Node data = item.getFirstNode("data");
                List<String> values = new ArrayList<>();
                (data == null ? Collections.<Map.Entry<String, Long>>emptyList() : data.getRawAttributes()).forEach(v -> values.add(v.getKey()));
                if (index < values.size()) {
                    note.values.put(key, values.get(index));
                }
            }
        }
    }

    private ContextMenu menu(Request request) {
        return part.contextMenus.stream().filter(m -> m.module.equalsIgnoreCase(request.module)
                && m.objType.equals(request.params.get("ObjType"))).findFirst().orElse(null);
    }

    /** The grid menu of a reference book the data gives items: Items, each its id and caption. */
    private Node contextMenu(Request request) {
        ContextMenu menu = menu(request);
        if (menu == null) {
            return null;
        }
        server.session(request);
        NodeBuilder items = NodeBuilders.node("Items").flags(Node.FLAG_ARRAY);
        menu.items.forEach(i -> items.nodes(NodeBuilders.node("item").attr("id", i.id).attr("caption", i.caption)));
        return NodeBuilders.node("Result").nodes(items).build();
    }

    /** The grid menu's item ID on the record ObjRef: the value of its column put in capitals. */
    private Node menuItem(Request request) {
        ContextMenu menu = menu(request);
        if (menu == null) {
            return null;
        }
        MenuItem item = menu.items.stream().filter(i -> i.id.equals(request.params.get("ID"))).findFirst()
                .orElseThrow(() -> new StimateError("Пункт меню " + request.params.get("ID") + " не найден"));
        Table table = server.session(request).config.table(menu.module, menu.objType);
        Record record = table.record(String.valueOf(request.params.get("ObjRef")));
        if (record == null) {
            throw new StimateError("Запись " + request.params.get("ObjRef") + " не найдена");
        }
        int column = table.columns.indexOf(item.column);
        record.values.set(column, record.values.get(column).toUpperCase());
        server.recordsChanged(request, table, Collections.singletonList(record), "Изменение записи");
        return new Node("Result");
    }

    /** The group tree's menu of a module the data names: its items, after the tree's own. */
    private Node treeMenu(Request request) {
        List<String> items = part.treeMenus.get(request.module);
        if (items == null) {
            return null;
        }
        server.session(request);
        NodeBuilder menu = NodeBuilders.node("Result").flags(Node.FLAG_ARRAY);
        for (int i = 0; i < items.size(); i++) {
            menu.nodes(NodeBuilders.node("item").attr("id", String.valueOf(i + 1)).attr("name", items.get(i)));
        }
        return menu.build();
    }

    /** The parameter Id of the grid Path that keeps a history. */
    private History historical(Request request) {
        server.session(request);
        String path = String.valueOf(request.params.get("Path"));
        String id = String.valueOf(request.params.get("Id"));
        return part.paramHistory.stream().filter(h -> h.id.equals(id) && (path.equals(h.path) || path.startsWith(h.path + "\\")))
                .findFirst().orElseThrow(() -> new StimateError("Параметр " + id + " не хранит историю значений"));
    }

    /** The history of the parameter Id of the grid Path: that of the data while no other is set. */
    private List<Entry> history(Request request) {
        History history = historical(request);
        return histories.computeIfAbsent(request.params.get("Path") + "~" + history.id, k -> new ArrayList<>(history.entries));
    }

    private List<String> texts(String objType) {
        return part.objectTexts.computeIfAbsent(objType == null ? "" : objType, k -> Collections.synchronizedList(new ArrayList<>()));
    }

    /** The parameter's values by date (Items: Date, ID, ObjRef, Text, EditVal), the earliest first. */
    private Node paramHistory(Request request) {
        List<Entry> entries = history(request);
        List<String> texts = texts(historical(request).dataType);
        NodeBuilder items = NodeBuilders.node("Items").flags(Node.FLAG_ARRAY);
        for (int i = 0; i < entries.size(); i++) {
            String text = text(texts, entries.get(i).objRef);
            items.nodes(NodeBuilders.node("item").attr("Date", entries.get(i).date).attr("ID", String.valueOf(i + 1))
                    .attr("ObjRef", entries.get(i).objRef).attr("Text", text).attr("EditVal", text));
        }
        return NodeBuilders.node("Result").nodes(items).build();
    }

    private static String text(List<String> texts, String objRef) {
        int index = objRef == null || !objRef.matches("\\d+") ? -1 : Integer.parseInt(objRef) - 1;
        return index >= 0 && index < texts.size() ? texts.get(index) : "";
    }

    /**
     * The body's entries (Date, ObjRef) become the parameter's history; each needs a date and a value. The value in
     * force today (the latest entry not after it, else the earliest) is set to the parameter and answered.
     */
    private Node setParamHistory(Request request) {
        List<Entry> history = history(request);
        List<Entry> entries = new ArrayList<>();
        Node content = request.content;
        Node items = content == null ? null : content.getFirstNode("items");
        for (Node item : items != null ? items.getNodes() : content == null ? Collections.<Node>emptyList() : content.getNodes()) {
            Entry entry = new Entry();
            entry.date = item.getAttributeFirstValue("Date");
            entry.objRef = item.getAttributeFirstValue("ObjRef");
            if (entry.objRef == null || entry.objRef.isEmpty()) {
                throw new StimateError("Не задано значение на " + entry.date);
            }
            date(entry.date);
            entries.add(entry);
        }
        entries.sort(Comparator.comparing(e -> date(e.date)));
        history.clear();
        history.addAll(entries);
        if (entries.isEmpty()) {
            return NodeBuilders.node("Result").build();
        }
        Entry current = entries.stream().filter(e -> !date(e.date).isAfter(LocalDate.now())).reduce((a, b) -> b).orElse(entries.get(0));
        String text = text(texts(historical(request).dataType), current.objRef);
        // the parameter takes the value, as the grid sets it (programs~SetParamProperty of its path)
        Request set = new Request();
        set.route = "programs~setparamproperty";
        set.module = "programs";
        set.action = "setparamproperty";
        set.sessionId = request.sessionId;
        set.params.put("Path", request.params.get("Path"));
        set.params.put("ID", request.params.get("Id"));
        set.params.put("Value", text);
        set.params.put("ObjRef", current.objRef);
        server.answer(set);
        return NodeBuilders.node("Result").attr("ObjRef", current.objRef).attr("Value", text).build();
    }

    private static LocalDate date(String date) {
        try {
            return LocalDate.parse(String.valueOf(date));
        } catch (DateTimeParseException e) {
            throw new StimateError("Неверная дата: " + date);
        }
    }

    /** The object of the type (ObjType) with the text Text, made when there is none: its ObjRef and Text. */
    private Node setObjectText(Request request) {
        server.session(request);
        String text = request.params.getOrDefault("Text", "").trim();
        if (text.isEmpty()) {
            throw new StimateError("Не задано значение");
        }
        List<String> texts = texts(request.params.get("ObjType"));
        synchronized (texts) {
            if (!texts.contains(text)) {
                texts.add(text);
            }
            return NodeBuilders.node("Result").attr("ObjRef", String.valueOf(texts.indexOf(text) + 1)).attr("Text", text).build();
        }
    }
}
