/*
 * Part of the Stimate server stand-in (see StimateServer): the functions of a document table's columns, read from
 * stimate-columns.json. The columns it names are joined to their table at start (values of a column the table lacks
 * kept by record key), and the table's layout (documents~GetDocumentLayout, as StimateCallbacks answers it) gets each
 * column's function attributes: OnHint (documents~GetColumnHint: the value, the reference book it is found in and
 * the count and sum of the table's records with that value), OnList (documents~GetColumnValues: the values of its
 * reference books' column), OnEdit (documents~EditColumnField: a parameter dialog of the value, played as a server
 * callback by StimateCallbacks, the value set when the dialog is confirmed), Details (documents~GetColumnDetails,
 * SetDetailValue: the value made of its detail parameters) and DemandParams (documents~GetColumnParams: the reference
 * book of the record's value, whose values <module>~GetObjectValues lists, as it lists those of a book that a column of
 * the program's own grids names: the payroll's Вид оплаты of the regular accruals, amounts 2010). An image column's hint
 * (documents~GetImageHint) is the state its icon stands for.
 */
package ru.ralvotec.stubs.stimate;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import com.google.gson.Gson;

import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.abi.gateway.protocol.stiml.NodeBuilders;
import ru.ralvotec.abi.gateway.protocol.stiml.NodeBuilders.NodeBuilder;
import ru.ralvotec.stubs.stimate.StimateData.Configuration;
import ru.ralvotec.stubs.stimate.StimateData.Record;
import ru.ralvotec.stubs.stimate.StimateData.Table;
import ru.ralvotec.stubs.stimate.StimateServer.Request;
import ru.ralvotec.stubs.stimate.StimateServer.Session;
import ru.ralvotec.stubs.stimate.StimateServer.StimateError;

class StimateColumnFunctions implements StimateArea {

    /** The parameter dialog path of a column's own editor (OnEdit). */
    private static final String EDITOR_PATH = "EditColumnField";
    private static final String NUMBER = "-?\\d+(\\.\\d+)?";
    private static final Pattern RESULT = Pattern.compile("\"?result\"?\\s*:\\s*\"?(\\d+)", Pattern.CASE_INSENSITIVE);

    /** What stimate-columns.json holds: the tables whose columns have functions. */
    static class ColumnsFile {
        List<TableFunctions> tables = new ArrayList<>();
    }

    static class TableFunctions {
        String module;
        String objType;
        List<ColumnFunctions> columns = new ArrayList<>();
        /** The text of each icon index of the table's image column. */
        Map<String, String> imageHints = new LinkedHashMap<>();
    }

    static class ColumnFunctions {
        String name;
        /** The column's attributes in the layout. */
        Map<String, String> attributes = new LinkedHashMap<>();
        /** The reference books (module, objType, column) whose values the column takes. */
        List<Book> books = new ArrayList<>();
        /** OnHint: the column summed over the records of the same value. */
        String hintSum;
        /** OnEdit: the caption of the column's own editor. */
        String editor;
        /** Details: the names of its parameters, and their values by record key. */
        List<String> details = new ArrayList<>();
        Map<String, Map<String, String>> detailValues = new LinkedHashMap<>();
        /** The values of a column the table lacks, by record key. */
        Map<String, String> values = new LinkedHashMap<>();
    }

    static class Book {
        String module;
        String objType;
        String column;
    }

    /** A value its own editor set, until the dialog is confirmed: the record and column it goes to. */
    private static class Edit {
        Table table;
        Record record;
        String column;
        String value;
    }

    private final StimateServer server;
    private final List<TableFunctions> functions;
    /** The edits waiting for their dialog's answer, by the callback's request id. */
    private final Map<String, Edit> edits = new ConcurrentHashMap<>();
    /** The record whose details a session last opened, by session and details id (SetDetailValue names none). */
    private final Map<String, Record> detailRecords = new ConcurrentHashMap<>();

