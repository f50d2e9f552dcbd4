/*
 * Part of the Stimate server stand-in (see StimateServer): server callbacks, the programs that tools, document
 * tool buttons and context menu items and start-page links run, read from stimate-callbacks.json. A program is a short script of
 * steps; each step is an intermediate response (Break=1, its module and token, its parameters with
 * {name} replaced by the values the program holds) that waits for project~ResumeRequest; the user's answer
 * fills the program's values and the next step follows, until the program answers its result. A step
 * answered with anything but "1" (OK, select) or "6" (yes) ends the program without a result. Binary calls
 * get binary steps, JSON calls JSON ones, as the gateway resumes in the protocol of the first call. The document
 * grid's export to Excel (button -17) is such a program of one step, the file for the user to download.
 */
package ru.ralvotec.stubs.stimate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.abi.gateway.protocol.stiml.NodeConverters;
import ru.ralvotec.abi.gateway.protocol.stiml.NodeBuilders;
import ru.ralvotec.abi.gateway.protocol.stiml.NodeBuilders.NodeBuilder;
import ru.ralvotec.stubs.stimate.StimateData.Record;
import ru.ralvotec.stubs.stimate.StimateData.Table;
import ru.ralvotec.stubs.stimate.StimateServer.Request;
import ru.ralvotec.stubs.stimate.StimateServer.Session;
import ru.ralvotec.stubs.stimate.StimateServer.StimateError;

public class StimateCallbacks implements StimateArea {

    private static final Pattern VALUE = Pattern.compile("\\{([^{}]+)\\}");
    /** The document grid's own button ID: export of the chosen documents to Excel (ComDocumentsGateway.beginPrintDocuments). */
    private static final String EXPORT_BUTTON = "-17";

    /** A program: the parameters its dialog asks, its steps and the result it answers. */
    public static class Program {
        String name;
        String caption;
        List<Param> params = new ArrayList<>();
        List<Step> steps = new ArrayList<>();
        String result;
    }

    public static class Param {
        String id;
        String name;
        String value;
    }

    /**
     * One step: an intermediate response; a data set step keeps the selected records' column "into". Its data, if
     * any, is the values a modal dialog's view reads (objType of a reference book), sent as a nested binary answer.
     */
    public static class Step {
        String module;
        String token;
        Map<String, String> params = new LinkedHashMap<>();
        Map<String, String> data = new LinkedHashMap<>();
        String into;
    }

    /** A document tool button and the program it runs. */
    public static class Button {
        String id;
        String caption;
        String program;
    }

    /** A program running for a session, waiting at its step for the user's answer; the request id stays for all its steps. */
    static class Run {
        Program program;
        Session session;
        String requestId;
        int step;
        final Map<String, String> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    }

    List<Program> programs = new ArrayList<>();
    /** Document tool buttons by document id. */
    Map<String, List<Button>> documentTools = new LinkedHashMap<>();
    /** Document context menu items (the layout's tools/menu) by document id, run as its tool buttons are. */
    Map<String, List<Button>> documentMenu = new LinkedHashMap<>();

    private final transient Map<String, Run> runs = new ConcurrentHashMap<>();
    private final transient AtomicInteger requestIds = new AtomicInteger();
    private transient StimateServer server;
    /** The table protocol of the data sets the steps show, and of the document layouts the buttons join. */
    private transient StimateTables tables;

