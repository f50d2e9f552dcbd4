/*
 * Part of the Stimate server stand-in (see StimateServer): the administration tools of a configuration, over the
 * data of stimate-admintools.json: the recycle bin (recycle~…, a record deleted in a table goes there and is restored
 * from there), the change of a user's own password (project~ChangePassword, kept in the configuration file), the
 * object types rights are given on (ablutils~GetABLObjectList) and the users' rights on them (usercfg~…), the
 * DB view's connections and SQL scripts (dbview~…), the support requests and the personal account (config~…).
 */
package ru.ralvotec.stubs.stimate;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.google.gson.Gson;

import ru.ralvotec.abi.gateway.connection.BinaryConnectionConfigResource;
import ru.ralvotec.abi.gateway.connection.drx.DrxConnectionConfig;
import ru.ralvotec.abi.gateway.connection.model.ConnectionUser;
import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.abi.gateway.protocol.stiml.NodeBuilders;
import ru.ralvotec.abi.gateway.protocol.stiml.NodeBuilders.NodeBuilder;
import ru.ralvotec.stubs.stimate.StimateData.Configuration;
import ru.ralvotec.stubs.stimate.StimateData.Record;
import ru.ralvotec.stubs.stimate.StimateData.Table;
import ru.ralvotec.stubs.stimate.StimateServer.Request;
import ru.ralvotec.stubs.stimate.StimateServer.Session;
import ru.ralvotec.stubs.stimate.StimateServer.StimateError;

class StimateAdminTools implements StimateArea {

    static final String RECYCLE = "recycle";

    /** The parts of stimate-admintools.json beyond the configuration's sections and tables. */
    static class AdminData {
        /** The object types rights are given on: base, index (the object type), info, module, name. */
        List<Map<String, String>> securityObjects = new ArrayList<>();
        /** The personal account's pages (HTML), by path: the section id, then "/" and a page. */
        Map<String, String> personalAccount = new LinkedHashMap<>();
        /** The DB view's connections, by name. */
        List<String> connections = new ArrayList<>();
        /** The DB view's SQL scripts, the groups of its tree. */
        List<Script> scripts = new ArrayList<>();
    }

    /** An SQL script of the DB view: "select <columns|*> from <object type>" over the tables of the configuration. */
    static class Script {
        String id;
        String name;
        String connName;
        String sql;
        /** 1: a modifying request. */
        String isReq = "0";
    }

    /** A support request: its number is its id; closed once its status is set by CloseSupportReq. */
    private static class SupportRequest {
        int id;
        String user;
        String time;
        String theme;
        String description;
        String status = "Новый";
        String rating;
        String comment;
    }

    /** A record in the recycle bin: where it was deleted from, and where it stood there. */
    private static class Dropped {
        Table table;
        Record record;
        int index;
    }

    /** A script run on its table: its result, and the record each of its rows shows (none for a new row). */
    private static class Run {
        final Table result = new Table();
        final Map<Record, Record> records = new LinkedHashMap<>();
    }

    private final StimateServer server;
    private final AdminData adminData;
    /** The recycle bin's records, by their key in the recycle table. */
    private final Map<String, Dropped> dropped = new ConcurrentHashMap<>();
    private final List<SupportRequest> supportRequests = new ArrayList<>();
    /** The generic table protocol, which lists a script's result. */
    private final StimateTables tables;
    /** The rights given by usercfg~SetUserRights: by user, then by "objType~objRef". */
    private final Map<String, Map<String, Integer>> rights = new ConcurrentHashMap<>();
    /** The DB view's script results with updates waiting for CommitUpdates or CancelUpdates: by session and script. */
    private final Map<String, Run> pending = new ConcurrentHashMap<>();

    StimateAdminTools(StimateServer server) {
        this.server = server;
        server.data.addPart("/stimate-admintools.json");
        try (InputStream in = StimateAdminTools.class.getResourceAsStream("/stimate-admintools.json")) {
            adminData = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), AdminData.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        tables = new StimateTables(server);
    }

