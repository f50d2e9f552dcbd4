/*
 * Part of the Stimate server stand-in (see StimateServer): the configurator's sections (administration, registry,
 * parameters, document types) over the tables of stimate-configurator.json, through the generic table protocol of
 * StimateTables: config~HandleRecords (workplaces 24047, their sections 24045 and modules 24053, the sections 1391
 * and modules 1390 that workplaces may hold), config~GetSectionBitmap/SetSectionBitmap/GetWPFieldValues, params~,
 * cfgregs~ and the document types' doccfg~ (their tree 2788, the tables of each type's fields, columns, buttons,
 * print forms, statuses and sections, and its parameters; documents~GetObjectValues lists the types).
 * A workplace added here joins the configuration file (the login page's list) for the user who added it; a
 * workplace section's caption and bitmap are the navigation's section name and icon, and a workplace's sections are
 * its navigation.
 */
package ru.ralvotec.stubs.stimate;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import ru.ralvotec.abi.gateway.connection.BinaryConnectionConfigResource;
import ru.ralvotec.abi.gateway.connection.drx.DrxConnectionConfig;
import ru.ralvotec.abi.gateway.connection.model.ConnectionUser;
import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.abi.gateway.protocol.stiml.NodeBuilders;
import ru.ralvotec.abi.gateway.protocol.stiml.NodeBuilders.NodeBuilder;
import ru.ralvotec.stubs.stimate.StimateData.Configuration;
import ru.ralvotec.stubs.stimate.StimateData.Group;
import ru.ralvotec.stubs.stimate.StimateData.Record;
import ru.ralvotec.stubs.stimate.StimateData.Section;
import ru.ralvotec.stubs.stimate.StimateData.Table;
import ru.ralvotec.stubs.stimate.StimateServer.Request;
import ru.ralvotec.stubs.stimate.StimateServer.Session;
import ru.ralvotec.stubs.stimate.StimateServer.StimateError;

class StimateConfigurator implements StimateArea {

    private static final String WORKPLACES = "24047";
    private static final String WORKPLACE_SECTIONS = "24045";
    private static final String WORKPLACE_MODULES = "24053";
    private static final String SECTIONS = "1391";
    private static final String MODULES = "1390";
    private static final String DOC_CFG_TREE = "2788";
    private static final String DOC_CFG_SECTIONS = "24052";
    private static final String DOC_CFG_FIELDS = "2370";
    private static final String DOC_CFG_COLUMNS = "2521";
    /** The value type of a registry entry holding text. */
    private static final String TEXT_ENTRY = "3";

    private final StimateServer server;
    /** The values of registry entries stored as files (cfgregs~PutFileStream), by entry. */
    private final Map<String, byte[]> entryFiles = new ConcurrentHashMap<>();
    /** The generic table protocol, over this area's tables. */
    private final StimateTables tables;

    StimateConfigurator(StimateServer server) {
        this.server = server;
        server.data.addPart("/stimate-configurator.json");
        tables = new StimateTables(server);
    }

