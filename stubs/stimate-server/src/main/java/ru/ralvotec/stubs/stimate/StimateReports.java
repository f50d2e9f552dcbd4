/*
 * Part of the Stimate server stand-in (see StimateServer): reports (module reports, their tabs reptabs, cell
 * documents cellobj, cubes). The reports, their parameters and settings and a cube report's rows are in
 * stimate-reports.json. reports~executeReport computes a report's pages from the current records of its table and
 * the parameter values the program set (programs~SetParamProperty on the report's path); the pages are kept while
 * the server runs, so cell edits (cellobj~CallCellHandler) last, and are exported to Excel (Apache POI) or PDF
 * (iText, com.lowagie), both served libraries of the program. cubes~BuildPivotTable groups the cube's rows.
 * The report tools of the settings section (table reports/1) are a run report's toolbar buttons and its page's
 * context menu; each runs the program its ProgID names (StimateCallbacks). The section's tree (reports~GetGroupTree)
 * holds the reports and the groups added to it, which the generic tables' ChangeTreeNodes changes.
 */
package ru.ralvotec.stubs.stimate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import com.google.gson.Gson;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.abi.gateway.protocol.stiml.NodeBuilders;
import ru.ralvotec.abi.gateway.protocol.stiml.NodeBuilders.NodeBuilder;
import ru.ralvotec.stubs.stimate.StimateData.Group;
import ru.ralvotec.stubs.stimate.StimateData.Record;
import ru.ralvotec.stubs.stimate.StimateData.Table;
import ru.ralvotec.stubs.stimate.StimateServer.Request;
import ru.ralvotec.stubs.stimate.StimateServer.StimateError;

class StimateReports implements StimateArea {

    /** The view class of a cube report's answer, which the program shows as a pivot. */
    static final String CUBE_CLSID = "{19C8F31A-7D2C-4804-B5BE-75A242B670D3}";
    /** The edit style of a cell the user may not type in (EditStyle.inputNotAllowed). */
    private static final int INPUT_NOT_ALLOWED = 1 << 6;
    /** A cell's path in the page: R<row>C<column>, both from 0. */
    private static final Pattern CELL_PATH = Pattern.compile("R(\\d+)C(\\d+)");

    static class ReportsFile {
        List<ReportDef> reports = new ArrayList<>();
    }

    /** A report: the table it lists (module, objType), its parameters, settings, or the rows of its cube. */
    static class ReportDef {
        String id;
        String name;
        String module;
        String objType;
        List<Param> params = new ArrayList<>();
        /** The columns whose cells the user may change. */
        List<String> editable = new ArrayList<>();
        /** The column summed in the total row, and the column the totals page groups by. */
        String sum;
        String groupBy;
        Map<String, String> settings = new LinkedHashMap<>();
        Cube cube;
    }

    static class Param {
        String id;
        String name;
        /** The table column a non-empty value filters (the records that hold the value), none for a heading. */
        String field;
        String value = "";
        boolean required;
        /** The parameter's option bits (0x4000: it keeps the history of its values, StimateRefBookDetails). */
        String options = "0";
    }

    static class Cube {
        List<String> fields = new ArrayList<>();
        String measure;
        List<String> cols = new ArrayList<>();
        List<String> rows = new ArrayList<>();
        List<List<String>> records = new ArrayList<>();
    }

    /** A computed page of a run report: heading lines, column titles, rows of cells, and its total row. */
    static class ReportPage {
        String viewIdent;
        String title;
        List<String> heading = new ArrayList<>();
        List<String> header = new ArrayList<>();
        List<List<String>> rows = new ArrayList<>();
        List<Integer> editable = new ArrayList<>();
        int sumColumn = -1;
        boolean fixed;

        String total() {
            BigDecimal total = BigDecimal.ZERO;
            for (List<String> row : rows) {
                total = total.add(number(row.get(sumColumn)));
            }
            return total.setScale(2, RoundingMode.HALF_UP).toPlainString();
        }
    }

    /** A cube report as the user pivots it. */
    static class CubeView {
        String viewIdent;
        String title;
        Cube cube;
        List<String> cols;
        List<String> rows;
    }