    @Override
    public Node answer(Request request) {
        switch (request.route) {
            case "recycle~preparerecycle":
                return prepareRecycle(request);
            case "recycle~restoreobjects":
                restore(request);
                return new Node("Result");
            case "recycle~getparamvalues":
                return paramValues(request);
            case "project~changepassword":
                changePassword(request);
                return new Node("Result");
            case "ablutils~getablobjectlist": {
                server.session(request);
                NodeBuilder items = NodeBuilders.node("Items").flags(Node.FLAG_ARRAY);
                adminData.securityObjects.forEach(o -> {
                    NodeBuilder item = NodeBuilders.node("item");
                    o.forEach(item::attr);
                    items.nodes(item);
                });
                return NodeBuilders.node("Result").nodes(items).build();
            }
            case "usercfg~getuserrights":
                return userRights(request);
            case "usercfg~setuserrights": {
                Session session = server.session(request);
                if (!session.user.admin) {
                    throw new StimateError("Нет прав на изменение прав пользователей");
                }
                rights.computeIfAbsent(request.params.get("UserName"), u -> new ConcurrentHashMap<>())
                        .put(rightsKey(request.params.get("ObjType"), request.params.get("ObjRef")), Integer.parseInt(request.params.get("Value")));
                return new Node("Result");
            }
            case "dbview~getconnectionlist": {
                server.session(request);
                NodeBuilder result = NodeBuilders.node("Result");
                adminData.connections.forEach(c -> result.rowAttr(c, 0));
                return result.build();
            }
            case "dbview~getgrouptree": {
                server.session(request);
                NodeBuilder tree = NodeBuilders.node("Tree").flags(Node.FLAG_ARRAY);
                String groupId = request.params.get("GroupId");
                if (groupId == null || groupId.isEmpty()) {
                    adminData.scripts.forEach(s -> tree.nodes(NodeBuilders.node("item").attr("id", s.id).attr("text", s.name).attr("leaf", "1")));
                }
                return NodeBuilders.node("Result").nodes(tree).build();
            }
            case "dbview~handlesqlscript": {
                server.session(request);
                Script script = script(request.params.get("ID"));
                if (request.content != null) {
                    script.sql = request.content.getContent();
                }
                return NodeBuilders.node("Result").attr("ConnName", script.connName).attr("IsReq", script.isReq).content(script.sql).build();
            }
            case "dbview~setscripttype":
                server.session(request);
                script(request.params.get("ID")).isReq = "1".equals(request.params.get("Value")) ? "1" : "0";
                return new Node("Result");
            case "dbview~handletable":
                return scriptData(request);
            case "config~getpersonalaccount": {
                server.session(request);
                String page = adminData.personalAccount.get(request.params.get("Path"));
                if (page == null) {
                    throw new StimateError("Страница " + request.params.get("Path") + " не найдена");
                }
                // Content for the section's view, Result for a link's request from the page
                return NodeBuilders.node("Result").attr("isLink", "0").attr("Result", page).content(page).build();
            }
            case "config~sendtosupport":
                return sendToSupport(request);
            case "config~getsupportinfo": {
                Session session = server.session(request);
                NodeBuilder result = NodeBuilders.node("Result");
                for (SupportRequest support : supportRequests) {
                    if (("1".equals(request.params.get("Active")) && "Закрыто".equals(support.status))
                            || ("1".equals(request.params.get("User")) && !support.user.equals(session.user.name))) {
                        continue;
                    }
                    result.nodes(supportNode(support));
                }
                return result.build();
            }
            case "config~closesupportreq": {
                server.session(request);
                int id = Integer.parseInt(request.params.get("ID"));
                SupportRequest support = supportRequests.stream().filter(r -> r.id == id).findFirst()
                        .orElseThrow(() -> new StimateError("Запрос " + id + " не найден"));
                support.status = "Закрыто";
                support.rating = request.params.get("Rating");
                support.comment = request.params.get("Text");
                return NodeBuilders.node("Result").nodes(supportNode(support)).build();
            }
            default:
                return null;
        }
    }

    private Script script(String id) {
        return adminData.scripts.stream().filter(s -> s.id.equals(id)).findFirst()
                .orElseThrow(() -> new StimateError("Скрипт " + id + " не найден"));
    }