    @Override
    public Node answer(Request request) {
        switch (request.route) {
            case "config~handlerecords":
                return workplaceRecords(request);
            case "params~handlerecords":
                groupFromContent(request);
                // the parameters' view names the record it changes by Key
                if (request.content != null && request.content.hasAttribute("Key") && !request.content.hasAttribute("Recordkey")
                        && !"1".equals(request.content.getAttributeFirstValue("newRecord"))) {
                    request.content.addAttribute("Recordkey", request.content.getAttributeFirstValue("Key"));
                }
                return tables.answer(request);
            case "cfgregs~handletable":
                groupFromContent(request);
                return registryEntries(request);
            case "doccfg~handlerecords":
                return docCfgRecords(request);
            case "cfgregs~putfilestream": {
                // the value of an entry of another type than text, as a file (RCDATA); the entry's Info tells its size
                Table registry = server.session(request).config.table("cfgregs", "regentry");
                byte[] data = request.content == null ? null : request.content.getData();
                entryFiles.put(request.params.get("ID"), data == null ? new byte[0] : data);
                registry.record(request.params.get("ID")).values.set(registry.columns.indexOf("Info"), (data == null ? 0 : data.length) + " байт");
                return new Node("Result");
            }
            case "cfgregs~getfilestream": {
                String id = request.params.get("ID");
                Table registry = server.session(request).config.table("cfgregs", "regentry");
                Record entry = registry.record(id);
                if (entry == null) {
                    throw new StimateError("Запись реестра " + id + " не найдена");
                }
                // an entry stored as text gives its text
                String text = entry.values.get(registry.columns.indexOf("Info"));
                byte[] file = entryFiles.getOrDefault(id, text.getBytes(StandardCharsets.UTF_8));
                return NodeBuilders.node("Result").data(file).build();
            }
            case "cfgregs~saveconfignodes":
                return NodeBuilders.node("Result").data(exportRegistryNode(request)).build();
            case "cfgregs~loadconfignodes":
                importRegistryNode(request);
                return new Node("Result");
            case "cfgregs~gettreeviewmenu":
            case "params~gettreeviewmenu":
            case "doccfg~gettreeviewmenu":
                // these trees have no menu items of their own beside the tree's adding and deleting
                server.session(request);
                return NodeBuilders.node("Result").flags(Node.FLAG_ARRAY).build();
            case "cfgregs~changetreenodes":
            case "params~changetreenodes":
            case "doccfg~changetreenodes":
                // a group of the tree this area's tables last gave (a registry node, a parameter group, a document type)
                return tables.answer(request);
            case "cfgregs~getgrouptree":
            case "params~getgrouptree":
            case "doccfg~getgrouptree":
                // the registry's, the parameters' and the document types' trees are their table's groups, whatever section asks
                request.params.remove("SectionID");
                return tables.answer(request);
            case "config~getsectionbitmap": {
                // a workplace section that names no interface yet has no icon
                Section section = Section.find(server.session(request).config.sections, request.params.get("PageID"));
                if (section == null) {
                    return new Node("Result");
                }
                byte[] image = section.bitmap != null ? section.bitmap : StimateImages.image(server.data, section.image);
                return NodeBuilders.node("Result").data(image).build();
            }
            case "config~setsectionbitmap":
                return setSectionBitmap(request);
            case "config~getwpfieldvalues":
                return fieldValues(request);
            case "doccfg~reviewtreenodes": {
                // the sections (Keys) that hold the document type (Info) are checked; a state is the state box's bit (1 unchecked, 2 checked)
                NodeBuilder result = NodeBuilders.node("Result").flags(Node.FLAG_ARRAY);
                for (String section : request.params.get("Keys").split(",")) {
                    String state = docCfgSection(request, section) != null ? "2" : "1";
                    result.nodes(NodeBuilders.node("item").attr("id", section).attr("checkState", state));
                }
                return result.build();
            }
            case "doccfg~changenodestate": {
                // a section (Current) checked holds the document type (Info), unchecked no longer
                String section = request.params.get("Current");
                Record held = docCfgSection(request, section);
                Table sections = server.session(request).config.table("doccfg", DOC_CFG_SECTIONS);
                if ("2".equals(request.params.get("State")) && held == null) {
                    Record record = sections.add();
                    record.group = section;
                    record.values.add(docCfgName(request));
                    record.values.addAll(Collections.nCopies(sections.columns.size() - 1, ""));
                } else if (!"2".equals(request.params.get("State")) && held != null) {
                    sections.records.remove(held);
                }
                return new Node("Result");
            }
            case "doccfg~adddoccolumn":
            case "doccfg~deldoccolumn":
                return docColumn(request, "doccfg~adddoccolumn".equals(request.route));
            case "doccfg~getdoccfgparams":
                return docCfgParams(request);
            case "doccfg~setdoccfgproperty":
                return setDocCfgProperty(request);
            case "doccfg~getdoccfgparamvalues": {
                // the values a document type's field may take: those of the field's name in the table "values"
                NodeBuilder items = NodeBuilders.node("Items");
                for (Record value : docCfgValues(request, request.params.get("FieldName"))) {
                    items.rowAttr(value.values.get(1), Long.parseLong(value.key));
                }
                return NodeBuilders.node("Result").nodes(items).build();
            }
            case "documents~getobjectvalues": {
                // the document types (the widget settings' list): their captions, by id
                if (!DOC_CFG_TREE.equals(request.params.get("ObjType"))) {
                    return null;
                }
                Table types = server.session(request).config.table("doccfg", "doccfg");
                NodeBuilder items = NodeBuilders.node("Items");
                types.records.forEach(r -> items.rowAttr(r.values.get(types.columns.indexOf("Caption")), Long.parseLong(r.key)));
                return NodeBuilders.node("Result").nodes(items).build();
            }
            case "params~getparamdatatypes": {
                server.session(request);
                NodeBuilder items = NodeBuilders.node("Items");
                String[] types = {"Строка", "Число", "Дата", "Логическое", "Справочник"};
                for (int i = 0; i < types.length; i++) {
                    items.rowAttr(types[i], i + 1);
                }
                return NodeBuilders.node("Result").nodes(items).build();
            }
            default:
                return null;
        }
    }