    StimateColumnFunctions(StimateServer server) {
        this.server = server;
        try (InputStream in = StimateColumnFunctions.class.getResourceAsStream("/stimate-columns.json")) {
            functions = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), ColumnsFile.class).tables;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (Configuration config : server.data.configurations) {
            for (TableFunctions tableFunctions : functions) {
                Table table = config.tables.stream().filter(t -> t.module.equals(tableFunctions.module) && t.objType.equals(tableFunctions.objType))
                        .findFirst().orElse(null);
                if (table != null) {
                    join(table, tableFunctions);
                }
            }
        }
    }

    /** Adds the columns the table lacks, each record with its value of them; a column of details is made of them. */
    private static void join(Table table, TableFunctions tableFunctions) {
        for (ColumnFunctions column : tableFunctions.columns) {
            if (!table.columns.contains(column.name)) {
                table.columns.add(column.name);
                table.records.forEach(r -> r.values.add(column.values.getOrDefault(r.key, "")));
            }
            if (!column.details.isEmpty()) {
                table.records.forEach(r -> r.values.set(table.columns.indexOf(column.name), detailsText(column, r)));
            }
        }
    }

    @Override
    public Node answer(Request request) {
        switch (request.route) {
            case "documents~getdocumentlayout":
                return layout(request);
            case "documents~getcolumnhint":
                return hint(request);
            case "documents~getcolumnvalues":
                return values(request);
            case "documents~getcolumnparams":
                return params(request);
            case "documents~editcolumnfield":
                return edit(request);
            case "documents~getcolumndetails":
                return details(request);
            case "documents~setdetailvalue":
                return setDetail(request);
            case "documents~getimagehint":
                return imageHint(request);
            case "programs~setparamproperty":
                return EDITOR_PATH.equalsIgnoreCase(request.params.get("Path")) ? setEditorValue(request) : null;
            case "project~resumerequest":
                editorAnswered(request);
                return null;
            default:
                // a column's reference book (DemandParams) lists its values for the column's list
                return "getobjectvalues".equals(request.action) ? bookObjectValues(request) : null;
        }
    }

    /** <module>~GetObjectValues of a reference book a column names: its records, text = id, as the Items' attributes. */
    private Node bookObjectValues(Request request) {
        Configuration config = server.session(request).config;
        Book book = functions.stream().flatMap(f -> f.columns.stream()).flatMap(c -> c.books.stream())
                .filter(b -> b.module.equals(request.module) && b.objType.equals(request.params.get("ObjType"))).findFirst().orElse(null);
        if (book == null) {
            return null;
        }
        Table table = config.table(book.module, book.objType);
        NodeBuilder items = NodeBuilders.node("Items");
        table.records.forEach(r -> items.rowAttr(r.values.get(table.columns.indexOf(book.column)), Long.parseLong(r.key)));
        return NodeBuilders.node("Result").nodes(items).build();
    }

    private Table table(Request request) {
        return server.session(request).config.table("documents", request.params.get("DocCfgID"));
    }

    private TableFunctions functions(Table table) {
        return functions.stream().filter(f -> f.module.equals(table.module) && f.objType.equals(table.objType)).findFirst().orElse(null);
    }

    /** The column a request names (ID) among a table's columns with functions. */
    private ColumnFunctions column(Table table, String name) {
        TableFunctions tableFunctions = functions(table);
        return (tableFunctions == null ? List.<ColumnFunctions>of() : tableFunctions.columns).stream().filter(c -> c.name.equals(name))
                .findFirst().orElseThrow(() -> new StimateError("Колонка " + name + " таблицы " + table.name + " не найдена"));
    }

    private static Record record(Table table, String key) {
        Record record = key == null ? null : table.record(key);
        if (record == null) {
            throw new StimateError("Документ " + key + " не найден");
        }
        return record;
    }

    private static String value(Table table, Record record, String column) {
        return record.values.get(table.columns.indexOf(column));
    }

    /** The layout the document tables answer, each column with its function attributes. */
    private Node layout(Request request) {
        Node layout = server.callbacks.answer(request);
        TableFunctions tableFunctions = functions(table(request));
        Node columns = layout.getFirstNode("Columns");
        if (tableFunctions != null && columns != null) {
            for (Node item : columns.getNodes()) {
                tableFunctions.columns.stream().filter(c -> c.name.equals(item.getAttributeFirstValue("FieldName")))
                        .forEach(c -> c.attributes.forEach(item::addAttribute));
            }
        }
        return layout;
    }

    /** The records of the reference books the column takes its values from, each with its book. */
    private Map<String, Table> bookValues(Configuration config, ColumnFunctions column) {
        Map<String, Table> values = new LinkedHashMap<>();
        for (Book book : column.books) {
            Table table = config.table(book.module, book.objType);
            int index = table.columns.indexOf(book.column);
            table.records.forEach(r -> values.putIfAbsent(r.values.get(index), table));
        }
        return values;
    }

    /** GetColumnHint: the cell's value, the reference book it is in, and the count and sum of the records with that value. */
    private Node hint(Request request) {
        Table table = table(request);
        if (request.params.get("DocID") == null || request.params.get("DocID").isEmpty()) {
            // a group row (StimateGrouping) is no document: it has no hint
            return NodeBuilders.node("Result").attr("text", "").build();
        }
        Record record = record(table, request.params.get("DocID"));
        ColumnFunctions column = column(table, request.params.get("ID"));
        String value = value(table, record, column.name);
        Table book = bookValues(server.session(request).config, column).get(value);
        List<Record> same = table.records.stream().filter(r -> value(table, r, column.name).equals(value)).collect(Collectors.toList());
        StringBuilder text = new StringBuilder(value).append(" (").append(book == null ? "нет в справочниках" : book.name).append(")");
        text.append(": документов ").append(same.size());
        if (column.hintSum != null) {
            BigDecimal sum = same.stream().map(r -> value(table, r, column.hintSum)).filter(v -> v.matches(NUMBER)).map(BigDecimal::new)
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            text.append(" на сумму ").append(sum.toPlainString());
        }
        return NodeBuilders.node("Result").attr("text", text.toString()).build();
    }

    /** GetColumnValues: the values of the column's reference books, one raw attribute each. */
    private Node values(Request request) {
        Table table = table(request);
        record(table, request.params.get("DocID"));
        List<String> values = new ArrayList<>(bookValues(server.session(request).config, column(table, request.params.get("ID"))).keySet());
        NodeBuilder items = NodeBuilders.node("Items");
        for (int i = 0; i < values.size(); i++) {
            items.rowAttr(values.get(i), i);
        }
        return NodeBuilders.node("Result").nodes(items).build();
    }

    /**
     * GetColumnParams (ID, DocID: no table named): the reference book the record's value is found in, else the column's
     * first book; the table is the module's one whose column ID asks its parameters.
     */
    private Node params(Request request) {
        TableFunctions demanding = functions.stream().filter(f -> f.module.equals(request.module))
                .filter(f -> f.columns.stream().anyMatch(c -> c.name.equals(request.params.get("ID")) && c.attributes.containsKey("DemandParams")))
                .findFirst().orElseThrow(() -> new StimateError("Колонка " + request.params.get("ID") + " не найдена"));
        Table table = server.session(request).config.table(demanding.module, demanding.objType);
        Record record = record(table, request.params.get("DocID"));
        ColumnFunctions column = column(table, request.params.get("ID"));
        if (column.books.isEmpty()) {
            throw new StimateError("Колонка " + column.name + " не ссылается на справочник");
        }
        Table book = bookValues(server.session(request).config, column).get(value(table, record, column.name));
        Book first = column.books.get(0);
        return NodeBuilders.node("Result").attr("Module", book == null ? first.module : book.module)
                .attr("ObjType", book == null ? first.objType : book.objType).build();
    }

    /** EditColumnField: the value's own editor, a parameter dialog the callbacks play; the value is set when it is confirmed. */
    private Node edit(Request request) {
        Session session = server.session(request);
        Table table = table(request);
        Record record = record(table, request.params.get("DocID"));
        ColumnFunctions column = column(table, request.params.get("ID"));
        StimateCallbacks.Program program = new StimateCallbacks.Program();
        program.name = EDITOR_PATH;
        program.caption = column.editor == null ? column.name : column.editor;
        StimateCallbacks.Param param = new StimateCallbacks.Param();
        param.id = "1";
        param.name = column.name;
        param.value = value(table, record, column.name);
        program.params.add(param);
        StimateCallbacks.Step step = new StimateCallbacks.Step();
        step.module = "programs";
        step.token = "ExecuteParamDialog";
        step.params.put("path", EDITOR_PATH);
        program.steps.add(step);
        program.result = "{" + column.name + "}";
        Node answer = (Node) server.callbacks.play(session, request, program);
        Node params = answer.getFirstNode("Params");
        if (params != null) {
            Edit edit = new Edit();
            edit.table = table;
            edit.record = record;
            edit.column = column.name;
            edits.put(request.sessionId + "~" + params.getAttributeFirstValue("RequestID"), edit);
        }
        return answer;
    }

    /** SetParamProperty of a column's editor: a number column takes a number only (else keeps its value); the value waits for the dialog's OK. */
    private Node setEditorValue(Request request) {
        Session session = server.session(request);
        String value = request.params.get("Value") == null ? "" : request.params.get("Value").trim().replace(',', '.');
        Edit edit = edits.entrySet().stream().filter(e -> e.getKey().startsWith(request.sessionId + "~")).map(Map.Entry::getValue)
                .findFirst().orElseThrow(() -> new StimateError("Редактор колонки не открыт"));
        boolean numbers = edit.table.records.stream().map(r -> value(edit.table, r, edit.column)).allMatch(v -> v.isEmpty() || v.matches(NUMBER));
        if (numbers && !value.matches(NUMBER)) {
            // not a number: the dialog keeps the value it had
            value = edit.value != null ? edit.value : value(edit.table, edit.record, edit.column);
        }
        edit.value = numbers && !value.isEmpty() ? new BigDecimal(value).setScale(2, java.math.RoundingMode.HALF_UP).toPlainString() : value;
        request.params.put("Value", edit.value);
        return server.callbacks.answer(request);
    }

    /** ResumeRequest of a column's editor: OK sets the value the dialog holds; the callbacks then end the program. */
    private void editorAnswered(Request request) {
        Edit edit = edits.remove(request.sessionId + "~" + request.params.get("requestId"));
        if (edit == null) {
            return;
        }
        String result = request.content != null ? request.content.getAttributeFirstValue("result") : null;
        if (result == null && request.body != null) {
            Matcher matcher = RESULT.matcher(new String(request.body, StandardCharsets.ISO_8859_1));
            result = matcher.find() ? matcher.group(1) : null;
        }
        if ("1".equals(result) && edit.value != null) {
            edit.record.values.set(edit.table.columns.indexOf(edit.column), edit.value);
            server.recordsChanged(request, edit.table, List.of(edit.record), "Изменение записи");
        }
    }

    /** The column of a details id (the column's Details attribute) in the session's document tables. */
    private Object[] detailsColumn(Request request) {
        String id = request.params.get("DocCfgID");
        for (TableFunctions tableFunctions : functions) {
            for (ColumnFunctions column : tableFunctions.columns) {
                if (id != null && id.equals(column.attributes.get("Details"))) {
                    return new Object[] { server.session(request).config.table(tableFunctions.module, tableFunctions.objType), column };
                }
            }
        }
        throw new StimateError("Деталировка " + id + " не найдена");
    }

    private static String detailsText(ColumnFunctions column, Record record) {
        Map<String, String> values = column.detailValues.getOrDefault(record.key, Map.of());
        return column.details.stream().map(d -> values.getOrDefault(d, "")).filter(v -> !v.isEmpty()).collect(Collectors.joining(", "));
    }

    /** GetColumnDetails: the detail parameters of a record (ParentID) with their values. */
    private Node details(Request request) {
        Object[] found = detailsColumn(request);
        Table table = (Table) found[0];
        ColumnFunctions column = (ColumnFunctions) found[1];
        Record record = record(table, request.params.get("ParentID"));
        detailRecords.put(request.sessionId + "~" + request.params.get("DocCfgID"), record);
        Map<String, String> values = column.detailValues.getOrDefault(record.key, Map.of());
        NodeBuilder items = NodeBuilders.node("Items").flags(Node.FLAG_ARRAY);
        for (int i = 0; i < column.details.size(); i++) {
            String name = column.details.get(i);
            items.nodes(NodeBuilders.node("item").attr("ID", String.valueOf(i + 1)).attr("Title", name).attr("Name", name)
                    .attr("DataType", "12").attr("Text", values.getOrDefault(name, "")));
        }
        return NodeBuilders.node("Result").nodes(items).build();
    }

    /** SetDetailValue: a detail parameter (DocId: its id) of the record last opened; the column's value is made anew. */
    private Node setDetail(Request request) {
        Object[] found = detailsColumn(request);
        Table table = (Table) found[0];
        ColumnFunctions column = (ColumnFunctions) found[1];
        Record record = detailRecords.get(request.sessionId + "~" + request.params.get("DocCfgID"));
        if (record == null || !table.records.contains(record)) {
            throw new StimateError("Деталировка документа не открыта");
        }
        String id = request.params.get("DocId");
        int index = id != null && id.matches("\\d+") ? Integer.parseInt(id) - 1 : -1;
        if (index < 0 || index >= column.details.size()) {
            throw new StimateError("Параметр " + id + " не найден");
        }
        String text = request.params.get("Text") == null ? "" : request.params.get("Text");
        column.detailValues.computeIfAbsent(record.key, k -> new LinkedHashMap<>()).put(column.details.get(index), text);
        record.values.set(table.columns.indexOf(column.name), detailsText(column, record));
        server.recordsChanged(request, table, List.of(record), "Изменение записи");
        return NodeBuilders.node("Result").attr("ID", id).attr("ObjRef", text).attr("Text", text).build();
    }

    /** GetImageHint: the state the icon (ImageIndex) stands for, and the document it is of. */
    private Node imageHint(Request request) {
        Table table = table(request);
        Record record = record(table, request.params.get("DocID"));
        TableFunctions tableFunctions = functions(table);
        String state = tableFunctions == null ? null : tableFunctions.imageHints.get(request.params.get("ImageIndex"));
        if (state == null) {
            return new Node("Result");
        }
        String document = table.columns.stream().filter(c -> !table.imageFields.contains(c)).limit(2).map(c -> value(table, record, c))
                .collect(Collectors.joining(", "));
        return NodeBuilders.node("Result").attr("text", state + ": " + table.name + " " + document).build();
    }
}
