/*
 * Part of the Stimate server stand-in (see StimateServer): the reference books of stimate-refbooks.json. Their
 * tables (departments, organizations, persons, tariff, grades) answer the generic table protocol, a request without
 * an object type standing for the module's first table (the program's dialogs send their own section ids); besides
 * that the departments' detail page (departments~GetParamSection), users, name history, filter and favourites (departments~GetDepUsers, LinkUserToDep,
 * GetDepNameHistory, SetDepNameHistory, ApplyFilter, HandleFavorites: favourites and the groups' list, GetObjectValues), the values of a department's grades by the dates they are used from
 * (grades~GetGradeScope, ChangeGradeValue), the organizations' duplicates found and merged
 * (organizations~FindDuplicates, HandleJoined, JoinChangeOrg, JoinDuplicates), the configuration's own organization
 * (organizations~GetMainOrg), the addresses, edited field by field
 * or picked from the KLADR tables (address~GetAddressUseKladr, getAddressInfo, SetParamProperty,
 * AddressEditKladrObj played as a server callback, kladr~SetFilter), the organizations' (organizations~HandleAddress,
 * SetAddress) and the persons' of each type (persons~SetAddress, GetPersonAddr, GetAddressInfo, PersonAddrDelete,
 * PersonAddrMain), the section tools that open tarification, organizations and persons as server callbacks
 * (refbooks~RunProgram) with the dialogs they open (organizations~GetDialogParams, persons~), the salary tables
 * the timesheet opens as such dialogs (tables~GetDialogParams: kinds of working time, deviations), and the classifiers whose rows the program reads from the configuration's database: their
 * names (clsbook~GetDialogParams), layouts (clsbook~GetTableLayout) and entries of the registry's classifiers
 * (stmport~GetStorageItems, cfgregs~GetFileStream under Конфигурация\Классификаторы), the tables being made by
 * config-db.sh; and the menus of the reference books' grids (<module>~GetBookContextMenu) and of the banks' and the
 * organizations' group trees (GetTreeViewMenu), none with items of its own, the parameters of the banks' groups
 * (storobj~GetGroupParams, SetGroupParams), and the banks made from one
 * (storobj~GenerateObjects, named in the table's name column), moved or copied to a group (storobj~MoveObjects), as the
 * persons and the posts are moved to a department (persons~, staff~MoveObjects); the
 * fixed assets (storobj 2500, name column Name) open in a dialog of their own, whose own section id stands for none.
 */
package ru.ralvotec.stubs.stimate;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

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

class StimateRefBooks implements StimateArea {

    private static final Set<String> MODULES = Set.of("departments", "organizations", "persons", "tariff", "kladr", "grades", "tables");
    /** The view of a department's grades, its detail page. */
    private static final String GRADES_VIEW = "{C3A20435-640D-4653-A821-C6C6E76A1B63}";
    /** The address panel, a detail of the organizations' reference book. */
    private static final String ADDRESS_PANEL = "{AE5A67E0-EBEB-11D5-900D-000021E6A31F}";
    private static final Set<String> TABLE_ACTIONS = Set.of("gettablelayout", "handletable", "handlerecords", "getgrouptree");
    /** The organizations' duplicates are found by these columns, as the merge dialog's check boxes ask. */
    private static final Map<String, String> DUPLICATE_KEYS = Map.of("name", "OrgName", "inn", "INN", "kpp", "KPP");

    /** A department's users, its organization and the history of its names. */
    static class Department {
        Set<String> users = new LinkedHashSet<>();
        String orgRef;
        List<Map<String, String>> history = new ArrayList<>();
        /** The values of each grade (by its id): id, firstDate, lastDate, value, startRange, endRange, info. */
        Map<String, List<Map<String, String>>> grades = new LinkedHashMap<>();
    }

    /** A field of an address: its name, its caption and, for a KLADR field, the level of its KLADR table. */
    static class AddressField {
        String name;
        String header;
        String level;
    }

    /** A KLADR dialog waiting for the user's choice: the address field it fills and the level it lists. */
    static class KladrRun {
        StimateServer.Session session;
        String field;
        String level;
    }

    /** A classifier: its object type, its name and its entries in the registry (name: text value). */
    static class Classifier {
        String objType;
        String name;
        Map<String, String> entries = new LinkedHashMap<>();
    }

    /** The registry's node of the classifiers. */
    private static final String CLASSIFIERS = "Конфигурация\\Классификаторы";

    /** The part of the data file that is this area's own. */
    static class Part {
        List<Classifier> classifiers = new ArrayList<>();
        List<AddressField> addressFields = new ArrayList<>();
        Map<String, Department> departments = new LinkedHashMap<>();
        List<StimateCallbacks.Program> programs = new ArrayList<>();
        /** The configuration's own organization, a record of the organizations (2310). */
        String mainOrg;
        /** The column of an object's name by object type, where it is not Name. */
        Map<String, String> nameColumns = new LinkedHashMap<>();
    }