    /**
     * dbview~HandleTable: the result of the script (ID): the columns it selects of the table it names; its fields
     * (GetFields) and then its records through the generic table protocol. The rows posted or deleted (PostRecord,
     * DeleteRecord) are kept as the session's pending updates of the result, which its answers tell (UpdatesPending),
     * until CommitUpdates writes them to the table or CancelUpdates drops them; till then the result is run anew.
     */
    private Node scriptData(Request request) {
        Configuration config = server.session(request).config;
        Script script = script(request.params.get("ID"));
        Matcher query = Pattern.compile("(?is)^\\s*select\\s+(.+?)\\s+from\\s+(\\S+?)\\s*;?\\s*$")
                .matcher(script.sql == null ? "" : script.sql);
        if (!query.matches()) {
            throw new StimateError("Скрипт " + script.name + ": ожидается select <поля> from <таблица>");
        }
        Table source = config.table(query.group(2));
        List<String> columns = "*".equals(query.group(1).trim()) ? source.columns : new ArrayList<>();
        if (columns != source.columns) {
            for (String column : query.group(1).split(",")) {
                if (!source.columns.contains(column.trim())) {
                    throw new StimateError("Поле " + column.trim() + " не найдено");
                }
                columns.add(column.trim());
            }
        }
        Node content = request.content;
        String command = content == null ? null : content.getAttributeFirstValue("command");
        if ("GetFields".equalsIgnoreCase(command)) {
            NodeBuilder fields = NodeBuilders.node("fields").flags(Node.FLAG_ARRAY);
            fields.nodes(NodeBuilders.node("item").attr("Name", StimateTables.ID).attr("Title", StimateTables.ID).attr("Type", "1"));
            columns.forEach(c -> fields.nodes(NodeBuilders.node("item").attr("Name", c).attr("Title", c).attr("Type", "1")));
            return NodeBuilders.node("Result").nodes(fields).build();
        }
        String key = request.sessionId + "~" + script.id;
        Run updated = pending.get(key);
        if ("CommitUpdates".equalsIgnoreCase(command) || "CancelUpdates".equalsIgnoreCase(command)) {
            if (updated != null && "CommitUpdates".equalsIgnoreCase(command)) {
                commit(request, source, columns, updated);
            }
            pending.remove(key);
            return NodeBuilders.node("Result").attr("RecordIndex", "0")
                    .attr("RecordCount", String.valueOf(tables.view(run(script, source, columns).result, request).size())).build();
        }
        Run run = updated != null ? updated : run(script, source, columns);
        Node answer = tables.handleTable(run.result, request);
        if (updated == null && ("PostRecord".equalsIgnoreCase(command) || "DeleteRecord".equalsIgnoreCase(command))) {
            pending.put(key, updated = run);
        }
        if (updated != null) {
            answer.addAttribute("UpdatesPending", "1");
        }
        return answer;
    }

    /** The script run on its table: the columns it selects of each record. */
    private static Run run(Script script, Table source, List<String> columns) {
        Run run = new Run();
        run.result.module = "dbview";
        run.result.objType = script.id;
        run.result.name = script.name;
        run.result.columns = columns;
        run.result.numberFields = source.numberFields;
        // its new rows are numbered after every key the table gave out or deleted, as its commit numbers them
        run.result.lastKey = source.lastKey;
        for (Record record : source.records) {
            Record row = new Record();
            row.key = record.key;
            row.values.addAll(selected(source, columns, record));
            run.result.records.add(row);
            run.records.put(row, record);
        }
        return run;
    }

    /** A record's values of the script's columns, as its result shows them. */
    private static List<String> selected(Table source, List<String> columns, Record record) {
        return columns.stream().map(c -> record.values.get(source.columns.indexOf(c))).collect(Collectors.toList());
    }

    /**
     * CommitUpdates: the script's pending result written to its table as the table's own edits are: each row changed
     * or new (its values of the script's columns only) logged as changed, each record whose row is gone deleted.
     */
    private void commit(Request request, Table source, List<String> columns, Run run) {
        List<Record> changed = new ArrayList<>();
        for (Record row : run.result.records) {
            Record shown = run.records.get(row);
            if (shown != null && selected(source, columns, shown).equals(row.values)) {
                continue;
            }
            Record record = shown != null ? shown : source.add();
            if (shown == null) {
                record.values.addAll(Collections.nCopies(source.columns.size(), ""));
            }
            for (int i = 0; i < columns.size(); i++) {
                record.values.set(source.columns.indexOf(columns.get(i)), row.values.get(i));
            }
            changed.add(record);
        }
        server.recordsChanged(request, source, changed, "Изменение записи");
        tables.delete(request, source, run.records.entrySet().stream().filter(e -> !run.result.records.contains(e.getKey()))
                .map(Map.Entry::getValue).collect(Collectors.toList()));
    }

