/*
 * Part of the Stimate server stand-in (see StimateServer): a document type's templates (samples) and print forms,
 * from stimate-samples.json. documents~HandleSamples lists the templates the user sees (his own and those for all
 * users, of his workplace and those for all workplaces), saves a document's values as a template (create), drops
 * one (delete) and makes a new document of a template's values (document); the templates are kept while the server
 * runs. documents~GetDocumentForm fills a print form with the values of the document asked for, a page that
 * StimateReports then prints and saves as a report's. The document layout
 * (StimateTables) lists both: its Samples and forms.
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
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import com.google.gson.Gson;

import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.abi.gateway.protocol.stiml.NodeBuilders;
import ru.ralvotec.abi.gateway.protocol.stiml.NodeBuilders.NodeBuilder;
import ru.ralvotec.stubs.stimate.StimateData.Record;
import ru.ralvotec.stubs.stimate.StimateData.Section;
import ru.ralvotec.stubs.stimate.StimateData.Table;
import ru.ralvotec.stubs.stimate.StimateServer.Request;
import ru.ralvotec.stubs.stimate.StimateServer.Session;
import ru.ralvotec.stubs.stimate.StimateServer.StimateError;

class StimateDocumentSamples implements StimateArea {

    /** A template's user or workplace when it is for all users or all workplaces. */
    static final String ALL = "Все";
    /** The error class of an error a server program raises itself: the program shows its message as it is. */
    private static final String WORKFLOW_ERROR = "EWorkFlowError";
    private static final Pattern VALUE = Pattern.compile("\\{([^{}]+)\\}");

    /** A template: its name, whose it is (user, workplace), and the values of the document it was saved from, by column. */
    static class Sample {
        String docCfgId;
        String name;
        String user;
        String workplace;
        Map<String, String> values = new LinkedHashMap<>();
    }

    /** A print form: its title and the columns it lists, a "{column}" in the title taking the document's value. */
    static class Form {
        String id;
        String name;
        String title;
        List<String> fields = new ArrayList<>();
    }

    static class SamplesFile {
        List<Sample> samples = new ArrayList<>();
        Map<String, List<Form>> forms = new LinkedHashMap<>();
    }

    private final StimateServer server;
    private final List<Sample> samples;
    private final Map<String, List<Form>> forms;
    private final AtomicInteger formRuns = new AtomicInteger();

    StimateDocumentSamples(StimateServer server) {
        this.server = server;
        try (InputStream in = StimateDocumentSamples.class.getResourceAsStream("/stimate-samples.json")) {
            SamplesFile file = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), SamplesFile.class);
            samples = file.samples;
            forms = file.forms;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public Node answer(Request request) {
        switch (request.route) {
            case "documents~handlesamples":
                try {
                    return handleSamples(request);
                } catch (WorkflowError e) {
                    return NodeBuilders.node("Result").attr("Exception", WORKFLOW_ERROR)
                            .nodes(NodeBuilders.node("Error").content(e.getMessage())).build();
                }
            case "documents~getdocumentform":
                return form(request);
            default:
                return null;
        }
    }

    /** A mistake of the user's that the server's program reports to him as is (an explicit ABL error). */
    private static class WorkflowError extends RuntimeException {
        private static final long serialVersionUID = 1L;

        WorkflowError(String message) {
            super(message);
        }
    }

    /** The document layout's parts of this area: the templates the user sees (Samples) and the print forms (forms). */
    void layout(Request request, Table table, NodeBuilder layout) {
        Session session = server.session(request);
        NodeBuilder items = NodeBuilders.node("Samples").flags(Node.FLAG_ARRAY);
        visible(session, table).forEach(s -> items.nodes(item(s)));
        NodeBuilder formItems = NodeBuilders.node("forms").flags(Node.FLAG_ARRAY);
        forms.getOrDefault(table.objType, List.of()).forEach(f -> formItems.nodes(NodeBuilders.node("item").attr("id", f.id).attr("name", f.name)));
        layout.nodes(items, formItems);
    }

    /** Command: list, create (Name, AllUsers, All, DocID), delete (Name, User, Section), document (Name). */
    private Node handleSamples(Request request) {
        Session session = server.session(request);
        Table table = session.config.table("documents", request.params.get("DocCfgID"));
        String command = String.valueOf(request.params.get("Command"));
        String name = request.params.get("Name") == null ? "" : request.params.get("Name").trim();
        switch (command.toLowerCase()) {
            case "list":
                break;
            case "create": {
                if (name.isEmpty()) {
                    throw new WorkflowError("Не задано наименование шаблона");
                }
                Record record = record(table, request.params.get("DocID"));
                Sample sample = new Sample();
                sample.docCfgId = table.objType;
                sample.name = name;
                sample.user = "1".equals(request.params.get("AllUsers")) ? ALL : session.user.name;
                sample.workplace = "1".equals(request.params.get("All")) ? ALL : session.workplace;
                for (int i = 0; i < table.columns.size(); i++) {
                    if (!table.columns.get(i).equals(StimateSigns.SIGN_COLUMN)) {
                        sample.values.put(table.columns.get(i), record.values.get(i));
                    }
                }
                synchronized (samples) {
                    // a template of the same name, user and workplace is replaced
                    samples.removeIf(s -> same(s, table.objType, sample.name, sample.user, sample.workplace));
                    samples.add(sample);
                }
                break;
            }
            case "delete": {
                boolean removed;
                synchronized (samples) {
                    removed = samples.removeIf(s -> same(s, table.objType, name, request.params.get("User"), request.params.get("Section")));
                }
                if (!removed) {
                    throw new StimateError("Шаблон " + name + " не найден");
                }
                break;
            }
            case "document":
                return newDocument(request, session, table, name);
            default:
                throw new StimateError("Неизвестная команда: " + command);
        }
        NodeBuilder result = NodeBuilders.node("Result").attr("Section", sectionName(session, request.params.get("SectionID"), table));
        visible(session, table).forEach(s -> result.nodes(item(s)));
        return result.build();
    }

    /** A new document of the type with the template's values, in the group the grid stands in; answers its key (Result). */
    private Node newDocument(Request request, Session session, Table table, String name) {
        Sample sample = visible(session, table).stream().filter(s -> s.name.equals(name)).findFirst()
                .orElseThrow(() -> new StimateError("Шаблон " + name + " не найден"));
        Record record = table.add();
        // its number is the next of its type's sequence (StimateSequences), not the template's
        String number = StimateSequences.numberColumn(session.config, table);
        table.columns.forEach(column -> record.values.add(column.equals(number) ? "" : sample.values.getOrDefault(column, "")));
        String groupId = request.params.get("ParentID");
        record.group = groupId != null && table.group(groupId) != null ? groupId : null;
        server.recordsChanged(request, table, List.of(record), "Изменение записи");
        return NodeBuilders.node("Result").attr("Result", record.key).build();
    }

    /** ID: the form; DocID: the document; answers the form's page filled with the document's values, as a report's. */
    private Node form(Request request) {
        Session session = server.session(request);
        Table table = session.config.table("documents", request.params.get("DocCfgID"));
        Form form = forms.getOrDefault(table.objType, List.of()).stream().filter(f -> f.id.equals(request.params.get("ID"))).findFirst()
                .orElseThrow(() -> new StimateError("Печатная форма " + request.params.get("ID") + " не найдена"));
        Record record = record(table, request.params.get("DocID"));
        StimateReports.ReportPage page = new StimateReports.ReportPage();
        String run = "F" + formRuns.incrementAndGet();
        page.viewIdent = run + "-1";
        page.title = form.name;
        page.heading.add(fill(form.title, table, record));
        page.header.add("Реквизит");
        page.header.add("Значение");
        for (String field : form.fields) {
            int column = table.columns.indexOf(field);
            if (column >= 0) {
                page.rows.add(List.of(field, record.values.get(column)));
            }
        }
        server.reports.addPage(page);
        NodeBuilder items = NodeBuilders.node("Items").flags(Node.FLAG_ARRAY).nodes(NodeBuilders.node("item")
                .attr("ViewIdent", page.viewIdent).attr("title", page.title).attr("module", "reports").attr("content", StimateReports.html(page)));
        return NodeBuilders.node("Result").attr("ViewIdent", run).nodes(items).build();
    }

    private static String fill(String template, Table table, Record record) {
        Matcher matcher = VALUE.matcher(template == null ? "" : template);
        StringBuffer filled = new StringBuffer();
        while (matcher.find()) {
            int column = table.columns.indexOf(matcher.group(1));
            matcher.appendReplacement(filled, Matcher.quoteReplacement(column >= 0 ? record.values.get(column) : matcher.group()));
        }
        return matcher.appendTail(filled).toString();
    }

    /** The type's templates the session's user sees: his own and all users', of his workplace and all workplaces'. */
    private List<Sample> visible(Session session, Table table) {
        synchronized (samples) {
            return samples.stream().filter(s -> s.docCfgId.equals(table.objType))
                    .filter(s -> ALL.equals(s.user) || s.user.equals(session.user.name))
                    .filter(s -> ALL.equals(s.workplace) || s.workplace.equals(session.workplace))
                    .collect(Collectors.toList());
        }
    }

    private static boolean same(Sample sample, String docCfgId, String name, String user, String workplace) {
        return sample.docCfgId.equals(docCfgId) && sample.name.equals(name) && sample.user.equals(user) && sample.workplace.equals(workplace);
    }

    private static NodeBuilder item(Sample sample) {
        return NodeBuilders.node("item").attr("Name", sample.name).attr("User", sample.user).attr("Section", sample.workplace);
    }

    private static String sectionName(Session session, String sectionId, Table table) {
        Section section = sectionId == null ? null : Section.find(session.config.sections, sectionId);
        return section == null ? table.name : section.name;
    }

    private static Record record(Table table, String key) {
        Record record = key == null ? null : table.record(key);
        if (record == null) {
            throw new StimateError("Документ " + key + " не найден");
        }
        return record;
    }
}