    private final StimateServer server;
    private final Map<String, ReportDef> reports = new LinkedHashMap<>();
    /** The reports' tree of the settings section: a node a report (of its id) or a group, added there (ChangeTreeNodes). */
    private final Table tree = new Table();
    /** Parameter values by session and path (Reports\Params\<report>\<section>), then by parameter id. */
    private final Map<String, Map<String, String>> paramValues = new ConcurrentHashMap<>();
    private final Map<String, ReportPage> pages = new ConcurrentHashMap<>();
    private final Map<String, CubeView> cubes = new ConcurrentHashMap<>();
    private final AtomicInteger runs = new AtomicInteger();

    StimateReports(StimateServer server) {
        this.server = server;
        server.data.addPart("/stimate-reports.json");
        try (InputStream in = StimateReports.class.getResourceAsStream("/stimate-reports.json")) {
            new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), ReportsFile.class).reports
                    .forEach(report -> reports.put(report.id, report));
            reports.values().forEach(report -> {
                Group node = new Group();
                node.id = report.id;
                node.text = report.name;
                tree.groups.add(node);
            });
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public Node answer(Request request) {
        switch (request.route) {
            case "reports~getreportparams":
                return params(request);
            case "programs~setparamproperty":
                return isReportPath(request.params.get("Path")) ? setParam(request) : null;
            case "reports~executereport":
                return execute(request);
            case "reptabs~getpagecontent": {
                server.session(request);
                ReportPage page = page(request);
                return NodeBuilders.node("Result").attr("content", html(page)).attr("module", "reports")
                        .attr("ViewIdent", page.viewIdent).attr("title", page.title).build();
            }
            case "reptabs~fixuptabpage":
                server.session(request);
                if (!isCube(request)) {
                    page(request).fixed = "1".equals(request.params.get("Fixed"));
                }
                return new Node("Result");
            case "reptabs~pagechanged":
                server.session(request);
                if (!isCube(request)) {
                    page(request);
                }
                return new Node("Result");
            case "reptabs~closetabpage":
                server.session(request);
                // a fixed page stays open for the next run
                if (isCube(request)) {
                    cubes.remove(pageId(request.params.get("ViewIdent")));
                } else if (!page(request).fixed) {
                    pages.remove(pageId(request.params.get("ViewIdent")));
                }
                return new Node("Result");
            case "reports~celldoctoexcel": {
                server.session(request);
                ReportPage page = page(request);
                boolean table = "1".equals(request.params.get("Table")) || "true".equalsIgnoreCase(request.params.get("Table"));
                String version = request.params.get("Version");
                byte[] file = "pdf".equalsIgnoreCase(version) ? pdf(page) : excel(page, table, "2007".equals(version));
                return NodeBuilders.node("Result").data(file).build();
            }
            case "reports~celldoctopdf":
                server.session(request);
                return NodeBuilders.node("Result").data(pdf(page(request))).build();
            case "cellobj~querydocprint":
                server.session(request);
                page(request);
                return NodeBuilders.node("Result").attr("Result", "1").build();
            case "cellobj~checkprinteddoc":
                server.session(request);
                return new Node("Result");
            case "cellobj~callcellhandler":
                server.session(request);
                return cellHandler(request);
            case "cubes~buildpivottable": {
                server.session(request);
                CubeView view = cubes.get(request.params.get("ViewIdent"));
                if (view == null) {
                    throw new StimateError("Куб " + request.params.get("ViewIdent") + " не найден");
                }
                view.cols = list(request.params.get("Cols"));
                view.rows = list(request.params.get("Rows"));
                return cube(view).build();
            }
            case "reports~handletoolbutton": {
                Record tool = tools(request).record(String.valueOf(request.params.get("ID")));
                if (tool == null) {
                    throw new StimateError("Инструмент " + request.params.get("ID") + " не найден");
                }
                return (Node) server.callbacks.play(server.session(request), request, tool.values.get(tools(request).columns.indexOf("ProgID")));
            }
            case "reports~getdocumentmenu": {
                NodeBuilder items = NodeBuilders.node("Items").flags(Node.FLAG_ARRAY);
                toolItems(request).forEach(items::nodes);
                return NodeBuilders.node("Result").nodes(items).build();
            }
            case "reports~execmenuhandler":
                return (Node) server.callbacks.play(server.session(request), request, request.params.get("ProgID"));
            case "reports~getgrouptree":
                return reportTree(request);
            case "reports~getreportsettings": {
                NodeBuilder result = NodeBuilders.node("Result");
                // no report chosen yet (the section opens before its tree selects one; the gateway sends it as "null"), or a group: no settings
                String id = request.params.get("ID");
                if (id == null || id.isEmpty() || "null".equals(id) || !reports.containsKey(id) && tree.group(id) != null) {
                    server.session(request);
                    return result.build();
                }
                report(request, "ID").settings.forEach((name, value) -> result.nodes(NodeBuilders.node(name).attr("Value", value).attr("Text", value)));
                return result.build();
            }
            case "reports~setparamvalues": {
                ReportDef report = report(request, "ID");
                // each setting the program sends, by its name; "ID" names the report
                request.params.forEach((name, value) -> {
                    if (report.settings.containsKey(name)) {
                        report.settings.put(name, value);
                    }
                });
                if (report.settings.get("Name") != null && !report.settings.get("Name").isEmpty()) {
                    report.name = report.settings.get("Name");
                    Group node = tree.group(report.id);
                    if (node != null) {
                        node.text = report.name;
                    }
                }
                return new Node("Result");
            }
            default:
                return null;
        }
    }