    /** SendToSupport: a new request of the session's user, its theme and description (the content). */
    private Node sendToSupport(Request request) {
        Session session = server.session(request);
        Node content = request.content;
        if (content == null || content.getAttributeFirstValue("Тема") == null) {
            throw new StimateError("Нет темы запроса");
        }
        SupportRequest support = new SupportRequest();
        synchronized (supportRequests) {
            support.id = supportRequests.size() + 1;
            supportRequests.add(support);
        }
        support.user = session.user.name;
        support.time = new SimpleDateFormat("dd.MM.yyyy HH-mm").format(new Date());
        support.theme = content.getAttributeFirstValue("Тема");
        support.description = content.getContent();
        return NodeBuilders.node("Result").attr("Result", "1").attr("Info", "Запрос № " + support.id + " зарегистрирован").build();
    }

    private static NodeBuilder supportNode(SupportRequest support) {
        NodeBuilder node = NodeBuilders.node(String.valueOf(support.id)).tag(support.id).attr("Время", support.time)
                .attr("Номер", String.valueOf(support.id)).attr("Тема", support.theme).attr("Статус", support.status)
                .attr("Пользователь", support.user).attr("Описание", support.description == null ? "" : support.description);
        if (support.rating != null) {
            node.attr("Оценка", support.rating).attr("Заметка", support.comment == null ? "" : support.comment);
        }
        return node;
    }

