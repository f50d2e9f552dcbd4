/*
 * Part of the Stimate server stand-in (see StimateServer): accounting (module accounts) and its operations
 * (module acctools), over the tables of stimate-accounts.json: the transactions journal (path TransactionFilter)
 * with its filter parameters, set through programs~SetParamProperty and applied by accounts~ApplyTransFilter (the
 * stored filters and history of every filter panel, programs~HandleSamples and FixParamHistory, none kept), and its
 * analytic details (GetColumnDetails, SetDetailValue); the chart of accounts (object type 2116, GetAccPlans,
 * HandlePlanTable) and each account's analytics (HandleAnalyticTable, GroupID: the account); the operations of the
 * operations dialog. Column titles and filter parameters are in the same file.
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
import java.util.function.Predicate;

import com.google.gson.Gson;

import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.abi.gateway.protocol.stiml.NodeBuilders;
import ru.ralvotec.abi.gateway.protocol.stiml.NodeBuilders.NodeBuilder;
import ru.ralvotec.stubs.stimate.StimateData.Configuration;
import ru.ralvotec.stubs.stimate.StimateData.Record;
import ru.ralvotec.stubs.stimate.StimateData.Table;
import ru.ralvotec.stubs.stimate.StimateServer.Request;
import ru.ralvotec.stubs.stimate.StimateServer.StimateError;

class StimateAccounts implements StimateArea {

    static final String JOURNAL = "TransactionFilter";
    static final String PLAN = "2116";
    static final String ANALYTICS = "analytics";
    static final String OPERATIONS = "operations";

    /** A filter parameter of the journal: its id, title and the column it looks at ("Account": debit or credit). */
    static class FilterParam {
        String id;
        String title;
        String name;
    }

    /** What stimate-accounts.json holds beside its tables. */
    static class Settings {
        Map<String, String> titles = new LinkedHashMap<>();
        List<FilterParam> filterParams = new ArrayList<>();
        /** The edit style of a column (EditStyle bits: 32 a list whose values are checked, several at once). */
        Map<String, String> editStyles = new LinkedHashMap<>();
    }

    private final StimateServer server;
    private final StimateTables tables;
    private final Settings settings;
    /** The journal filter's values of each session, by parameter id, until ApplyTransFilter applies them. */
    private final Map<String, Map<String, String>> filterValues = new ConcurrentHashMap<>();

    StimateAccounts(StimateServer server) {
        this.server = server;
        this.tables = new StimateTables(server);
        server.data.addPart("/stimate-accounts.json");
        try (InputStream in = StimateAccounts.class.getResourceAsStream("/stimate-accounts.json")) {
            settings = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Settings.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public Node answer(Request request) {
        switch (request.route) {
            case "accounts~gettablelayout": {
                // objType 2116: the chart of accounts, whose account column (Text) the program puts ahead itself
                boolean plan = PLAN.equals(request.params.get("ObjType"));
                return layout(table(request, plan ? PLAN : JOURNAL), "Text");
            }
            case "accounts~handletable":
                return tables.handleTable(table(request, JOURNAL), request);
            case "accounts~gettransfilterparams":
                return filterParams(request);
            case "accounts~applytransfilter":
                return applyTransFilter(request);
            case "accounts~getcolumndetails":
                return columnDetails(request);
            case "accounts~setdetailvalue":
                return setDetailValue(request);
            case "accounts~getaccplans": {
                // the charts of accounts: this data has one, the table of object type 2116
                Table plan = table(request, PLAN);
                NodeBuilder items = NodeBuilders.node("Items").attr("Current", PLAN);
                items.nodes(NodeBuilders.node("item").attr("id", PLAN).attr("text", plan.name));
                return NodeBuilders.node("Result").nodes(items).build();
            }
            case "accounts~handleplantable":
                return tables.handleTable(table(request, PLAN), request);
            case "accounts~handleanalytictable": {
                // GroupID: the account whose analytics are asked
                Table analytics = table(request, ANALYTICS);
                String account = request.params.get("GroupID");
                tables.filter(request, analytics, r -> r.group != null && r.group.equals(account));
                return tables.handleTable(analytics, request);
            }
            case "acctools~gettablelayout":
                // the operations dialog puts the operation's name column ahead itself
                return layout(table(request, OPERATIONS), "Name");
            case "acctools~handletable":
                // the dialog's SectionID is the view id the client gave it, no section of the configuration
                return tables.handleTable(table(request, OPERATIONS), request);
            case "acctools~getdocumenttypes": {
                // the document types an operation is used in, by name
                Record operation = record(table(request, OPERATIONS), request.params.get("ID"));
                NodeBuilder items = NodeBuilders.node("Items").flags(Node.FLAG_ARRAY);
                String used = operation.values.get(table(request, OPERATIONS).columns.indexOf("UsedDocs"));
                server.session(request).config.tables("documents").forEach(t -> items.nodes(NodeBuilders.node("item")
                        .attr("id", t.objType).attr("text", t.name).attr("checked", used.contains(t.name) ? "1" : "0")));
                return NodeBuilders.node("Result").nodes(items).build();
            }
            case "acctools~setcheckstate":
                return setCheckState(request);
            case "acctools~getfilterparams":
                // the operations have no filter parameters, so they are never filtered
                server.session(request);
                return NodeBuilders.node("Result").attr("Path", "OperationFilter").nodes(NodeBuilders.node("Items").flags(Node.FLAG_ARRAY)).build();
            case "acctools~getfiltered":
                server.session(request);
                return NodeBuilders.node("Result").attr("Result", "0").build();
            case "acctools~resetfilter":
            case "acctools~applycorrfilter":
                server.session(request);
                return new Node("Result");
            default:
                break;
        }
        switch (request.route) {
            // a filter panel's stored filters and history (the journal's, the audit log's, the operations' without a path)
            case "programs~handlesamples":
                // no stored filters: an empty list
                server.session(request);
                return NodeBuilders.node("Result").nodes(NodeBuilders.node("Result")).build();
            case "programs~fixparamhistory":
                server.session(request);
                return NodeBuilders.node("Result").attr("History", "0").build();
            case "programs~setparamproperty":
                // the journal's filter parameters are the programs module's routes
                return JOURNAL.equalsIgnoreCase(path(request)) ? setFilterValue(request) : null;
            default:
                return null;
        }
    }

    private static String path(Request request) {
        String path = request.params.get("Path");
        if (path == null && request.content != null) {
            path = request.content.getAttributeFirstValue("Path");
        }
        return path;
    }

    private Table table(Request request, String objType) {
        return server.session(request).config.table(request.module, objType);
    }

    private static Record record(Table table, String key) {
        Record record = key == null ? null : table.record(key);
        if (record == null) {
            throw new StimateError("Запись " + key + " не найдена");
        }
        return record;
    }

    /** A table's grid layout: its columns with their titles, leaving out the one the program adds itself. */
    private Node layout(Table table, String left) {
        NodeBuilder columns = NodeBuilders.node("Columns").flags(Node.FLAG_ARRAY);
        for (String column : table.columns) {
            if (!column.equals(left)) {
                NodeBuilder item = NodeBuilders.node("item").attr("FieldName", column).attr("Title", settings.titles.getOrDefault(column, column));
                columns.nodes(settings.editStyles.containsKey(column) ? item.attr("EditStyle", settings.editStyles.get(column)) : item);
            }
        }
        return NodeBuilders.node("Result").attr("objType", table.objType).attr("Name", table.name).nodes(columns).build();
    }

    private Map<String, String> values(Request request) {
        server.session(request);
        return filterValues.computeIfAbsent(request.sessionId, id -> new ConcurrentHashMap<>());
    }

    /** The journal's filter parameters with the session's values (string parameters, typed in). */
    private Node filterParams(Request request) {
        Map<String, String> values = values(request);
        NodeBuilder items = NodeBuilders.node("Items").flags(Node.FLAG_ARRAY);
        for (FilterParam param : settings.filterParams) {
            items.nodes(NodeBuilders.node("item").attr("ID", param.id).attr("Title", param.title).attr("Name", param.name)
                    .attr("DataType", "12").attr("Text", values.getOrDefault(param.id, "")));
        }
        return NodeBuilders.node("Result").nodes(items).build();
    }

    /** programs~SetParamProperty of the journal's filter: ID the parameter, Value its text. */
    private Node setFilterValue(Request request) {
        String id = request.params.get("ID");
        if (settings.filterParams.stream().noneMatch(p -> p.id.equals(id))) {
            throw new StimateError("Параметр " + id + " не найден");
        }
        String value = request.params.get("Value");
        values(request).put(id, value == null ? "" : value.trim());
        return NodeBuilders.node("Result").attr("ID", id).attr("Text", values(request).get(id)).build();
    }

    /**
     * Applies the session's filter values to the journal: an account matches the debit or the credit, any other
     * parameter is found in its column. Answers the filter as text, one line a parameter set; none when all are empty.
     */
    private Node applyTransFilter(Request request) {
        Table journal = table(request, JOURNAL);
        Map<String, String> values = values(request);
        Predicate<Record> filter = r -> true;
        StringBuilder text = new StringBuilder();
        for (FilterParam param : settings.filterParams) {
            String value = values.getOrDefault(param.id, "");
            if (value.isEmpty()) {
                continue;
            }
            List<Integer> columns = new ArrayList<>();
            if ("Account".equals(param.name)) {
                columns.add(journal.columns.indexOf("Debit"));
                columns.add(journal.columns.indexOf("Credit"));
            } else {
                columns.add(journal.columns.indexOf(param.name));
            }
            boolean exact = "Account".equals(param.name);
            filter = filter.and(r -> columns.stream().anyMatch(c -> exact ? r.values.get(c).equals(value)
                    : r.values.get(c).toLowerCase().contains(value.toLowerCase())));
            text.append(text.length() == 0 ? "" : "\r\n").append(param.title).append(": ").append(value);
        }
        tables.filter(request, journal, text.length() == 0 ? null : filter);
        return NodeBuilders.node("Result").attr("text", text.toString()).build();
    }

    /** The analytic detail of a journal cell (FieldName: D_Analitika or C_Analitika): one parameter, its analytic. */
    private Node columnDetails(Request request) {
        Table journal = table(request, JOURNAL);
        Record record = record(journal, request.params.get("ID"));
        String field = request.params.get("FieldName");
        int column = journal.columns.indexOf(field);
        if (column < 0) {
            throw new StimateError("Поле " + field + " не найдено");
        }
        NodeBuilder items = NodeBuilders.node("Items").flags(Node.FLAG_ARRAY);
        items.nodes(NodeBuilders.node("item").attr("ID", field).attr("Title", settings.titles.getOrDefault(field, field))
                .attr("Name", field).attr("DataType", "12").attr("Text", record.values.get(column)));
        return NodeBuilders.node("Result").nodes(items).build();
    }

    private Node setDetailValue(Request request) {
        Table journal = table(request, JOURNAL);
        Record record = record(journal, request.params.get("ID"));
        int column = journal.columns.indexOf(request.params.get("FieldName"));
        if (column < 0) {
            throw new StimateError("Поле " + request.params.get("FieldName") + " не найдено");
        }
        String text = request.params.get("Text");
        record.values.set(column, text == null ? "" : text);
        server.recordsChanged(request, journal, List.of(record), "Изменение записи");
        return NodeBuilders.node("Result").attr("ObjRef", request.params.get("Data")).attr("Text", record.values.get(column)).build();
    }

    /** Uses (State=1) or stops using (State=0) an operation (ID) in a document type (DocCfgID). */
    private Node setCheckState(Request request) {
        Configuration config = server.session(request).config;
        Table operations = table(request, OPERATIONS);
        Record operation = record(operations, request.params.get("ID"));
        int column = operations.columns.indexOf("UsedDocs");
        String name = config.table("documents", request.params.get("DocCfgID")).name;
        List<String> used = new ArrayList<>();
        for (String doc : operation.values.get(column).split(", ")) {
            if (!doc.isEmpty() && !doc.equals(name)) {
                used.add(doc);
            }
        }
        if ("1".equals(request.params.get("State"))) {
            used.add(name);
        }
        operation.values.set(column, String.join(", ", used));
        return new Node("Result");
    }
}