    @Override
    public Object answerJson(Request request) {
        if (!request.route.equals("reports~getparammodules")) {
            return null;
        }
        server.session(request);
        // the modules whose objects a report's parameters may refer to: those of the configuration's tables
        Map<String, Object> items = new LinkedHashMap<>();
        List<String> modules = server.session(request).config.tables.stream().map(t -> t.module).distinct().collect(Collectors.toList());
        for (int i = 0; i < modules.size(); i++) {
            Map<String, String> item = new LinkedHashMap<>();
            item.put("id", modules.get(i));
            item.put("text", modules.get(i));
            items.put("item" + i, item);
        }
        return Collections.singletonMap("items", items);
    }

    private static boolean isReportPath(String path) {
        return path != null && path.startsWith("Reports\\Params\\");
    }

    private ReportDef report(Request request, String param) {
        server.session(request);
        ReportDef report = reports.get(request.params.get(param));
        if (report == null) {
            throw new StimateError("Отчет " + request.params.get(param) + " не найден");
        }
        return report;
    }

    /** The values of a report's parameters a session set, or their defaults. */
    private Map<String, String> values(Request request, ReportDef report, String sectionId) {
        return paramValues.computeIfAbsent(request.sessionId + "~Reports\\Params\\" + report.id + "\\" + sectionId, key -> {
            Map<String, String> values = new ConcurrentHashMap<>();
            report.params.forEach(p -> values.put(p.id, p.value));
            return values;
        });
    }

    private Node params(Request request) {
        ReportDef report = report(request, "ReportID");
        Map<String, String> values = values(request, report, request.params.get("SectionID"));
        NodeBuilder items = NodeBuilders.node("items").flags(Node.FLAG_ARRAY);
        for (Param param : report.params) {
            // a string parameter (DataType 1), typed in
            items.nodes(NodeBuilders.node("item").attr("ID", param.id).attr("Name", param.name).attr("Text", values.get(param.id))
                    .attr("DataType", "1").attr("Options", param.options));
        }
        return NodeBuilders.node("Result").nodes(items).build();
    }

    private Node setParam(Request request) {
        server.session(request);
        // Reports\Params\<report>\<section>
        String[] path = request.params.get("Path").split("\\\\");
        ReportDef report = reports.get(path[2]);
        if (report == null) {
            throw new StimateError("Отчет " + path[2] + " не найден");
        }
        String id = request.params.get("ID");
        String value = request.params.get("Value") == null ? "" : request.params.get("Value");
        values(request, report, path.length > 3 ? path[3] : "").put(id, value);
        return NodeBuilders.node("Result").nodes(NodeBuilders.node("Values").flags(Node.FLAG_ARRAY)
                .nodes(NodeBuilders.node("item").attr("ID", id).attr("Value", value).attr("ObjRef", value))).build();
    }

