/*
 * Part of the Stimate server stand-in (see StimateServer): the audit log (module audit), whose section and
 * table (object type 2004) and audited events are in stimate-audit.json. The log's filter (ApplyAuditParams) narrows
 * what audit~HandleTable lists (the generic table protocol of StimateTables, beside the grid's column filters
 * ApplyFilter); its values lists (GetAuditParamValues)
 * are those of the log; the options (GetAuditOptions, SetAuditOptions) say which events and which users are audited.
 * A record added, changed or deleted in any other table, or a document signed (StimateSigns), adds an entry.
 */
package ru.ralvotec.stubs.stimate;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import com.google.gson.Gson;

import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.abi.gateway.protocol.stiml.NodeBuilders;
import ru.ralvotec.abi.gateway.protocol.stiml.NodeBuilders.NodeBuilder;
import ru.ralvotec.stubs.stimate.StimateData.Record;
import ru.ralvotec.stubs.stimate.StimateData.Table;
import ru.ralvotec.stubs.stimate.StimateServer.Request;
import ru.ralvotec.stubs.stimate.StimateServer.Session;
import ru.ralvotec.stubs.stimate.StimateServer.StimateError;

class StimateAudit implements StimateArea {

    static final String LOG = "2004";
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss");
    /** The log's column each filter parameter of the program looks at (the others by their upper-case name). */
    private static final Map<String, String> PARAM_COLUMNS = Map.of("Server", "STIMWEBSRV");

    /** What stimate-audit.json holds beside its section and table: the events the log knows. */
    static class Settings {
        List<String> events = new ArrayList<>();
    }

    private final StimateServer server;
    private final StimateTables tables;
    /** The audited events, in their order of the options dialog, and whether each is audited. */
    private final Map<String, Boolean> events = Collections.synchronizedMap(new LinkedHashMap<>());
    /** The users whose events are not audited. */
    private final Set<String> unaudited = ConcurrentHashMap.newKeySet();

    StimateAudit(StimateServer server) {
        this.server = server;
        this.tables = new StimateTables(server);
        server.data.addPart("/stimate-audit.json");
        try (InputStream in = StimateAudit.class.getResourceAsStream("/stimate-audit.json")) {
            new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Settings.class).events.forEach(e -> events.put(e, true));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public Node answer(Request request) {
        switch (request.route) {
            case "audit~handletable":
                return tables.handleTable(log(request), request);
            case "audit~applyauditparams":
                return applyAuditParams(request);
            case "audit~getauditparamvalues": {
                // the values of the log's column, each once, as raw attributes
                Table log = log(request);
                int column = column(log, request.params.get("FieldName"));
                NodeBuilder result = NodeBuilders.node("Result");
                Set<String> values = log.records.stream().map(r -> r.values.get(column)).filter(v -> !v.isEmpty())
                        .collect(Collectors.toCollection(TreeSet::new));
                int index = 0;
                for (String value : values) {
                    result.rowAttr(value, index++);
                }
                return result.build();
            }
            case "audit~getauditoptions": {
                Session session = server.session(request);
                NodeBuilder eventItems = NodeBuilders.node("events").flags(Node.FLAG_ARRAY);
                synchronized (events) {
                    events.forEach((event, checked) -> eventItems.nodes(option(event, checked)));
                }
                // the users of the configuration, checked when audited
                NodeBuilder users = NodeBuilders.node("comps").flags(Node.FLAG_ARRAY);
                session.config.users.forEach(u -> users.nodes(option(u.name, !unaudited.contains(u.name))));
                return NodeBuilders.node("Result").nodes(eventItems, users).build();
            }
            case "audit~setauditoptions":
                return setAuditOptions(request);
            default:
                return null;
        }
    }

    private static NodeBuilder option(String text, boolean checked) {
        return NodeBuilders.node("item").attr("text", text).attr("checked", checked ? "1" : "0");
    }

    private Table log(Request request) {
        return server.session(request).config.table("audit", LOG);
    }

    private static int column(Table log, String param) {
        String name = param == null ? "" : PARAM_COLUMNS.getOrDefault(param, param.toUpperCase());
        int column = log.columns.indexOf(name);
        if (column < 0) {
            throw new StimateError("Поле " + param + " не найдено");
        }
        return column;
    }

    /** event: the bit mask of the audited events in their order; each user named with 1 is audited, the others not. */
    private Node setAuditOptions(Request request) {
        Session session = server.session(request);
        int mask = Integer.parseInt(request.params.getOrDefault("event", "0"));
        synchronized (events) {
            int bit = 0;
            for (String event : events.keySet()) {
                events.put(event, (mask & (1 << bit++)) != 0);
            }
        }
        session.config.users.forEach(u -> {
            if ("1".equals(request.params.get(u.name))) {
                unaudited.remove(u.name);
            } else {
                unaudited.add(u.name);
            }
        });
        return new Node("Result");
    }

    /** StartDate, EndDate (dd.MM.yyyy) bound the event time; every other parameter set is the value of its column. */
    private Node applyAuditParams(Request request) {
        Table log = log(request);
        Predicate<Record> filter = r -> true;
        int time = log.columns.indexOf("EVENTTIME");
        for (Map.Entry<String, String> param : request.params.entrySet()) {
            String value = param.getValue();
            if (value == null || value.isEmpty() || "null".equals(value)) {
                continue;
            }
            if ("StartDate".equalsIgnoreCase(param.getKey())) {
                LocalDate start = LocalDate.parse(value, DATE);
                filter = filter.and(r -> !date(r.values.get(time)).isBefore(start));
            } else if ("EndDate".equalsIgnoreCase(param.getKey())) {
                LocalDate end = LocalDate.parse(value, DATE);
                filter = filter.and(r -> !date(r.values.get(time)).isAfter(end));
            } else {
                int column = column(log, param.getKey());
                filter = filter.and(r -> r.values.get(column).equals(value));
            }
        }
        tables.filter(request, log, filter);
        return new Node("Result");
    }

    private static LocalDate date(String time) {
        return LocalDate.parse(time.substring(0, Math.min(10, time.length())), DATE);
    }

    @Override
    public void recordsChanged(Request request, Table table, List<Record> records, String event) {
        // a script's result (dbview): its table's records are logged when its updates are committed
        if (!table.module.equalsIgnoreCase("audit") && !table.module.equalsIgnoreCase("dbview")) {
            for (Record record : records) {
                List<String> info = new ArrayList<>();
                for (int i = 0; i < table.columns.size() && i < record.values.size(); i++) {
                    info.add(table.columns.get(i) + ": " + record.values.get(i));
                }
                write(request, event, table.name, record.key, String.join("; ", info));
            }
        }
    }

    /** Adds an entry to the log of the request's session, if its event and user are audited. */
    void write(Request request, String event, String objectType, String objectId, String info) {
        Session session = server.session(request);
        if (!events.getOrDefault(event, false) || unaudited.contains(session.user.name)) {
            return;
        }
        Table log = session.config.table("audit", LOG);
        Map<String, String> values = new LinkedHashMap<>();
        values.put("EVENTTIME", LocalDateTime.now().format(TIME));
        values.put("CONFIGNAME", session.config.name);
        values.put("USERNAME", session.user.name);
        values.put("EVENTTYPE", event);
        values.put("OBJECTTYPE", objectType);
        values.put("OBJECTID", objectId);
        values.put("EVENTINFO", info);
        synchronized (log) {
            Record entry = log.add();
            log.columns.forEach(c -> entry.values.add(values.getOrDefault(c, "")));
        }
    }
}