    private final StimateServer server;
    private final StimateTables tables;
    private final Part part;
    /** The duplicates found last, by session and object type: a table of the duplicate records, "Main" the one kept. */
    private final Map<String, Table> duplicates = new ConcurrentHashMap<>();
    /** The addresses made, by id: each field's value in the order of the address fields. */
    private final Map<String, Map<String, String>> addresses = new ConcurrentHashMap<>();
    /** The address each session makes and has not yet set to its owner. */
    private final Map<String, String> newAddresses = new ConcurrentHashMap<>();
    /** The address of each organization. */
    private final Map<String, String> organizationAddresses = new ConcurrentHashMap<>();
    /**
     * The addresses of each person (groupId) by type (0 registration, 1 fact, 2 birth place); "groupId~fact" is "1"
     * while the fact address is the registration one.
     */
    private final Map<String, String> personAddresses = new ConcurrentHashMap<>();
    /** The departments put in the groups' list (departments~HandleFavorites, Mode AddGroup) of each session. */
    private final Map<String, Set<String>> departmentGroups = new ConcurrentHashMap<>();
    /** The departments' filter (departments~ApplyFilter) of each session. */
    private final Map<String, String> departmentFilters = new ConcurrentHashMap<>();
    private final Map<String, KladrRun> kladrRuns = new ConcurrentHashMap<>();
    /** The duplicates' searches that told the program of their sets found, by request id: the number of sets. */
    private final Map<String, String> duplicateSearches = new ConcurrentHashMap<>();
    /**
     * The parameters of the objects' groups (storobj~SetGroupParams), by configuration and group: the group's code,
     * the format and generator of its objects' numbers, its use in other groups, and each department's first number.
     */
    private final Map<String, Map<String, String>> groupParams = new ConcurrentHashMap<>();
    private static final List<String> GROUP_PARAMS = List.of("Code", "Format", "GenName", "Preview");
    /** The KLADR filter (kladr~SetFilter) of each session and level: the names that hold it. */
    private final Map<String, String> kladrFilters = new ConcurrentHashMap<>();