    /** Runs a report: a cube, or the pages of its table's records chosen by the parameters. */
    private Node execute(Request request) {
        ReportDef report = report(request, "ReportID");
        String run = "M" + runs.incrementAndGet();
        if (report.cube != null) {
            CubeView view = new CubeView();
            view.viewIdent = run;
            view.title = report.name;
            view.cube = report.cube;
            view.cols = new ArrayList<>(report.cube.cols);
            view.rows = new ArrayList<>(report.cube.rows);
            cubes.put(run, view);
            return cube(view).attr("clsid", CUBE_CLSID).build();
        }
        Map<String, String> values = values(request, report, request.params.get("SectionID"));
        for (Param param : report.params) {
            if (param.required && values.getOrDefault(param.id, "").trim().isEmpty()) {
                throw new StimateError("Не задан обязательный параметр «" + param.name + "»");
            }
        }
        Table table = server.session(request).config.table(report.module, report.objType);
        List<Record> records = new ArrayList<>(table.records);
        List<String> heading = new ArrayList<>();
        for (Param param : report.params) {
            String value = values.getOrDefault(param.id, "").trim();
            if (!value.isEmpty()) {
                heading.add(param.name + ": " + value);
            }
            if (param.field != null && !value.isEmpty()) {
                int column = table.columns.indexOf(param.field);
                records.removeIf(r -> !r.values.get(column).toLowerCase().contains(value.toLowerCase()));
            }
        }

        ReportPage list = new ReportPage();
        list.viewIdent = run + "-1";
        list.title = "Реестр";
        list.heading.add(report.name);
        list.heading.addAll(heading);
        list.header.addAll(table.columns);
        records.forEach(r -> list.rows.add(new ArrayList<>(r.values)));
        report.editable.forEach(column -> list.editable.add(table.columns.indexOf(column)));
        list.sumColumn = table.columns.indexOf(report.sum);

        ReportPage totals = new ReportPage();
        totals.viewIdent = run + "-2";
        totals.title = "Итоги";
        totals.heading.add(report.name + ": итоги по полю «" + report.groupBy + "»");
        totals.heading.addAll(heading);
        totals.header.addAll(Arrays.asList(report.groupBy, "Количество", report.sum));
        int groupColumn = table.columns.indexOf(report.groupBy);
        Map<String, List<Record>> groups = records.stream().collect(Collectors.groupingBy(r -> r.values.get(groupColumn), TreeMap::new, Collectors.toList()));
        groups.forEach((group, groupRecords) -> {
            BigDecimal sum = groupRecords.stream().map(r -> number(r.values.get(list.sumColumn))).reduce(BigDecimal.ZERO, BigDecimal::add);
            totals.rows.add(new ArrayList<>(Arrays.asList(group, String.valueOf(groupRecords.size()), sum.setScale(2, RoundingMode.HALF_UP).toPlainString())));
        });
        totals.sumColumn = 2;
        pages.put(list.viewIdent, list);
        pages.put(totals.viewIdent, totals);

        // the first page comes with its content; the next is asked for when its tab opens (reptabs~GetPageContent)
        NodeBuilder items = NodeBuilders.node("Items").flags(Node.FLAG_ARRAY);
        items.nodes(NodeBuilders.node("item").attr("ViewIdent", list.viewIdent).attr("title", list.title).attr("module", "reports")
                .attr("content", html(list)));
        items.nodes(NodeBuilders.node("item").attr("ViewIdent", totals.viewIdent).attr("title", totals.title).attr("module", "reports"));
        NodeBuilder buttons = NodeBuilders.node("Buttons").flags(Node.FLAG_ARRAY);
        toolItems(request).forEach(buttons::nodes);
        return NodeBuilders.node("Result").attr("ViewIdent", run).nodes(items, NodeBuilders.node("Tools").nodes(buttons)).build();
    }

