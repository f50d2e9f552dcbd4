/*
 * The programs area of the Stimate server stand-in (see StimateServer): each configuration's ABL programs,
 * read from stimate-programs.json. It is no ABL interpreter: a program that returns a data set answers
 * the rows of its data that the given parameters select, any other program ends with an empty result.
 * Programs saved through the program manager last until the stand-in stops.
 */
package ru.ralvotec.stubs.stimate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.abi.gateway.protocol.stiml.NodeBuilders;
import ru.ralvotec.abi.gateway.protocol.stiml.NodeBuilders.NodeBuilder;
import ru.ralvotec.abi.gateway.protocol.stiml.StimlAblParser;
import ru.ralvotec.abi.gateway.protocol.stiml.StimlAblWriter;
import ru.ralvotec.stubs.stimate.StimateServer.Request;
import ru.ralvotec.stubs.stimate.StimateServer.Session;
import ru.ralvotec.stubs.stimate.StimateServer.StimateError;

public class StimatePrograms {

    /** The object type of ABL programs in programs~GetObjectValues. */
    private static final String PROGRAMS_OBJ_TYPE = "2001";
    /** The data type of a data set's columns: all of them are strings. */
    private static final int STRING_DATA_TYPE = 1;
    private static final Pattern WORD = Pattern.compile("[\\p{L}_][\\p{L}\\p{N}_]*");

    /** One ABL program; a program that returns a data set has its columns and rows. */
    static class Program {
        int id;
        String name;
        String script = "";
        List<String> columns;
        List<List<String>> rows = new ArrayList<>();
    }

    /** The programs of each configuration, by its name. */
    Map<String, List<Program>> configurations;
    /** The last key programs~GenerateProgramKey gave. */
    private transient int lastKey;