    StimateCallbacks(StimateServer server) {
        try (InputStream in = StimateCallbacks.class.getResourceAsStream("/stimate-callbacks.json")) {
            StimateCallbacks data = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), StimateCallbacks.class);
            programs = data.programs;
            documentTools = data.documentTools;
            documentMenu = data.documentMenu;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        this.server = server;
        this.tables = new StimateTables(server);
    }

    /** Gson's instance of the data file. */
    private StimateCallbacks() {
    }

    @Override
    public Node answer(Request request) {
        switch (request.route) {
            case "tools~exectoolprogram":
                // the tool's path names its program
                return (Node) play(server.session(request), request, request.params.get("Path"));
            case "tools~runprogram":
                // a tool's or start-page link's command: its parameter Program names the program
                return (Node) play(server.session(request), request, request.params.get("Program"));
            case "documents~handletoolbutton":
                return EXPORT_BUTTON.equals(request.params.get("ID")) ? export(server.session(request), request)
                        : (Node) handleToolButton(server.session(request), request);
            case "project~resumerequest":
                return (Node) resume(server.session(request), request);
            case "programs~getparamdialog":
                return paramDialog(server.session(request), request);
            case "programs~setparamproperty":
                return setParamProperty(server.session(request), request);
            case "programs~gettablelayout": {
                Table table = server.session(request).config.table(request.params.get("Path"));
                return NodeBuilders.node("Result").attr("Name", table.name).nodes(StimateTables.columns(table)).build();
            }
            case "programs~handletable":
                return tables.handleTable(server.session(request).config.table(request.params.get("Path")), request);
            case "documents~getdocumentlayout": {
                Node layout = tables.answer(request);
                layout.addNode(documentTools(request.params.get("DocCfgID")).build());
                return layout;
            }
            default:
                return null;
        }
    }

    @Override
    public Object answerJson(Request request) {
        switch (request.route) {
            case "documents~handletoolbutton":
                return handleToolButton(server.session(request), request);
            case "project~resumerequest":
                return resume(server.session(request), request);
            default:
                return null;
        }
    }

    Program program(String name) {
        return programs.stream().filter(p -> p.name.equalsIgnoreCase(name)).findFirst()
                .orElseThrow(() -> new StimateError("Программа " + name + " не найдена"));
    }

    /**
     * Starts a program of the data and answers its first step (or its result, if it has no steps) in the
     * request's protocol: a Node for binary calls, a JSON object for JSON ones.
     */
    public Object play(Session session, Request request, String programName) {
        return play(session, request, program(programName));
    }

    /** Starts a program (of this data or another area's, e.g. an ABL program's steps) and answers its first step. */
    public Object play(Session session, Request request, Program program) {
        return play(session, request, program, null, null);
    }

    /** Starts a program whose parameters named as a column of the record (if any) take its values. */
    private Object play(Session session, Request request, Program program, Table table, Record record) {
        Run run = new Run();
        run.program = program;
        run.session = session;
        run.requestId = String.valueOf(requestIds.incrementAndGet());
        for (Param param : run.program.params) {
            int column = record == null ? -1 : table.columns.indexOf(param.name);
            run.values.put(param.name, column >= 0 ? record.values.get(column) : param.value);
        }
        return next(run, request);
    }

    /** documents~HandleToolButton: the document's button ID names its program, which runs on the document DocID. */
    private Object handleToolButton(Session session, Request request) {
        String document = request.params.get("DocCfgID");
        Button button = Stream.concat(documentTools.getOrDefault(document, List.of()).stream(), documentMenu.getOrDefault(document, List.of()).stream())
                .filter(b -> b.id.equals(request.params.get("ID"))).findFirst()
                .orElseThrow(() -> new StimateError("Кнопка " + request.params.get("ID") + " документа " + document + " не найдена"));
        Table table = session.config.table("documents", document);
        return play(session, request, program(button.program), table, table.record(String.valueOf(request.params.get("DocID"))));
    }

    /**
     * The export to Excel: the content lists the documents' keys, its Field nodes the columns (Заголовок, Ширина,
     * ИмяПоля the field's title, which is its column's name); the file, a row of each document's values under the
     * titles, is the data of a ShellExecute step, which the program offers as a download before it resumes.
     */
    private Node export(Session session, Request request) {
        Table table = session.config.table("documents", request.params.get("DocCfgID"));
        List<Node> fields = request.content == null ? List.of() : request.content.getNodes("Field");
        String keys = request.content == null ? null : request.content.getContent();
        byte[] file;
        Workbook workbook = new XSSFWorkbook();
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = workbook.createSheet(table.name);
            Row header = sheet.createRow(0);
            for (int c = 0; c < fields.size(); c++) {
                header.createCell(c).setCellValue(fields.get(c).getAttributeFirstValue("Заголовок"));
                // the width in pixels, Excel's in 1/256 of a character (about 7 pixels)
                sheet.setColumnWidth(c, Math.min(255, Integer.parseInt(fields.get(c).getAttributeFirstValue("Ширина")) / 7 + 1) * 256);
            }
            for (String key : (keys == null ? "" : keys).split(",")) {
                Record record = table.record(key.trim());
                if (record == null) {
                    throw new StimateError("Документ " + key + " не найден");
                }
                Row row = sheet.createRow(sheet.getLastRowNum() + 1);
                for (int c = 0; c < fields.size(); c++) {
                    int column = table.columns.indexOf(fields.get(c).getAttributeFirstValue("ИмяПоля"));
                    row.createCell(c).setCellValue(column < 0 ? "" : record.values.get(column));
                }
            }
            workbook.write(out);
            file = out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Program program = new Program();
        program.name = "export";
        Step step = new Step();
        step.module = "ablutils";
        step.token = "ShellExecute";
        step.params.put("FileName", table.name + ".xlsx");
        program.steps.add(step);
        Node answer = (Node) play(session, request, program);
        answer.setData(file);
        return answer;
    }

    /** The tool buttons and context menu items of a document's layout: tools/buttons, tools/menu. */
    private NodeBuilder documentTools(String document) {
        NodeBuilder buttons = NodeBuilders.node("buttons").flags(Node.FLAG_ARRAY);
        documentTools.getOrDefault(document, List.of())
                .forEach(b -> buttons.nodes(NodeBuilders.node("item").attr("id", b.id).attr("caption", b.caption).attr("hint", b.caption)));
        NodeBuilder menu = NodeBuilders.node("menu").flags(Node.FLAG_ARRAY);
        documentMenu.getOrDefault(document, List.of())
                .forEach(b -> menu.nodes(NodeBuilders.node("item").attr("id", b.id).attr("caption", b.caption).attr("hint", b.caption)));
        return NodeBuilders.node("tools").nodes(buttons, menu);
    }

    /** project~ResumeRequest: the user's answer to the step the request id names. */
    private Object resume(Session session, Request request) {
        Run run = runs.remove(request.params.get("requestId"));
        if (run == null || run.session != session) {
            throw new StimateError("Запрос " + request.params.get("requestId") + " не ожидает ответа");
        }
        Map<String, String> answer = userAnswer(request);
        String result = answer.get("result");
        if (!"1".equals(result) && !"6".equals(result)) {
            // cancelled: the program ends without a result
            return request.json ? new LinkedHashMap<>() : new Node("Result");
        }
        Step step = run.program.steps.get(run.step);
        if (step.into != null && answer.containsKey("selection")) {
            run.values.put(step.into, selected(session, step, answer.get("selection")));
        }
        run.step++;
        return next(run, request);
    }

    /** The step the run stands at, or, past its last step, the program's result. */
    private Object next(Run run, Request request) {
        if (run.step >= run.program.steps.size()) {
            String result = fill(run.program.result, run.values);
            if (request.json) {
                Map<String, Object> json = new LinkedHashMap<>();
                json.put("Result", result);
                return json;
            }
            return NodeBuilders.node("Result").attr("Result", result).build();
        }
        Step step = run.program.steps.get(run.step);
        runs.put(run.requestId, run);
        Map<String, String> params = new LinkedHashMap<>();
        step.params.forEach((name, value) -> params.put(name, fill(value, run.values)));
        if (request.json) {
            Map<String, Object> json = new LinkedHashMap<>();
            json.put("break", "1");
            json.put("module", step.module);
            json.put("token", step.token);
            Map<String, String> jsonParams = new LinkedHashMap<>();
            jsonParams.put("requestId", run.requestId);
            jsonParams.putAll(params);
            json.put("params", jsonParams);
            return json;
        }
        NodeBuilder paramsNode = NodeBuilders.node("Params").attr("RequestID", run.requestId);
        params.forEach(paramsNode::attr);
        Node answer = NodeBuilders.node("Result").attr("Break", "1").attr("Module", step.module).attr("Token", step.token)
                .nodes(paramsNode).build();
        if (step.data != null && !step.data.isEmpty()) {
            NodeBuilder data = NodeBuilders.node("Result");
            step.data.forEach((name, value) -> data.attr(name, fill(value, run.values)));
            answer.setData(NodeConverters.toBytes(data.build()));
            answer.setFlags(answer.getFlags() | Node.FLAG_RAW_XML);
        }
        return answer;
    }

    /** The answer's parameters: binary resumes bring them as the content node, JSON ones as the body. */
    private static Map<String, String> userAnswer(Request request) {
        Map<String, String> answer = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        if (request.content != null) {
            request.content.getDistinctAttributes().forEach(answer::put);
        } else if (request.body != null && request.body.length > 0) {
            // the gateway sends the content object without its outer braces
            JsonReader reader = new JsonReader(new StringReader("{" + new String(request.body, Charset.forName("cp1251")) + "}"));
            reader.setLenient(true);
            JsonObject json = new JsonParser().parse(reader).getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                if (entry.getValue().isJsonPrimitive()) {
                    answer.put(entry.getKey(), entry.getValue().getAsString());
                }
            }
        }
        return answer;
    }

    /** The selected records' values of the step's column; the selection holds record indexes. */
    private String selected(Session session, Step step, String selection) {
        Table table = session.config.table(step.params.get("path"));
        int column = table.columns.indexOf(step.into);
        return Arrays.stream(selection.split(",")).map(Integer::parseInt).filter(i -> i >= 0 && i < table.records.size())
                .map(i -> table.records.get(i).values)
                .map(values -> column >= 0 ? values.get(column) : String.join(" ", values))
                .collect(Collectors.joining(", "));
    }

    private static String fill(String template, Map<String, String> values) {
        if (template == null) {
            return "";
        }
        Matcher matcher = VALUE.matcher(template);
        StringBuffer filled = new StringBuffer();
        while (matcher.find()) {
            // a name the program holds no value of stays as written (a dialog's clsid is such a {…})
            String value = values.containsKey(matcher.group(1)) ? values.get(matcher.group(1)) : matcher.group();
            matcher.appendReplacement(filled, Matcher.quoteReplacement(value == null ? "" : value));
        }
        return matcher.appendTail(filled).toString();
    }

    /** The run whose parameter dialog the path names: the session's program waiting at that dialog. */
    private Run dialogRun(Session session, String path) {
        return runs.values().stream().filter(r -> r.session == session)
                .filter(r -> path != null && path.equalsIgnoreCase(r.program.steps.get(r.step).params.get("path")))
                .findFirst().orElseThrow(() -> new StimateError("Диалог параметров " + path + " не открыт"));
    }

    /** programs~GetParamDialog: the waiting program's parameters with the values it holds. */
    private Node paramDialog(Session session, Request request) {
        Run run = dialogRun(session, request.params.get("path"));
        NodeBuilder items = NodeBuilders.node("Items").flags(Node.FLAG_ARRAY);
        for (Param param : run.program.params) {
            items.nodes(NodeBuilders.node("item").attr("ID", param.id).attr("Name", param.name).attr("Title", param.name)
                    .attr("Text", run.values.get(param.name)).attr("DataType", "7"));
        }
        return NodeBuilders.node("Result").attr("Caption", run.program.caption).attr("Path", request.params.get("path"))
                .nodes(items).build();
    }

    /** programs~SetParamProperty: a parameter's new value, kept by the waiting program. */
    private Node setParamProperty(Session session, Request request) {
        Run run = dialogRun(session, request.params.get("Path"));
        Param param = run.program.params.stream().filter(p -> p.id.equals(request.params.get("ID"))).findFirst()
                .orElseThrow(() -> new StimateError("Параметр " + request.params.get("ID") + " не найден"));
        String value = request.params.get("Value");
        run.values.put(param.name, value);
        NodeBuilder values = NodeBuilders.node("Values").flags(Node.FLAG_ARRAY)
                .nodes(NodeBuilders.node("item").attr("ID", param.id).attr("Value", value).attr("ObjRef", value));
        return NodeBuilders.node("Result").attr("ID", param.id).nodes(values).build();
    }
}