    /** The body's Group (or GroupID): the group of the table whose records are asked, as the generic tables take it. */
    private static void groupFromContent(Request request) {
        Node content = request.content;
        String group = content == null ? null : content.hasAttribute("Group") ? content.getAttributeFirstValue("Group")
                : content.getAttributeFirstValue("GroupID");
        if (group != null && !group.isEmpty()) {
            request.params.put("GroupID", group);
        }
    }

    /**
     * config~HandleRecords of an object type. A new workplace gets its group in the tables of workplace sections and
     * modules and, once named, joins the configuration file for the session's user; a workplace section's caption names the
     * navigation's section (one new to it adds the section of its interface).
     */
    private Node workplaceRecords(Request request) {
        Session session = server.session(request);
        Configuration config = session.config;
        Table table = config.table("config", request.params.get("ObjType"));
        groupFromContent(request);
        Map<String, String> before = table.records.stream()
                .collect(Collectors.toMap(r -> r.key, r -> r.values.isEmpty() ? "" : r.values.get(0)));
        Node answer = tables.handleTable(table, request);
        String command = request.content == null ? null : request.content.getAttributeFirstValue("command");
        if ("GetFields".equalsIgnoreCase(command)) {
            // the administration's grids take their record keys (of the workplace's group) from the fields' answer
            String group = request.params.get("GroupID");
            answer.addAttribute("Keys", table.records.stream().filter(r -> table.groups.isEmpty() || Objects.equals(r.group, group))
                    .map(r -> r.key).collect(Collectors.joining(",")));
            return answer;
        }
        if (!"PostRecord".equalsIgnoreCase(command)) {
            return answer;
        }
        for (Record record : new ArrayList<>(table.records)) {
            if (WORKPLACES.equals(table.objType)) {
                String name = record.values.get(0);
                for (String objType : new String[] {WORKPLACE_SECTIONS, WORKPLACE_MODULES}) {
                    Table workplaceTable = config.table("config", objType);
                    Group group = workplaceTable.group(record.key);
                    if (group == null) {
                        group = new Group();
                        group.id = record.key;
                        workplaceTable.groups.add(group);
                    }
                    group.text = name;
                }
                // the grid posts a new workplace blank, then its name: it joins the file once named
                if (!name.isEmpty() && !name.equals(before.get(record.key))) {
                    addWorkplace(session, name);
                }
            } else if (WORKPLACE_SECTIONS.equals(table.objType)) {
                String caption = record.values.get(table.columns.indexOf("Caption"));
                String intf = record.values.get(table.columns.indexOf("IntfID"));
                Section section = Section.find(config.sections, record.key);
                // a new workplace section comes blank: it joins the navigation once it names its interface
                if (section == null && !intf.isEmpty()) {
                    section = new Section();
                    section.id = record.key;
                    section.clsid = interfaceClsid(config, intf);
                    section.image = config.id() + "/sections/" + record.key + ".png";
                    // it opens the tables and pages of the configuration's section of that interface
                    Section made = section;
                    config.sections.stream().filter(s -> s.clsid.equals(made.clsid)).findFirst().ifPresent(s -> {
                        made.documents.addAll(s.documents);
                        made.pages.addAll(s.pages);
                    });
                    config.sections.add(section);
                }
                if (section != null && !caption.isEmpty()) {
                    section.name = caption;
                }
            }
        }
        return answer;
    }

    /**
     * doccfg~HandleRecords of an object type: a document type's records (its fields, columns, buttons…) are the group of
     * the type's id in the table of that object type, which the first request of a new type adds.
     */
    private Node docCfgRecords(Request request) {
        Table table = server.session(request).config.table("doccfg", request.params.get("ObjType"));
        groupFromContent(request);
        String docCfgId = request.params.get("GroupID");
        if (docCfgId != null && table.group(docCfgId) == null) {
            Group group = new Group();
            group.id = docCfgId;
            table.groups.add(group);
        }
        return tables.handleTable(table, request);
    }