    static StimatePrograms load() {
        try (InputStream in = StimatePrograms.class.getResourceAsStream("/stimate-programs.json")) {
            return new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), StimatePrograms.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private List<Program> programs(Session session) {
        return configurations.computeIfAbsent(session.config.name, name -> new ArrayList<>());
    }

    private Program program(Session session, Request request) {
        String name = request.params.get("Name");
        Stream<Program> programs = programs(session).stream();
        Program program = (name != null ? programs.filter(p -> p.name.equals(name))
                : programs.filter(p -> p.id == StimateServer.intParam(request, "ProgID"))).findFirst().orElse(null);
        if (program == null) {
            throw new StimateError("Программа " + (name != null ? name : request.params.get("ProgID")) + " не найдена");
        }
        return program;
    }

    /** programs~GetObjectValues: the programs as the Items' attributes, name = id. */
    Node objectValues(Session session, Request request) {
        if (!PROGRAMS_OBJ_TYPE.equals(request.params.get("ObjType"))) {
            throw new StimateError("Неизвестный тип объектов: " + request.params.get("ObjType"));
        }
        NodeBuilder items = NodeBuilders.node("Items");
        programs(session).forEach(p -> items.rowAttr(p.name, p.id));
        return NodeBuilders.node("Result").nodes(items).build();
    }

    /** programs~LoadABLScript: the title and the text in ABL form; no attributes for a program that isn't there. */
    Node load(Session session, Request request) {
        Program program = programs(session).stream().filter(p -> p.id == StimateServer.intParam(request, "ProgID")).findFirst().orElse(null);
        if (program == null) {
            return new Node("Result");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            new StimlAblWriter(out).write(program.script);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return NodeBuilders.node("Result").attr("Title", program.name).data(out.toByteArray()).build();
    }

    /** programs~SaveABLScript: the content's data is the text in ABL form; a new key makes a new program. */
    Node save(Session session, Request request) {
        int id = StimateServer.intParam(request, "ProgID");
        Program program = programs(session).stream().filter(p -> p.id == id).findFirst().orElseGet(() -> {
            Program created = new Program();
            created.id = id;
            programs(session).add(created);
            return created;
        });
        String title = request.params.get("Title");
        if (title != null && !title.isEmpty()) {
            program.name = title;
        }
        byte[] text = request.content == null ? null : request.content.getData();
        try {
            program.script = text == null ? "" : new StimlAblParser().parse(new ByteArrayInputStream(text));
        } catch (IOException e) {
            throw new StimateError("Текст программы не прочитан: " + e.getMessage());
        }
        return new Node("Result");
    }

    /**
     * programs~CompileABLScript: a plain check that brackets pair and strings close. Success is the one attribute
     * Result=1; an error is its message, then StartPos=position and EndPos=position, each with its line as value.
     */
    Node compile(Session session, Request request) {
        String[] lines = program(session, request).script.split("\n", -1);
        Deque<int[]> open = new ArrayDeque<>();
        for (int line = 0; line < lines.length; line++) {
            int quote = -1;
            for (int pos = 0; pos < lines[line].length(); pos++) {
                char c = lines[line].charAt(pos);
                if (c == '"') {
                    quote = quote < 0 ? pos : -1;
                } else if (quote < 0 && "([".indexOf(c) >= 0) {
                    open.push(new int[] { line, pos, c });
                } else if (quote < 0 && ")]".indexOf(c) >= 0) {
                    if (open.isEmpty() || "([".indexOf(open.peek()[2]) != ")]".indexOf(c)) {
                        return compileError("Лишняя скобка " + c, line, pos, line, pos + 1);
                    }
                    open.pop();
                }
            }
            if (quote >= 0) {
                return compileError("Строка не закрыта", line, quote, line, lines[line].length());
            }
        }
        if (!open.isEmpty()) {
            int[] bracket = open.peek();
            return compileError("Скобка " + (char) bracket[2] + " не закрыта", bracket[0], bracket[1], bracket[0], bracket[1] + 1);
        }
        return NodeBuilders.node("Result").rowAttr("Result=1", 0).build();
    }

    private static Node compileError(String message, int startLine, int startPos, int endLine, int endPos) {
        return NodeBuilders.node("Result").rowAttr(message, 0).rowAttr("StartPos=" + startPos, startLine)
                .rowAttr("EndPos=" + endPos, endLine).build();
    }

    /** programs~GenerateProgramKey: a key that no program of the configuration and no earlier answer has. */
    synchronized Node generateKey(Session session) {
        lastKey = Math.max(lastKey, programs(session).stream().mapToInt(p -> p.id).max().orElse(0)) + 1;
        return NodeBuilders.node("Result").attr("ProgID", String.valueOf(lastKey)).build();
    }

    /**
     * programs~GetABLScriptPrompt: the content holds TextBefore and CurrentWord; the answer's attribute names are
     * the program names and the words of the text that begin with the current word.
     */
    Node prompt(Session session, Request request) {
        Node textBefore = request.content == null ? null : request.content.getFirstNode("TextBefore");
        Node currentWord = request.content == null ? null : request.content.getFirstNode("CurrentWord");
        String prefix = currentWord == null || currentWord.getContent() == null ? "" : currentWord.getContent().toLowerCase();
        TreeSet<String> candidates = new TreeSet<>();
        programs(session).forEach(p -> candidates.add(p.name));
        Matcher matcher = WORD.matcher(textBefore == null || textBefore.getContent() == null ? "" : textBefore.getContent());
        while (matcher.find()) {
            candidates.add(matcher.group());
        }
        NodeBuilder result = NodeBuilders.node("Result");
        candidates.stream().filter(w -> w.toLowerCase().startsWith(prefix) && w.length() > prefix.length())
                .forEach(w -> result.attr(w, null));
        return result.build();
    }

    /**
     * programs~ExecABLProgram, by ProgID or Name. A data-set program answers Result=<JSON data set>: its columns and
     * the rows whose values match the parameters (the content's Params, a JSON object) that name a column.
     */
    Node execute(Session session, Request request) {
        Program program = program(session, request);
        if (program.columns == null) {
            return new Node("Result");
        }
        String params = request.content == null ? null : request.content.getAttributeFirstValue("Params");
        JsonObject given = params == null || params.isEmpty() ? new JsonObject() : new JsonParser().parse(params).getAsJsonObject();
        JsonArray records = new JsonArray();
        for (List<String> row : program.rows) {
            if (selected(program, row, given)) {
                JsonArray data = new JsonArray();
                row.forEach(data::add);
                JsonObject record = new JsonObject();
                record.add("data", data);
                records.add(record);
            }
        }
        JsonArray columns = new JsonArray();
        for (String name : program.columns) {
            JsonObject column = new JsonObject();
            column.addProperty("fieldName", name);
            column.addProperty("name", name);
            column.addProperty("dataType", STRING_DATA_TYPE);
            columns.add(column);
        }
        JsonObject recordSet = new JsonObject();
        recordSet.add("records", records);
        JsonObject values = new JsonObject();
        values.addProperty("recordCount", records.size());
        values.add("recordSet", recordSet);
        JsonObject dataSet = new JsonObject();
        dataSet.add("columns", columns);
        dataSet.add("values", values);
        return NodeBuilders.node("Result").rowAttr("Result=" + dataSet, 0).build();
    }

    private static boolean selected(Program program, List<String> row, JsonObject params) {
        for (Map.Entry<String, JsonElement> param : params.entrySet()) {
            int column = program.columns.indexOf(param.getKey());
            if (column >= 0 && !param.getValue().isJsonNull() && !param.getValue().getAsString().equals(row.get(column))) {
                return false;
            }
        }
        return true;
    }
}