    /**
     * A record deleted in a table of the configuration goes to its recycle bin (the table of module recycle), with
     * its title, the user and the time.
     */
    void drop(Request request, Table table, List<Record> records) {
        // a script's result (dbview): its rows go as its table's records when its updates are committed
        if (RECYCLE.equals(table.module) || "dbview".equals(table.module)) {
            return;
        }
        Session session = server.session(request);
        Table recycle = session.config.table(RECYCLE, RECYCLE);
        String time = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date());
        for (Record record : records) {
            Record entry = recycle.add();
            entry.values.add(table.name + " № " + (record.values.isEmpty() ? record.key : record.values.get(0)));
            entry.values.add(session.user.name);
            entry.values.add(time);
            entry.values.add(table.objType);
            Dropped item = new Dropped();
            item.table = table;
            item.record = record;
            item.index = table.records.indexOf(record);
            dropped.put(entry.key, item);
        }
    }

    /**
     * PrepareRecycle: what the preview of a record in the bin shows, which the program opens as a document table: the
     * bin's document table of that record (documents/recycle<ID>, its table's name and columns, the record alone), on
     * the bin's page, whatever table (a payment, a registry entry, a parameter, a workplace) it was deleted from.
     */
    private Node prepareRecycle(Request request) {
        Configuration config = server.session(request).config;
        String id = request.params.get("ID");
        Dropped item = dropped(id);
        Table preview = new Table();
        preview.module = "documents";
        preview.objType = RECYCLE + id;
        preview.name = item.table.name;
        preview.columns.addAll(item.table.columns);
        preview.imageFields.addAll(item.table.imageFields);
        preview.stateFields.addAll(item.table.stateFields);
        preview.records.add(item.record);
        synchronized (config.tables) {
            config.tables.removeIf(t -> "documents".equals(t.module) && preview.objType.equals(t.objType));
            config.tables.add(preview);
        }
        return NodeBuilders.node("Result").attr("id", item.record.key).attr("objType", preview.objType)
                .attr("pageId", request.params.get("SectionID")).attr("title", item.table.name).attr("planeView", "0").build();
    }

    /** RestoreObjects: the record goes back to its table, where it stood, and leaves the bin. */
    private void restore(Request request) {
        Table recycle = server.session(request).config.table(RECYCLE, RECYCLE);
        String id = request.params.get("ID");
        Dropped item = dropped(id);
        synchronized (item.table) {
            item.table.records.add(Math.min(item.index, item.table.records.size()), item.record);
        }
        recycle.records.remove(recycle.record(id));
        dropped.remove(id);
        // its preview's table goes with it
        Configuration config = server.session(request).config;
        synchronized (config.tables) {
            config.tables.removeIf(t -> "documents".equals(t.module) && (RECYCLE + id).equals(t.objType));
        }
    }

    /** A table's records, with those of it in the recycle bin. */
    Stream<Record> withDropped(Table table) {
        return Stream.concat(table.records.stream(), dropped.values().stream().filter(d -> d.table == table).map(d -> d.record));
    }

    private Dropped dropped(String id) {
        Dropped item = id == null ? null : dropped.get(id);
        if (item == null) {
            throw new StimateError("Объект " + id + " не найден в корзине");
        }
        return item;
    }

    /** GetParamValues: the values of the bin's filter field (ObjType, UserName) its records have. */
    private Node paramValues(Request request) {
        Configuration config = server.session(request).config;
        Table recycle = config.table(RECYCLE, RECYCLE);
        String field = request.params.get("FieldName");
        int column = "UserName".equalsIgnoreCase(field) ? recycle.columns.indexOf("UserID") : recycle.columns.indexOf(field);
        if (column < 0) {
            throw new StimateError("Поле " + field + " не найдено");
        }
        NodeBuilder result = NodeBuilders.node("Result");
        recycle.records.stream().map(r -> r.values.get(column)).distinct().forEach(v -> result.rowAttr(v, 0));
        return result.build();
    }

    /**
     * ChangePassword: the session user's password in the configuration file, which project~enter checks next; with
     * Check=1 the old password (Password) must be the user's.
     */
    private void changePassword(Request request) {
        Session session = server.session(request);
        Node content = request.content;
        if (content == null) {
            throw new StimateError("Нет параметров смены пароля");
        }
        Configuration config = session.config;
        synchronized (config) {
            try {
                DrxConnectionConfig drx = new DrxConnectionConfig(new BinaryConnectionConfigResource(config.drx()));
                ConnectionUser user = drx.getUsers().stream().filter(u -> u.getRussName().equals(session.user.name)).findFirst()
                        .orElseThrow(() -> new StimateError("Пользователь " + session.user.name + " не найден"));
                String old = content.getAttributeFirstValue("Password");
                if ("1".equals(content.getAttributeFirstValue("Check"))
                        && !Objects.toString(user.getPassword(), "").equals(Objects.toString(old, ""))) {
                    throw new StimateError("Неверный старый пароль");
                }
                user.setPassword(Objects.toString(content.getAttributeFirstValue("Value"), ""));
                drx.updateUser(user);
                config.saveDrx(drx.getResource().getInputStream().readAllBytes());
                session.user.passwordExpired = false;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /**
     * GetUserRights: with ObjType, the rights of the user (UserName, else the session's) on that object type (and
     * ObjRef) as set, else those of the user's kind (-1 all for an administrator); without it, all rights set for the
     * user, also asked for a program user who has no Stimate session.
     */
    private Node userRights(Request request) {
        String objType = request.params.get("ObjType");
        String userName = request.params.get("UserName");
        if (objType == null) {
            NodeBuilder items = NodeBuilders.node("Items").flags(Node.FLAG_ARRAY);
            rights.getOrDefault(userName, Collections.emptyMap()).forEach((key, value) -> items.nodes(NodeBuilders.node("item")
                    .attr("objType", key.substring(0, key.indexOf('~'))).attr("objRef", key.substring(key.indexOf('~') + 1))
                    .attr("rights", String.valueOf(value))));
            return NodeBuilders.node("Result").nodes(items).build();
        }
        Session session = server.session(request);
        String name = userName == null || userName.isEmpty() ? session.user.name : userName;
        Integer set = rights.getOrDefault(name, Collections.emptyMap()).get(rightsKey(objType, request.params.get("ObjRef")));
        int value = set != null ? set : session.config.rights(name).admin ? -1 : 1;
        return NodeBuilders.node("Result").attr("Result", String.valueOf(value)).build();
    }

    private static String rightsKey(String objType, String objRef) {
        return objType + "~" + (objRef == null ? "" : objRef);
    }
}