    StimateRefBooks(StimateServer server) {
        this.server = server;
        this.tables = new StimateTables(server);
        server.data.addPart("/stimate-refbooks.json");
        try (InputStream in = StimateRefBooks.class.getResourceAsStream("/stimate-refbooks.json")) {
            part = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Part.class);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Node answer(Request request) {
        switch (request.route) {
            case "refbooks~runprogram": {
                String name = request.params.get("Program");
                StimateCallbacks.Program program = part.programs.stream().filter(p -> p.name.equalsIgnoreCase(name)).findFirst()
                        .orElseThrow(() -> new StimateError("Программа " + name + " не найдена"));
                return (Node) server.callbacks.play(server.session(request), request, program);
            }
            case "departments~gettablelayout":
                return departmentsLayout(request);
            case "departments~getparamsection":
                department(request);
                return NodeBuilders.node("Result").nodes(NodeBuilders.node("Params").attr("CLSID", GRADES_VIEW)).build();
            case "departments~getdepusers":
                return depUsers(request);
            case "departments~linkusertodep":
                return linkUser(request);
            case "departments~getdepnamehistory":
                return nameHistory(request);
            case "departments~setdepnamehistory":
                return setNameHistory(request);
            case "grades~getgradescope":
                return gradeScope(request);
            case "grades~changegradevalue":
                return changeGradeValue(request);
            case "departments~applyfilter":
                return applyFilter(request);
            case "departments~handlefavorites":
                return handleFavorites(request);
            case "departments~getobjectvalues": {
                // the departments as the Items' attributes, name = id (the list of the banks' Учреждение)
                Table table = departments(request);
                NodeBuilder items = NodeBuilders.node("Items");
                table.records.forEach(r -> items.rowAttr(r.values.get(table.columns.indexOf("NAME")), Long.parseLong(r.key)));
                return NodeBuilders.node("Result").nodes(items).build();
            }
            case "organizations~findduplicates":
                return findDuplicates(request);
            case "organizations~handlejoined":
                return handleJoined(request);
            case "organizations~joinchangeorg":
                return changeMain(request);
            case "organizations~joinduplicates":
                return joinDuplicates(request);
            case "organizations~gettablelayout":
                return organizationsLayout(request);
            case "organizations~getmainorg": {
                // the configuration's own organization and its group, shown in the organizations' dialog (deleted, none)
                Record org = server.session(request).config.table("organizations", "2310").record(part.mainOrg);
                return org == null ? new Node("Result") : NodeBuilders.node("Result").attr("ID", org.key).attr("GroupID", org.group).build();
            }
            case "address~getaddressusekladr":
                server.session(request);
                return NodeBuilders.node("Result").attr("Result", "1").build();
            case "address~setparamproperty":
                return setAddressField(request);
            case "organizations~setaddress":
                return linkAddress(request);
            case "organizations~handleaddress":
                server.session(request);
                return addressValues(organizationAddresses.get(request.params.get("GroupId")));
            case "address~getaddressinfo":
                server.session(request);
                return addressValues(request.params.get("ObjRef"));
            case "persons~setaddress":
                return linkPersonAddress(request);
            case "persons~getpersonaddr":
                return personAddress(request);
            case "persons~getaddressinfo":
                server.session(request);
                return addressValues(request.params.get("objRef"));
            case "persons~personaddrdelete":
                server.session(request);
                personAddresses.remove(request.params.get("groupId") + "~" + request.params.get("index"));
                return new Node("Result");
            case "persons~personaddrmain":
                server.session(request);
                personAddresses.put(request.params.get("groupId") + "~fact", request.params.getOrDefault("Checked", "0"));
                return new Node("Result");
            case "address~addresseditkladrobj":
                return beginKladr(request);
            case "project~resumerequest": {
                String found = duplicateSearches.remove(String.valueOf(request.params.get("requestId")));
                if (found != null) {
                    server.session(request);
                    return NodeBuilders.node("Result").attr("Count", found).build();
                }
                return kladrRuns.containsKey(String.valueOf(request.params.get("requestId"))) ? endKladr(request) : null;
            }
            case "kladr~setfilter":
                server.session(request);
                kladrFilters.put(request.sessionId + "~" + request.params.get("ObjType"), request.params.getOrDefault("Filter", "").trim());
                return new Node("Result");
            case "kladr~handletable":
                return kladrTable(request);
            case "clsbook~getdialogparams":
                return NodeBuilders.node("Result").attr("Title", classifier(request).name).build();
            case "organizations~getdialogparams":
            case "persons~getdialogparams":
            case "tables~getdialogparams": {
                // the reference book's dialog, titled by its table (ObjType 0: the module's first); the table of an object
                // type asked is a grid dialog, whose layout and records the program then asks by that type
                List<Table> tables = server.session(request).config.tables(request.module);
                String objType = request.params.getOrDefault("ObjType", "0");
                Table table = tables.stream().filter(t -> t.objType.equals(objType)).findFirst().orElse(null);
                return table == null ? NodeBuilders.node("Result").attr("Title", tables.get(0).name).build()
                        : NodeBuilders.node("Result").attr("Title", table.name).attr("DlgType", "grid").build();
            }
            case "clsbook~gettablelayout":
                return NodeBuilders.node("Result").attr("objType", classifier(request).objType).nodes(NodeBuilders.node("Columns")
                        .flags(Node.FLAG_ARRAY).nodes(NodeBuilders.node("item").attr("FieldName", "ID").attr("Title", "Идентификатор"))).build();
            case "clsbook~getfiltered":
                server.session(request);
                return NodeBuilders.node("Result").attr("Result", "0").build();
            case "storobj~gettreeviewmenu":
            case "organizations~gettreeviewmenu":
                // the group trees have no menu items of their own beside adding, renaming and deleting their groups
                server.session(request);
                return NodeBuilders.node("Result").flags(Node.FLAG_ARRAY).build();
            case "storobj~getgroupparams": {
                // a group of objects (a group of a table, or the table itself as the tree's top group) and its parameters
                Configuration config = server.session(request).config;
                String groupId = request.params.get("GroupID");
                String name = config.tables("storobj").stream().map(t -> t.objType.equals(groupId) ? t.name : t.group(groupId) == null ? null
                        : t.group(groupId).text).filter(n -> n != null).findFirst().orElseThrow(() -> new StimateError("Группа " + groupId + " не найдена"));
                Map<String, String> values = groupParams.getOrDefault(config.id() + "~" + groupId, Map.of());
                Table departments = departments(request);
                NodeBuilder items = NodeBuilders.node("Items").flags(Node.FLAG_ARRAY);
                departments.records.forEach(d -> items.nodes(NodeBuilders.node("item").attr("OrgTypeCls", d.key)
                        .attr("OrgName", d.values.get(departments.columns.indexOf("NAME"))).attr("Value", values.getOrDefault(d.key, "0"))));
                NodeBuilder result = NodeBuilders.node("Result").attr("Name", name);
                GROUP_PARAMS.forEach(param -> result.attr(param, values.getOrDefault(param, "")));
                return result.nodes(items).build();
            }
            case "storobj~setgroupparams": {
                Map<String, String> values = groupParams.computeIfAbsent(server.session(request).config.id() + "~" + request.params.get("GroupID"),
                        k -> new ConcurrentHashMap<>());
                GROUP_PARAMS.forEach(param -> values.put(param, request.params.getOrDefault(param, "")));
                if (request.content != null) {
                    // Item<n>: a department (OrgTypeCls) and its first number (Value)
                    request.content.getNodes().forEach(item -> values.put(item.getAttributeFirstValue("OrgTypeCls"), item.getAttributeFirstValue("Value")));
                }
                return new Node("Result");
            }
            case "storobj~generateobjects":
                return generateObjects(request);
            case "storobj~moveobjects":
            case "persons~moveobjects":
            case "staff~moveobjects":
                return moveObjects(request);
            case "stmport~getstorageitems":
                return registryItems(request);
            case "cfgregs~getfilestream":
                return registryValue(request);
            default:
                break;
        }
        if ("getbookcontextmenu".equals(request.action) && !server.session(request).config.tables(request.module).isEmpty()) {
            // a reference book's grid menu: the data gives its books no items of their own
            return NodeBuilders.node("Result").nodes(NodeBuilders.node("Items").flags(Node.FLAG_ARRAY)).build();
        }
        if ("storobj".equals(request.module) && !"0".equals(request.params.getOrDefault("ObjType", "0"))
                && StimateData.Section.find(server.session(request).config.sections, request.params.get("SectionID")) == null) {
            // a dialog's own section id (the assets' reference book, ExecuteModalDialog), with the object type it shows
            request.params.remove("SectionID");
        }
        if (!MODULES.contains(request.module) || !TABLE_ACTIONS.contains(request.action)) {
            return null;
        }
        Configuration config = server.session(request).config;
        if ("departments".equals(request.module) && "2790".equals(request.params.get("ObjType"))) {
            // 2790: the layout of the departments, whose records are of object type 2773
            request.params.put("ObjType", "2773");
        }
        String objType = request.params.get("ObjType");
        if (objType == null || objType.isEmpty() || "0".equals(objType)) {
            // the dialogs' section ids are their own: no object type is the module's first table
            request.params.put("ObjType", config.tables(request.module).get(0).objType);
            request.params.remove("SectionID");
        } else if (StimateData.Section.find(config.sections, request.params.get("SectionID")) == null) {
            // a dialog's own section id, with the object type it shows
            request.params.remove("SectionID");
        }
        if ("grades".equals(request.module) && "0".equals(request.params.get("GroupId"))) {
            // the grades' tree is asked from its root "0"
            request.params.remove("GroupId");
        }
        if ("tariff".equals(request.module)) {
            // a rate table's grades stand in the group of the rate table, made with its first grade
            Table table = config.table(request.module, request.params.get("ObjType"));
            String groupId = request.params.get("GroupID");
            if (!table.groups.isEmpty() && groupId != null && !groupId.isEmpty() && table.group(groupId) == null) {
                Group group = new Group();
                group.id = groupId;
                group.text = groupId;
                table.groups.add(group);
            }
        }
        String filter = departmentFilters.getOrDefault(request.sessionId, "");
        if ("departments".equals(request.module) && "handletable".equals(request.action) && !filter.isEmpty() && request.content != null
                && "GetRecords".equalsIgnoreCase(request.content.getAttributeFirstValue("command"))) {
            return tables.handleTable(filtered(config.table("departments", "2773"), filter, "NAME", "Title"), request);
        }
        return tables.answer(request);
    }

    /**
     * Count objects made from the record Object (its values) in the table's group Group, else in the object's group;
     * a table's name column (Name, or that of nameColumns) gets Name, its InvNumText Code followed by First, First + 1…
     */
    private Node generateObjects(Request request) {
        Table table = server.session(request).config.table(request.module, request.params.get("ObjType"));
        Record object = table.record(String.valueOf(request.params.get("Object")));
        if (object == null) {
            throw new StimateError("Объект " + request.params.get("Object") + " не найден");
        }
        String group = request.params.get("Group");
        String code = request.params.get("Code");
        int first = StimateServer.intParam(request, "First");
        List<Record> made = new ArrayList<>();
        for (int i = 0; i < StimateServer.intParam(request, "Count"); i++) {
            Record record = table.add();
            record.values.addAll(object.values);
            record.group = group != null && table.group(group) != null ? group : object.group;
            setValue(table, record, part.nameColumns.getOrDefault(table.objType, "Name"), request.params.get("Name"));
            setValue(table, record, "InvNumText", code == null ? null : code + (first + i));
            made.add(record);
        }
        server.recordsChanged(request, table, made, "Изменение записи");
        return new Node("Result");
    }

    /**
     * The records ID (their keys, listed) moved to the group GroupID, the table itself taking them out of any group; with
     * NewRecord 1 their copies put there.
     */
    private Node moveObjects(Request request) {
        Table table = server.session(request).config.table(request.module, request.params.get("ObjType"));
        String groupId = request.params.get("GroupID");
        if (!table.objType.equals(groupId) && (groupId == null || table.group(groupId) == null)) {
            throw new StimateError("Группа " + groupId + " не найдена");
        }
        List<Record> moved = new ArrayList<>();
        for (String key : String.valueOf(request.params.get("ID")).split("[^0-9]+")) {
            Record record = table.record(key);
            if (record != null && "1".equals(request.params.get("NewRecord"))) {
                Record copy = table.add();
                copy.values.addAll(record.values);
                record = copy;
            }
            if (record != null) {
                record.group = table.group(groupId) == null ? null : groupId;
                moved.add(record);
            }
        }
        server.recordsChanged(request, table, moved, "Изменение записи");
        return new Node("Result");
    }

    private static void setValue(Table table, Record record, String column, String value) {
        if (value != null && table.columns.contains(column)) {
            record.values.set(table.columns.indexOf(column), value);
        }
    }

    private Classifier classifier(Request request) {
        server.session(request);
        return part.classifiers.stream().filter(c -> c.objType.equals(request.params.get("ObjType"))).findFirst()
                .orElseThrow(() -> new StimateError("Классификатор " + request.params.get("ObjType") + " не найден"));
    }

    /** The registry's classifiers (nodes) and each one's entries (String, data type 3), the Result an array; other paths aren't this area's. */
    private Node registryItems(Request request) {
        String path = request.params.getOrDefault("Path", "");
        if (!"cfgregs".equalsIgnoreCase(request.params.get("Type")) || !path.startsWith(CLASSIFIERS)) {
            return null;
        }
        server.session(request);
        NodeBuilder items = NodeBuilders.node("Result").flags(Node.FLAG_ARRAY);
        if (path.equals(CLASSIFIERS)) {
            part.classifiers.forEach(c -> items.nodes(NodeBuilders.node("item").attr("FileName", c.name)));
        } else {
            part.classifiers.stream().filter(c -> path.equals(CLASSIFIERS + "\\" + c.name)).flatMap(c -> c.entries.keySet().stream())
                    .forEach(e -> items.nodes(NodeBuilders.node("item").attr("FileName", e).attr("DataType", "3")));
        }
        return items.build();
    }

    /** The text of a classifier's entry, in cp1251. */
    private Node registryValue(Request request) {
        String path = request.params.getOrDefault("Path", "");
        if (!path.startsWith(CLASSIFIERS + "\\")) {
            return null;
        }
        server.session(request);
        String value = part.classifiers.stream().filter(c -> path.startsWith(CLASSIFIERS + "\\" + c.name + "\\"))
                .map(c -> c.entries.get(path.substring((CLASSIFIERS + "\\" + c.name + "\\").length()))).filter(v -> v != null)
                .findFirst().orElseThrow(() -> new StimateError("Параметр реестра " + path + " не найден"));
        return NodeBuilders.node("Result").data(value.getBytes(java.nio.charset.Charset.forName("Cp1251"))).build();
    }

    /** The organizations' layout, with the address panel as the detail of a record. */
    private Node organizationsLayout(Request request) {
        request.params.put("ObjType", "2310");
        request.params.remove("SectionID");
        Node layout = tables.answer(request);
        layout.addNode(NodeBuilders.node("details").flags(Node.FLAG_ARRAY).nodes(NodeBuilders.node("item").attr("module", "organizations")
                .attr("token", "HandleAddress").attr("caption", "Адрес").attr("clsid", ADDRESS_PANEL).attr("objType", "2310")).build());
        return layout;
    }

    /** One field of an address (Name, Value); Current "0" (or none) is the session's new address. */
    private Node setAddressField(Request request) {
        server.session(request);
        String field = request.params.get("Name");
        if (part.addressFields.stream().noneMatch(f -> f.name.equals(field))) {
            throw new StimateError("Поле адреса " + field + " не найдено");
        }
        String current = request.params.get("Current");
        if (current == null || current.isEmpty() || "0".equals(current) || !addresses.containsKey(current)) {
            // the session's new address, until it is set to its owner (the dialog's fields may come before its id)
            current = newAddresses.computeIfAbsent(request.sessionId, k -> {
                String id = String.valueOf(addresses.size() + 1);
                addresses.put(id, new LinkedHashMap<>());
                return id;
            });
        }
        String value = request.params.getOrDefault("Value", "");
        addresses.get(current).put(field, value);
        String caption = caption(current);
        // the organizations at this address show it anew
        organizationAddresses.forEach((org, address) -> showAddress(request, org));
        return NodeBuilders.node("Result").attr("current", current).attr("caption", caption).attr("fieldName", field)
                .attr("value", value).attr("id", "0").build();
    }

    private String caption(String address) {
        Map<String, String> values = addresses.getOrDefault(address, Collections.emptyMap());
        return part.addressFields.stream().map(f -> values.getOrDefault(f.name, "")).filter(v -> !v.isEmpty()).collect(Collectors.joining(", "));
    }

    /** The organization groupId gets the address id; its column Address shows it. */
    private Node linkAddress(Request request) {
        String address = request.params.get("id");
        if (!addresses.containsKey(address)) {
            throw new StimateError("Адрес " + address + " не найден");
        }
        organizationAddresses.put(request.params.get("groupId"), address);
        newAddresses.remove(request.sessionId, address);
        showAddress(request, request.params.get("groupId"));
        return new Node("Result");
    }

    /** The person groupId gets the address id as its address of the type. */
    private Node linkPersonAddress(Request request) {
        server.session(request);
        String address = request.params.get("id");
        if (!addresses.containsKey(address)) {
            throw new StimateError("Адрес " + address + " не найден");
        }
        personAddresses.put(request.params.get("groupId") + "~" + request.params.get("type"), address);
        newAddresses.remove(request.sessionId, address);
        return new Node("Result");
    }

    /** The person's address of the type (index): its id, none while there is none; checked: the fact address is the registration one. */
    private Node personAddress(Request request) {
        server.session(request);
        String person = request.params.get("groupId");
        String type = request.params.get("index");
        boolean checked = "1".equals(personAddresses.get(person + "~fact"));
        String address = personAddresses.get(person + "~" + ("1".equals(type) && checked ? "0" : type));
        NodeBuilder result = NodeBuilders.node("Result").attr("checked", checked ? "1" : "0");
        return (address == null ? result : result.attr("id", address)).build();
    }

    private void showAddress(Request request, String org) {
        Table table = server.session(request).config.table("organizations", "2310");
        Record record = table.record(org);
        if (record != null) {
            record.values.set(table.columns.indexOf("Address"), caption(organizationAddresses.get(org)));
        }
    }

    /** The address: its caption, id and field values; none while there is no address. */
    private Node addressValues(String address) {
        if (address == null || !addresses.containsKey(address)) {
            return new Node("Result");
        }
        NodeBuilder values = NodeBuilders.node("values").flags(Node.FLAG_ARRAY);
        addresses.get(address).forEach((field, value) -> values.nodes(NodeBuilders.node("item").attr("fieldName", field)
                .attr("value", value).attr("id", "0")));
        return NodeBuilders.node("Result").attr("caption", caption(address)).attr("id", address).attr("values", "1").nodes(values).build();
    }

    /** Opens the KLADR dialog of the field Name's level (Level) as a server callback, at the object the field names. */
    private Node beginKladr(Request request) {
        KladrRun run = new KladrRun();
        run.session = server.session(request);
        run.field = request.params.get("Name");
        run.level = request.params.get("Level");
        Table table = run.session.config.table("kladr", run.level);
        String requestId = "kladr" + (kladrRuns.size() + 1) + "-" + request.sessionId;
        kladrRuns.put(requestId, run);
        // the object the field names now (the first one while it names none), which the dialog selects
        String value = addresses.getOrDefault(request.params.get("ID"), Collections.emptyMap()).get(run.field);
        Record current = table.records.stream().filter(r -> r.values.get(table.columns.indexOf("NAME")).equals(value)).findFirst().orElse(null);
        return NodeBuilders.node("Result").attr("Break", "1").attr("Module", "address").attr("Token", "AddressEditKladrObj")
                .nodes(NodeBuilders.node("Params").attr("RequestID", requestId).attr("Level", run.level)
                        .attr("Code", current == null ? "" : current.values.get(0))
                        .attr("RecordIndex", String.valueOf(Math.max(0, table.records.indexOf(current))))
                        .attr("Title", table.name)).build();
    }

    /**
     * The KLADR object chosen (Code): the field gets its name and the index its postal index, each a node of the
     * field's name with the caption of the value; none chosen: nothing edited.
     */
    private Node endKladr(Request request) {
        KladrRun run = kladrRuns.remove(request.params.get("requestId"));
        Map<String, String> answer = request.content == null ? Collections.emptyMap() : request.content.getDistinctAttributes();
        if (run.session != server.session(request) || !"1".equals(answer.get("Result"))) {
            return new Node("Result");
        }
        Table table = run.session.config.table("kladr", run.level);
        Record chosen = table.records.stream().filter(r -> r.values.get(0).equals(answer.get("Code"))).findFirst()
                .orElseThrow(() -> new StimateError("Объект КЛАДР " + answer.get("Code") + " не найден"));
        NodeBuilder result = NodeBuilders.node("Result").attr("Result", "1");
        String postIndex = chosen.values.get(table.columns.indexOf("POSTINDEX"));
        for (AddressField field : part.addressFields) {
            String value = field.name.equals(run.field) ? chosen.values.get(table.columns.indexOf("NAME"))
                    : "index".equals(field.name) && !postIndex.isEmpty() ? postIndex : null;
            if (value != null) {
                result.nodes(NodeBuilders.node(field.name).attr(field.header, value));
            }
        }
        return result.build();
    }

    /** A KLADR table as its filter (kladr~SetFilter) leaves it: the objects whose name holds the filter. */
    private Node kladrTable(Request request) {
        Table table = server.session(request).config.table("kladr", request.params.get("ObjType"));
        String filter = kladrFilters.getOrDefault(request.sessionId + "~" + table.objType, "");
        if (filter.isEmpty()) {
            return tables.handleTable(table, request);
        }
        return tables.handleTable(filtered(table, filter, "NAME"), request);
    }

    /** The table's records whose value of one of the columns holds the filter, in a table of their own. */
    private static Table filtered(Table table, String filter, String... columns) {
        Table filtered = new Table();
        filtered.module = table.module;
        filtered.objType = table.objType;
        filtered.name = table.name;
        filtered.columns = table.columns;
        filtered.records = table.records.stream().filter(r -> Arrays.stream(columns)
                .anyMatch(c -> r.values.get(table.columns.indexOf(c)).toLowerCase().contains(filter.toLowerCase())))
                .collect(Collectors.toList());
        return filtered;
    }

    /**
     * Mode AddFav puts the department ID in the favourites, DelFav takes it out: its column Favorite (the kind's
     * number: 0 none, 3 a favourite; 2, virtual, stays) tells it.
     */
    private Node handleFavorites(Request request) {
        Table table = departments(request);
        Record record = table.record(request.params.get("ID"));
        String mode = request.params.get("Mode");
        if ("GetGroups".equals(mode) || (record != null && ("AddGroup".equals(mode) || "DelGroup".equals(mode)))) {
            return departmentGroups(request, table, mode);
        }
        if (record == null || !("AddFav".equals(mode) || "DelFav".equals(mode))) {
            throw new StimateError("Избранное: режим " + mode + " для подразделения " + request.params.get("ID") + " не выполняется");
        }
        int favorite = table.columns.indexOf("Favorite");
        boolean virtual = "2".equals(record.values.get(favorite));
        if (!virtual) {
            record.values.set(favorite, "AddFav".equals(mode) ? "3" : "0");
        }
        return NodeBuilders.node("Result").attr("Result", virtual ? "0" : "1").build();
    }

    /**
     * The departments put in the groups' list of the session (Mode AddGroup, DelGroup with the department ID,
     * GetGroups), as Items: each department's name with its id.
     */
    private Node departmentGroups(Request request, Table table, String mode) {
        Set<String> group = departmentGroups.computeIfAbsent(request.sessionId, k -> new LinkedHashSet<>());
        if ("AddGroup".equals(mode)) {
            group.add(request.params.get("ID"));
        } else if ("DelGroup".equals(mode)) {
            group.remove(request.params.get("ID"));
        }
        NodeBuilder items = NodeBuilders.node("Items");
        group.stream().map(table::record).filter(r -> r != null)
                .forEach(r -> items.rowAttr(r.values.get(table.columns.indexOf("NAME")), Long.parseLong(r.key)));
        return NodeBuilders.node("Result").attr("Result", "1").nodes(items).build();
    }

    /** The departments' filter (Filter: what their name or title holds); Result 1 when it changed. */
    private Node applyFilter(Request request) {
        server.session(request);
        String filter = request.params.getOrDefault("Filter", "").trim();
        String before = departmentFilters.put(request.sessionId, filter);
        return NodeBuilders.node("Result").attr("Result", filter.equals(before == null ? "" : before) ? "0" : "1").build();
    }

    /** The departments' layout: code and name; the gateway adds the organization, title and type columns itself. */
    private Node departmentsLayout(Request request) {
        Table table = departments(request);
        NodeBuilder columns = NodeBuilders.node("Columns").flags(Node.FLAG_ARRAY);
        for (String column : Arrays.asList("CODE", "NAME")) {
            columns.nodes(NodeBuilders.node("item").attr("FieldName", column).attr("Title", "CODE".equals(column) ? "Код" : "Наименование"));
        }
        // its detail page: the grades of the department (departments~GetParamSection names its view)
        return NodeBuilders.node("Result").attr("objType", table.objType).attr("Name", table.name).attr("Pages", "Разряды")
                .nodes(columns).build();
    }

    private Department department(Request request) {
        Record record = departments(request).record(request.params.get("ID"));
        if (record == null) {
            throw new StimateError("Подразделение " + request.params.get("ID") + " не найдено");
        }
        return part.departments.computeIfAbsent(record.key, k -> new Department());
    }

    private Table departments(Request request) {
        return server.session(request).config.table("departments", "2773");
    }

    /** The configuration's users, numbered from 1, each checked when it belongs to the department. */
    private Node depUsers(Request request) {
        Department department = department(request);
        List<StimateData.User> users = server.session(request).config.users;
        NodeBuilder items = NodeBuilders.node("Users").flags(Node.FLAG_ARRAY);
        for (int i = 0; i < users.size(); i++) {
            items.nodes(NodeBuilders.node("item").attr("id", String.valueOf(i + 1)).attr("name", users.get(i).name)
                    .attr("state", department.users.contains(users.get(i).name) ? "1" : "0"));
        }
        return NodeBuilders.node("Result").nodes(items).build();
    }

    private Node linkUser(Request request) {
        Department department = department(request);
        List<StimateData.User> users = server.session(request).config.users;
        int user = StimateServer.intParam(request, "User");
        if (user < 1 || user > users.size()) {
            throw new StimateError("Пользователь " + user + " не найден");
        }
        if ("1".equals(request.params.get("checked"))) {
            department.users.add(users.get(user - 1).name);
        } else {
            department.users.remove(users.get(user - 1).name);
        }
        return new Node("Result");
    }

    /** The department's organization (ObjRef, Text), its name and title, and the names it had (Items). */
    private Node nameHistory(Request request) {
        Department department = department(request);
        Table table = departments(request);
        Record record = table.record(request.params.get("ID"));
        Record org = department.orgRef == null ? null : server.session(request).config.table("organizations", "2310").record(department.orgRef);
        NodeBuilder items = NodeBuilders.node("Items").flags(Node.FLAG_ARRAY);
        department.history.forEach(h -> items.nodes(NodeBuilders.node("item").attr("name", h.get("name")).attr("title", h.get("title"))));
        return NodeBuilders.node("Result").attr("ObjRef", org == null ? "0" : org.key).attr("Text", org == null ? "" : org.values.get(0))
                .attr("name", record.values.get(table.columns.indexOf("NAME")))
                .attr("title", record.values.get(table.columns.indexOf("Title"))).nodes(items).build();
    }

    /** Name, Title and the organization (ObjRef) change the department; the body's items are its names before. */
    private Node setNameHistory(Request request) {
        Department department = department(request);
        Table table = departments(request);
        Record record = table.record(request.params.get("ID"));
        record.values.set(table.columns.indexOf("NAME"), request.params.getOrDefault("Name", ""));
        record.values.set(table.columns.indexOf("Title"), request.params.getOrDefault("Title", ""));
        String orgRef = request.params.get("ObjRef");
        department.orgRef = orgRef == null || orgRef.isEmpty() || "0".equals(orgRef) ? null : orgRef;
        department.history.clear();
        // the body's array stands as its node "items"
        Node items = request.content == null ? null : request.content.getFirstNode("items");
        for (Node item : items == null ? Collections.<Node>emptyList() : items.getNodes()) {
            Map<String, String> name = new LinkedHashMap<>();
            name.put("name", item.getAttributeFirstValue("name"));
            name.put("title", item.getAttributeFirstValue("title"));
            department.history.add(name);
        }
        return new Node("Result");
    }

    private static final List<String> GRADE_FIELDS = Arrays.asList("FirstDate", "LastDate", "Value", "StartRange", "EndRange", "Info");

    private List<Map<String, String>> grade(Request request) {
        request.params.put("ID", request.params.get("Department"));
        return department(request).grades.computeIfAbsent(request.params.get("GroupID"), k -> new ArrayList<>());
    }

    /** The grade's values of the department, as used dates (each value's first date) holding the values used from it. */
    private Node gradeScope(Request request) {
        String id = request.params.get("ID");
        List<Map<String, String>> values = grade(request);
        request.params.put("ID", id);
        Map<String, List<Map<String, String>>> dates = new java.util.TreeMap<>();
        values.forEach(v -> dates.computeIfAbsent(v.get("FirstDate"), k -> new ArrayList<>()).add(v));
        NodeBuilder usedDates = NodeBuilders.node("usedDates").flags(Node.FLAG_ARRAY);
        dates.forEach((date, used) -> {
            NodeBuilder settings = NodeBuilders.node("settings").flags(Node.FLAG_ARRAY);
            used.forEach(v -> {
                NodeBuilder item = NodeBuilders.node("item").attr("id", v.get("ID"));
                GRADE_FIELDS.forEach(f -> item.attr(f, v.getOrDefault(f, "")));
                settings.nodes(item);
            });
            String[] ymd = date.split("-");
            usedDates.nodes(NodeBuilders.node("item").attr("usedDate", date).attr("text", "с " + ymd[2] + "." + ymd[1] + "." + ymd[0]).nodes(settings));
        });
        return NodeBuilders.node("Result").nodes(usedDates).build();
    }

    /** Status 2 adds a value of the grade, 4 changes the value ID, 8 deletes it; the answer is the grade's values anew. */
    private Node changeGradeValue(Request request) {
        String id = request.params.get("ID");
        List<Map<String, String>> values = grade(request);
        int status = StimateServer.intParam(request, "Status");
        Map<String, String> value;
        if (status == 2) {
            value = new LinkedHashMap<>();
            value.put("ID", String.valueOf(part.departments.values().stream().flatMap(d -> d.grades.values().stream())
                    .flatMap(List::stream).mapToInt(v -> Integer.parseInt(v.get("ID"))).max().orElse(0) + 1));
            values.add(value);
        } else {
            value = values.stream().filter(v -> v.get("ID").equals(id)).findFirst()
                    .orElseThrow(() -> new StimateError("Значение разряда " + id + " не найдено"));
        }
        if (status == 8) {
            values.remove(value);
        } else {
            if (request.params.getOrDefault("FirstDate", "").isEmpty()) {
                throw new StimateError("Не задана дата начала");
            }
            GRADE_FIELDS.forEach(f -> value.put(f, request.params.getOrDefault(f, "")));
        }
        request.params.put("ID", request.params.get("Department"));
        return gradeScope(request);
    }

    private Table organizations(Request request) {
        return server.session(request).config.table("organizations", request.params.get("ObjType"));
    }

    /**
     * Finds the records of the organizations' table of ObjType that share the values of its key columns (for the
     * organizations the columns whose check box is set: name, inn, kpp; for the others all of them); each set of
     * duplicates keeps its first record as the main one. The sets found are told as an intermediate step
     * (organizations~FindDuplicates), whose resume answers their number.
     */
    private Node findDuplicates(Request request) {
        Table source = organizations(request);
        List<String> keys = source.columns.stream()
                .filter(c -> !DUPLICATE_KEYS.containsValue(c) ? !"2310".equals(source.objType)
                        : DUPLICATE_KEYS.entrySet().stream().anyMatch(e -> e.getValue().equals(c) && "1".equals(request.params.get(e.getKey()))))
                .filter(c -> !"Address".equals(c)).collect(Collectors.toList());
        if (keys.isEmpty()) {
            throw new StimateError("Не выбраны поля для поиска дубликатов");
        }
        Map<List<String>, List<Record>> sets = new LinkedHashMap<>();
        for (Record record : source.records) {
            sets.computeIfAbsent(keys.stream().map(k -> record.values.get(source.columns.indexOf(k)).trim().toUpperCase())
                    .collect(Collectors.toList()), k -> new ArrayList<>()).add(record);
        }
        Table found = duplicates(request, source);
        found.records.clear();
        int set = 0;
        for (List<Record> records : sets.values()) {
            if (records.size() < 2) {
                continue;
            }
            set++;
            for (Record record : records) {
                Record duplicate = new Record();
                duplicate.key = record.key;
                duplicate.values.addAll(record.values);
                duplicate.values.add(record == records.get(0) ? "1" : "0");
                duplicate.values.add(String.valueOf(set));
                found.records.add(duplicate);
            }
        }
        // the sets found are told as the search's step (the merge dialog lists them then); its resume ends it
        String requestId = "duplicates" + (duplicateSearches.size() + 1) + "-" + request.sessionId;
        duplicateSearches.put(requestId, String.valueOf(set));
        return NodeBuilders.node("Result").attr("Break", "1").attr("Module", "organizations").attr("Token", "FindDuplicates")
                .nodes(NodeBuilders.node("Params").attr("RequestID", requestId).attr("Count", String.valueOf(set))).build();
    }

    /** The duplicates' table: the source's columns, Main (1: the record kept) and Set (the duplicates' number). */
    private Table duplicates(Request request, Table source) {
        return duplicates.computeIfAbsent(request.sessionId + "~" + source.objType, k -> {
            Table table = new Table();
            table.module = source.module;
            table.objType = source.objType;
            table.name = source.name;
            table.columns.addAll(source.columns);
            table.columns.addAll(Arrays.asList("Main", "Set"));
            return table;
        });
    }

    /** The duplicates found, in the generic table protocol; GetFields answers the gateway's Fields. */
    private Node handleJoined(Request request) {
        Table found = duplicates(request, organizations(request));
        String command = request.content == null ? null : request.content.getAttributeFirstValue("command");
        if ("GetFields".equalsIgnoreCase(command)) {
            NodeBuilder fields = NodeBuilders.node("Fields").flags(Node.FLAG_ARRAY);
            fields.nodes(NodeBuilders.node("item").attr("Name", StimateTables.ID));
            found.columns.forEach(c -> fields.nodes(NodeBuilders.node("item").attr("Name", c)));
            return NodeBuilders.node("Result").nodes(fields).build();
        }
        return tables.handleTable(found, request);
    }

    /** The record ID becomes the main one of its duplicates. */
    private Node changeMain(Request request) {
        Table found = duplicates(request, organizations(request));
        Record chosen = found.record(request.params.get("ID"));
        if (chosen == null) {
            throw new StimateError("Запись " + request.params.get("ID") + " не найдена");
        }
        int main = found.columns.indexOf("Main");
        int set = found.columns.indexOf("Set");
        found.records.stream().filter(r -> r.values.get(set).equals(chosen.values.get(set)))
                .forEach(r -> r.values.set(main, r == chosen ? "1" : "0"));
        return new Node("Result");
    }

    /** Each set of duplicates is merged into its main record: the others leave the table. */
    private Node joinDuplicates(Request request) {
        Table source = organizations(request);
        Table found = duplicates(request, source);
        int main = found.columns.indexOf("Main");
        int set = found.columns.indexOf("Set");
        Map<String, String> mains = found.records.stream().filter(r -> "1".equals(r.values.get(main)))
                .collect(Collectors.toMap(r -> r.values.get(set), r -> r.key));
        // each record merged away gives its place to the main one: the departments' organization follows it
        Map<String, String> removed = found.records.stream().filter(r -> !"1".equals(r.values.get(main)))
                .collect(Collectors.toMap(r -> r.key, r -> mains.get(r.values.get(set))));
        source.records.removeIf(r -> removed.containsKey(r.key));
        if ("2310".equals(source.objType)) {
            part.departments.values().stream().filter(d -> removed.containsKey(d.orgRef)).forEach(d -> d.orgRef = removed.get(d.orgRef));
        }
        found.records.clear();
        return NodeBuilders.node("Result").attr("Count", String.valueOf(removed.size())).build();
    }
}