    /** The report tools (reports/1 of the configuration, the settings section's Инструменты). */
    private Table tools(Request request) {
        return server.session(request).config.table("reports", "1");
    }

    /** Each report tool as a button or menu item: its record key, caption and the program it runs. */
    private List<NodeBuilder> toolItems(Request request) {
        Table tools = tools(request);
        int caption = tools.columns.indexOf("Caption");
        int progId = tools.columns.indexOf("ProgID");
        return tools.records.stream().map(r -> NodeBuilders.node("item").attr("id", r.key).attr("caption", r.values.get(caption))
                .attr("hint", r.values.get(caption)).attr("progId", r.values.get(progId))).collect(Collectors.toList());
    }

    /** A page made elsewhere (a document's print form, StimateDocumentSamples), printed and saved as a report's. */
    void addPage(ReportPage page) {
        pages.put(page.viewIdent, page);
    }

    /** The page a ViewIdent names: "<run>.<page>" from the tabs, or the page's own ident from the cell document routes. */
    private ReportPage page(Request request) {
        String id = pageId(request.params.get("ViewIdent"));
        ReportPage page = id == null ? null : pages.get(id);
        if (page == null) {
            throw new StimateError("Страница отчета " + request.params.get("ViewIdent") + " не найдена");
        }
        return page;
    }

    /** A cube's tab: "<cube clsid>.<cube>", as the program names the run of a cube report by its view class. */
    private boolean isCube(Request request) {
        return cubes.containsKey(String.valueOf(pageId(request.params.get("ViewIdent"))));
    }

    private static String pageId(String viewIdent) {
        return viewIdent == null ? null : viewIdent.substring(viewIdent.lastIndexOf('.') + 1);
    }