    /**
     * AddDocColumn/DelDocColumn: a document type's (DocCfgID) field (FieldName) gets a column of the type (2521), or
     * loses it; the field's HasColumn tells it.
     */
    private Node docColumn(Request request, boolean add) {
        Configuration config = server.session(request).config;
        String docCfgId = request.params.get("DocCfgID");
        String fieldName = request.params.get("FieldName");
        Table fields = config.table("doccfg", DOC_CFG_FIELDS);
        Record field = fields.records.stream().filter(r -> docCfgId.equals(r.group) && fieldName.equals(r.values.get(0))).findFirst()
                .orElseThrow(() -> new StimateError("Поле " + fieldName + " не найдено"));
        Table columns = config.table("doccfg", DOC_CFG_COLUMNS);
        List<Record> held = columns.records.stream().filter(r -> docCfgId.equals(r.group) && fieldName.equals(r.values.get(0)))
                .collect(Collectors.toList());
        if (add && held.isEmpty()) {
            Record column = columns.add();
            column.group = docCfgId;
            long order = columns.records.stream().filter(r -> docCfgId.equals(r.group)).count();
            column.values.addAll(Arrays.asList(fieldName, field.values.get(fields.columns.indexOf("Caption")), "100", String.valueOf(order)));
        } else if (!add) {
            columns.records.removeAll(held);
        }
        field.values.set(fields.columns.indexOf("HasColumn"), add ? "1" : "0");
        return NodeBuilders.node("Result").attr("Result", "1").build();
    }

    /**
     * The columns of a document table (documents, by its type's Name) that its type's configuration shows: a field of
     * the type (by its Caption, the table's column) shows while the type's columns (2521) name it, and a field's column
     * the table holds no values of shows empty; a table without a configured type shows all its columns.
     */
    static List<String> documentColumns(Configuration config, Table documents) {
        List<Table> docCfg = config.tables("doccfg");
        Record type = docCfg.stream().filter(t -> t.objType.equals("doccfg")).flatMap(t -> t.records.stream())
                .filter(r -> r.values.get(0).equals(documents.objType)).findFirst().orElse(null);
        if (type == null) {
            return documents.columns;
        }
        Table fields = config.table("doccfg", DOC_CFG_FIELDS);
        int caption = fields.columns.indexOf("Caption");
        List<String> shown = config.table("doccfg", DOC_CFG_COLUMNS).records.stream().filter(r -> type.key.equals(r.group))
                .map(r -> r.values.get(0)).collect(Collectors.toList());
        List<String> result = new ArrayList<>(documents.columns);
        for (Record field : fields.records) {
            if (type.key.equals(field.group)) {
                String column = field.values.get(caption);
                if (!shown.contains(field.values.get(0))) {
                    result.remove(column);
                } else if (!result.contains(column)) {
                    result.add(column);
                }
            }
        }
        return result;
    }

    /** GetDocCfgParams: a node for each parameter of a document type (DocCfgID), with its Value and Text. */
    private Node docCfgParams(Request request) {
        Table params = server.session(request).config.table("doccfg", "doccfg");
        Record record = params.record(request.params.get("DocCfgID"));
        NodeBuilder result = NodeBuilders.node("Result");
        for (int i = 0; record != null && i < params.columns.size(); i++) {
            result.nodes(NodeBuilders.node(params.columns.get(i)).attr("Value", record.values.get(i)).attr("Text", record.values.get(i)));
        }
        return result.build();
    }

    /** SetDocCfgProperty: a parameter's Text as typed (TextChanged=1), or the text of the Value picked from its list. */
    private Node setDocCfgProperty(Request request) {
        Table params = server.session(request).config.table("doccfg", "doccfg");
        String docCfgId = request.params.get("DocCfgID");
        String field = request.params.get("FieldName");
        int column = params.columns.indexOf(field);
        if (column < 0) {
            throw new StimateError("Параметр " + field + " не найден");
        }
        Record record = params.record(docCfgId);
        if (record == null) {
            record = new Record();
            record.key = docCfgId;
            record.values.addAll(Collections.nCopies(params.columns.size(), ""));
            params.records.add(record);
        }
        String value = request.params.get("Value");
        String text = "1".equals(request.params.get("TextChanged")) ? request.params.get("Text")
                : docCfgValues(request, field).stream().filter(r -> r.key.equals(value)).map(r -> r.values.get(1)).findFirst().orElse(value);
        record.values.set(column, text == null ? "" : text);
        return NodeBuilders.node("Result").attr("Value", record.values.get(column)).attr("Text", record.values.get(column)).build();
    }

    /** The name of the document type a request names (Info), in the document types' tree. */
    private String docCfgName(Request request) {
        String docCfgId = request.params.get("Info");
        Group type = server.session(request).config.table("doccfg", DOC_CFG_TREE).group(docCfgId);
        if (type == null) {
            throw new StimateError("Тип документа " + docCfgId + " не найден");
        }
        return type.text;
    }

    /** The record of a section's document types (24052) that holds the document type a request names, if any. */
    private Record docCfgSection(Request request, String section) {
        String name = docCfgName(request);
        return server.session(request).config.table("doccfg", DOC_CFG_SECTIONS).records.stream()
                .filter(r -> section.equals(r.group) && name.equals(r.values.get(0))).findFirst().orElse(null);
    }

    private List<Record> docCfgValues(Request request, String field) {
        return server.session(request).config.table("doccfg", "values").records.stream().filter(r -> r.values.get(0).equals(field))
                .collect(Collectors.toList());
    }

    /**
     * cfgregs~HandleTable: the registry's entries, each DataType (a code of the entry's value type) sent as its value's
     * id too; an entry created or added without a type holds text.
     */
    private Node registryEntries(Request request) {
        Table table = server.session(request).config.table("cfgregs", "regentry");
        int dataType = table.columns.indexOf("DataType");
        String command = request.content == null ? null : request.content.getAttributeFirstValue("command");
        Node answer;
        if ("CreateRecord".equalsIgnoreCase(command)) {
            Record blank = new Record();
            table.columns.forEach(column -> blank.values.add(column.equals("DataType") ? TEXT_ENTRY : ""));
            answer = NodeBuilders.node("Result").nodes(StimateTables.recordSet(table, Collections.singletonList(blank))).build();
        } else {
            answer = tables.answer(request);
        }
        Node recordSet = answer.getFirstNode("recordSet");
        if ("PostRecord".equalsIgnoreCase(command) && recordSet != null) {
            List<String> keys = Arrays.asList(recordSet.getAttributeFirstValue("Keys").split(","));
            List<Record> posted = table.records.stream().filter(r -> keys.contains(r.key)).collect(Collectors.toList());
            posted.stream().filter(r -> r.values.get(dataType).isEmpty()).forEach(r -> r.values.set(dataType, TEXT_ENTRY));
            answer = NodeBuilders.node("Result").attr("RecordIndex", answer.getAttributeFirstValue("RecordIndex"))
                    .attr("RecordCount", answer.getAttributeFirstValue("RecordCount")).nodes(StimateTables.recordSet(table, posted)).build();
            recordSet = answer.getFirstNode("recordSet");
        }
        Node records = recordSet == null ? null : recordSet.getFirstNode("Records");
        for (Node item : records == null ? Collections.<Node>emptyList() : records.getNodes()) {
            // the record's values follow its key
            Map.Entry<String, Long> value = item.getFirstNode("data").getRawAttributes().get(dataType + 1);
            if (value.getKey().matches("\\d+")) {
                value.setValue(Long.parseLong(value.getKey()));
            }
        }
        return answer;
    }