    /** The cell a path names: R<row>C<column>, both from 0. */
    private static int[] cell(ReportPage page, String path) {
        Matcher m = path == null ? null : CELL_PATH.matcher(path);
        if (m == null || !m.matches() || Integer.parseInt(m.group(1)) >= page.rows.size()
                || !page.editable.contains(Integer.parseInt(m.group(2)))) {
            throw new StimateError("Ячейка " + path + " не изменяется");
        }
        return new int[] { Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) };
    }

    /** Command SetText (the text in the body), DropDown (the column's values), CloseUp (a value picked), EditRef. */
    private Node cellHandler(Request request) {
        ReportPage page = page(request);
        String command = request.params.get("Command");
        String path = request.params.get("Path");
        int[] cell = cell(page, path);
        if ("DropDown".equalsIgnoreCase(command)) {
            NodeBuilder values = NodeBuilders.node("values");
            new LinkedHashSet<>(page.rows.stream().map(r -> r.get(cell[1])).collect(Collectors.toList())).forEach(v -> values.rowAttr(v, 0));
            return NodeBuilders.node("Result").nodes(values).build();
        }
        if ("EditRef".equalsIgnoreCase(command)) {
            String text = page.rows.get(cell[0]).get(cell[1]);
            return NodeBuilders.node("Result").attr("ID", path).attr("Value", text).attr("ObjRef", text).build();
        }
        String text;
        if ("SetText".equalsIgnoreCase(command)) {
            Node content = request.content;
            text = content == null ? request.params.get("Text") : content.getContent();
        } else if ("CloseUp".equalsIgnoreCase(command)) {
            text = request.params.get("Text");
        } else {
            throw new StimateError("Неизвестная команда: " + command);
        }
        text = text == null ? "" : text.trim();
        if (cell[1] == page.sumColumn) {
            try {
                text = new BigDecimal(text.replace(',', '.').replace(" ", "")).setScale(2, RoundingMode.HALF_UP).toPlainString();
            } catch (NumberFormatException e) {
                throw new StimateError("Неверное число: " + text);
            }
        }
        page.rows.get(cell[0]).set(cell[1], text);
        NodeBuilder changes = NodeBuilders.node("changes").flags(Node.FLAG_ARRAY);
        changes.nodes(NodeBuilders.node("item").attr("path", path).attr("text", text));
        if (cell[1] == page.sumColumn) {
            changes.nodes(NodeBuilders.node("item").attr("path", "TOTAL").attr("text", page.total()));
        }
        if ("CloseUp".equalsIgnoreCase(command)) {
            return NodeBuilders.node("Result").attr("ID", path).attr("Value", text).attr("ObjRef", text).build();
        }
        return NodeBuilders.node("Result").nodes(changes).build();
    }

    /** A page as HTML: editable cells carry their path (data-path) and edit style, as the program's inline editing reads them. */
    static String html(ReportPage page) {
        StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"><style>body{font-family:sans-serif;font-size:13px}"
                + "table{border-collapse:collapse}th,td{border:1px solid #999;padding:3px 8px}th{background:#e8e8e8}"
                + "td[data-path]{background:#fffbe0}</style></head><body>");
        for (int i = 0; i < page.heading.size(); i++) {
            html.append(i == 0 ? "<h3>" : "<div>").append(escape(page.heading.get(i))).append(i == 0 ? "</h3>" : "</div>");
        }
        html.append("<br><table><tr>");
        page.header.forEach(title -> html.append("<th>").append(escape(title)).append("</th>"));
        html.append("</tr>");
        for (int r = 0; r < page.rows.size(); r++) {
            html.append("<tr>");
            for (int c = 0; c < page.header.size(); c++) {
                html.append(page.editable.contains(c) ? "<td data-path=\"R" + r + "C" + c + "\" edit-style=\"0\">" : "<td>")
                        .append("<span>").append(escape(page.rows.get(r).get(c))).append("</span></td>");
            }
            html.append("</tr>");
        }
        if (page.sumColumn >= 0) {
            html.append("<tr><td><b>Итого</b></td>");
            for (int c = 1; c < page.header.size(); c++) {
                html.append(c == page.sumColumn ? "<td data-path=\"TOTAL\" edit-style=\"" + INPUT_NOT_ALLOWED + "\"><span>" + page.total() + "</span></td>" : "<td></td>");
            }
            html.append("</tr>");
        }
        return html.append("</table></body></html>").toString();
    }

    /** The page's rows as they are printed: heading lines (none for the table part alone), titles, rows, total. */
    private static List<List<String>> lines(ReportPage page, boolean tableOnly) {
        List<List<String>> lines = new ArrayList<>();
        if (!tableOnly) {
            page.heading.forEach(h -> lines.add(Collections.singletonList(h)));
            lines.add(Collections.emptyList());
        }
        lines.add(page.header);
        lines.addAll(page.rows);
        if (page.sumColumn >= 0) {
            List<String> total = new ArrayList<>(Collections.nCopies(page.header.size(), ""));
            total.set(0, "Итого");
            total.set(page.sumColumn, page.total());
            lines.add(total);
        }
        return lines;
    }

    static byte[] excel(ReportPage page, boolean tableOnly, boolean xlsx) {
        Workbook workbook = xlsx ? new XSSFWorkbook() : new HSSFWorkbook();
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = workbook.createSheet(page.title);
            List<List<String>> lines = lines(page, tableOnly);
            for (int r = 0; r < lines.size(); r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < lines.get(r).size(); c++) {
                    row.createCell(c).setCellValue(lines.get(r).get(c));
                }
            }
            for (int c = 0; c < page.header.size(); c++) {
                sheet.autoSizeColumn(c);
            }
            workbook.write(out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static byte[] pdf(ReportPage page) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Document document = new Document();
        try {
            PdfWriter.getInstance(document, out);
            document.open();
            Font font = font();
            page.heading.forEach(h -> {
                try {
                    document.add(new Paragraph(h, font));
                } catch (DocumentException e) {
                    throw new IllegalStateException(e);
                }
            });
            document.add(new Paragraph(" ", font));
            PdfPTable table = new PdfPTable(page.header.size());
            table.setWidthPercentage(100);
            lines(page, true).forEach(line -> line.forEach(text -> table.addCell(new Paragraph(text, font))));
            document.add(table);
        } catch (DocumentException e) {
            throw new IllegalStateException(e);
        } finally {
            document.close();
        }
        return out.toByteArray();
    }

    /** A font with Cyrillic letters: the TrueType file of stimate.pdf.font (DejaVu Sans of the machine), else Helvetica. */
    private static Font font() {
        String file = System.getProperty("stimate.pdf.font", "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf");
        try {
            if (new File(file).isFile()) {
                return new Font(BaseFont.createFont(file, BaseFont.IDENTITY_H, BaseFont.EMBEDDED), 10);
            }
        } catch (DocumentException | IOException e) {
            // Helvetica below
        }
        return new Font(Font.HELVETICA, 10);
    }

    /**
     * A cube's answer (CubePage): its fields, columns and rows as child node names, and the chart of the measure's
     * sums, one series for each value of the columns and one point for each value of the rows.
     */
    static NodeBuilder cube(CubeView view) {
        Cube cube = view.cube;
        NodeBuilder fields = NodeBuilders.node("Fields");
        cube.fields.stream().filter(f -> !view.cols.contains(f) && !view.rows.contains(f)).forEach(f -> fields.nodes(NodeBuilders.node(f)));
        NodeBuilder cols = NodeBuilders.node("Cols");
        view.cols.forEach(f -> cols.nodes(NodeBuilders.node(f)));
        NodeBuilder rows = NodeBuilders.node("Rows");
        view.rows.forEach(f -> rows.nodes(NodeBuilders.node(f)));

        int measure = cube.fields.size();
        Map<String, Map<String, BigDecimal>> sums = new TreeMap<>();
        List<String> labels = new ArrayList<>();
        for (List<String> record : cube.records) {
            String series = key(cube, record, view.cols, cube.measure);
            String label = key(cube, record, view.rows, "Итого");
            if (!labels.contains(label)) {
                labels.add(label);
            }
            sums.computeIfAbsent(series, s -> new TreeMap<>()).merge(label, number(record.get(measure)), BigDecimal::add);
        }
        NodeBuilder series = NodeBuilders.node("series").flags(Node.FLAG_ARRAY);
        sums.forEach((title, points) -> {
            NodeBuilder pointNodes = NodeBuilders.node("points").flags(Node.FLAG_ARRAY);
            labels.forEach(label -> pointNodes.nodes(NodeBuilders.node("item").attr("label", label)
                    .attr("y", points.getOrDefault(label, BigDecimal.ZERO).toPlainString())));
            series.nodes(NodeBuilders.node("item").attr("title", title).nodes(pointNodes));
        });
        return NodeBuilders.node("Result").attr("ViewIdent", view.viewIdent).attr("CLSID", CUBE_CLSID).attr("title", view.title)
                .attr("module", "cubes").nodes(fields, cols, rows, NodeBuilders.node("chartMetadata").attr("type", "Bar").nodes(series));
    }

    /** The values of a record's fields joined, or the given name when no fields are chosen. */
    private static String key(Cube cube, List<String> record, List<String> fields, String none) {
        return fields.isEmpty() ? none : fields.stream().map(f -> record.get(cube.fields.indexOf(f))).collect(Collectors.joining(" / "));
    }

    /** The reports tree of the report settings section: each report of the configuration's sections. */
    private Node reportTree(Request request) {
        server.session(request);
        NodeBuilder items = NodeBuilders.node("Tree").flags(Node.FLAG_ARRAY);
        String groupId = request.params.get("GroupId");
        Group parent = groupId == null ? null : tree.group(groupId);
        for (Group node : groupId == null || groupId.isEmpty() || "0".equals(groupId) ? tree.groups
                : parent == null ? Collections.<Group>emptyList() : parent.groups) {
            items.nodes(NodeBuilders.node("item").attr("id", node.id).attr("text", node.text).attr("leaf", node.groups.isEmpty() ? "1" : "0"));
        }
        // its groups are added, renamed and deleted by the generic tables' ChangeTreeNodes
        server.tables.openTree(request, tree);
        return NodeBuilders.node("Result").nodes(items).build();
    }

    private static List<String> list(String value) {
        return value == null || value.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(value.split(",")));
    }

    private static BigDecimal number(String value) {
        try {
            return new BigDecimal(value.replace(',', '.').replace(" ", ""));
        } catch (NumberFormatException | NullPointerException e) {
            return BigDecimal.ZERO;
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