    /**
     * SaveConfigNodes: a registry node (NodeID) as a file, UTF-8 lines: the node's name, then each of its entries' name,
     * type and value, tab-separated.
     */
    private byte[] exportRegistryNode(Request request) {
        Table table = server.session(request).config.table("cfgregs", "regentry");
        String nodeId = request.params.get("NodeID");
        Group node = table.group(nodeId);
        if (node == null) {
            throw new StimateError("Раздел реестра " + nodeId + " не найден");
        }
        StringBuilder file = new StringBuilder(node.text).append('\n');
        table.records.stream().filter(r -> nodeId.equals(r.group)).forEach(r -> file.append(String.join("\t", r.values)).append('\n'));
        return file.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** LoadConfigNodes: the node of a file SaveConfigNodes wrote (the content's data) joins the registry's top. */
    private void importRegistryNode(Request request) {
        Table table = server.session(request).config.table("cfgregs", "regentry");
        byte[] data = request.content == null ? null : request.content.getData();
        String[] lines = new String(data == null ? new byte[0] : data, StandardCharsets.UTF_8).split("\n");
        if (lines[0].isEmpty()) {
            throw new StimateError("Файл не содержит раздела реестра");
        }
        List<String> ids = new ArrayList<>();
        table.groups.forEach(g -> g.collect(ids));
        // a deleted node's id stays taken while entries, in the registry or in the recycle bin, still name it
        server.adminTools.withDropped(table).map(r -> r.group).filter(g -> g != null).forEach(ids::add);
        Group node = new Group();
        node.id = String.valueOf(ids.stream().mapToInt(Integer::parseInt).max().orElse(0) + 1);
        node.text = lines[0];
        table.groups.add(node);
        for (int i = 1; i < lines.length; i++) {
            List<String> values = new ArrayList<>(Arrays.asList(lines[i].split("\t", -1)));
            values.addAll(Collections.nCopies(Math.max(0, table.columns.size() - values.size()), ""));
            Record entry = table.add();
            entry.group = node.id;
            entry.values.addAll(values.subList(0, table.columns.size()));
        }
    }

    /**
     * The navigation's sections of a workplace: those its group of the workplace sections (24045) holds, in the
     * configuration's order; a workplace given none there has all the configuration's sections.
     */
    static List<Section> workplaceSections(Configuration config, String workplace) {
        List<String> workplaceIds = config.table("config", WORKPLACES).records.stream()
                .filter(r -> r.values.get(0).equals(workplace)).map(r -> r.key).collect(Collectors.toList());
        List<String> ids = config.table("config", WORKPLACE_SECTIONS).records.stream()
                .filter(r -> workplaceIds.contains(r.group)).map(r -> r.key).collect(Collectors.toList());
        return ids.isEmpty() ? config.sections : config.sections.stream().filter(s -> ids.contains(s.id)).collect(Collectors.toList());
    }

    /** The clsid of an interface (a section of 1391) named by a workplace section. */
    private static String interfaceClsid(Configuration config, String name) {
        Table interfaces = config.table("config", SECTIONS);
        return interfaces.records.stream().filter(r -> r.values.get(0).equals(name)).map(r -> r.values.get(1)).findFirst()
                .orElseThrow(() -> new StimateError("Секция " + name + " не найдена"));
    }

    /** Adds a workplace to the configuration file and gives it to the user who added it. */
    private static void addWorkplace(Session session, String workplace) {
        try {
            DrxConnectionConfig drx = new DrxConnectionConfig(new BinaryConnectionConfigResource(session.config.drx()));
            if (!drx.getWorkplaces().contains(workplace)) {
                drx.addWorkplace(workplace);
            }
            for (ConnectionUser user : drx.getUsers()) {
                if (user.getRussName().equals(session.user.name) && !user.getWorkplaces().contains(workplace)) {
                    List<String> workplaces = new ArrayList<>(user.getWorkplaces());
                    workplaces.add(workplace);
                    user.setWorkplaces(workplaces);
                    drx.updateUser(user);
                }
            }
            session.config.saveDrx(drx.getResource().getInputStream().readAllBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** SetSectionBitmap: the content's data (RCDATA) is the image (none: the drawn icon again), under a new path. */
    private Node setSectionBitmap(Request request) {
        Configuration config = server.session(request).config;
        Section section = config.section(request.params.get("PageID"));
        byte[] data = request.content == null ? null : request.content.getData();
        section.bitmap = data == null || data.length == 0 ? null : data;
        // a new path, so that the navigation asks for the new icon
        section.image = config.id() + "/sections/" + section.id + "-" + System.currentTimeMillis() + ".png";
        return new Node("Result");
    }

    /** The values a workplace's field may take: interfaces (1391) for its sections, modules (1390) for its modules. */
    private Node fieldValues(Request request) {
        Configuration config = server.session(request).config;
        Table values = config.table("config", WORKPLACE_MODULES.equals(request.params.get("ObjType")) ? MODULES : SECTIONS);
        NodeBuilder result = NodeBuilders.node("Result");
        for (Record record : values.records) {
            result.rowAttr(record.values.get(0), Long.parseLong(record.key));
        }
        return result.build();
    }
}
