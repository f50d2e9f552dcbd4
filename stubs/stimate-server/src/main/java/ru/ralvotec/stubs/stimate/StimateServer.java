/*
 * Stand-in for the Stimate application server, a proprietary Windows server that can't be had here.
 * It is not that server: it answers only the routes the program's login and workspace jobs call, in
 * the gateway's wire format (binary STIML through the project's own codec for LicGUID calls, JSON for
 * StmSessID calls), over its own data (StimateData). An unknown route gets an Error node.
 */
package ru.ralvotec.stubs.stimate;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import ru.ralvotec.abi.gateway.connection.model.ConnectionUser;
import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.abi.gateway.protocol.stiml.NodeBuilders;
import ru.ralvotec.abi.gateway.protocol.stiml.NodeBuilders.NodeBuilder;
import ru.ralvotec.abi.gateway.protocol.stiml.NodeConverters;
import ru.ralvotec.stubs.stimate.StimateData.Configuration;
import ru.ralvotec.stubs.stimate.StimateData.Section;
import ru.ralvotec.stubs.stimate.StimateData.Tool;
import ru.ralvotec.stubs.stimate.StimateData.User;

public class StimateServer {

    private static final Charset CP1251 = Charset.forName("cp1251");
    /** The leading attribute of a record set: the record's key. */
    private static final String ID = "ID";

    /** One connected session, keyed by the LicGUID / StmSessID the gateway sends. */
    static class Session {
        Configuration config;
        User user;
        String workplace;
        boolean connected;
    }

    /** What one request carries: its route, query arguments, session id and body. */
    static class Request {
        String route;
        final Map<String, String> params = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        String sessionId;
        boolean json;
        Node content;
        byte[] body;
    }

    /** An answer the Stimate server gives as an Error node (or {"error": …} for JSON calls). */
    static class StimateError extends RuntimeException {
        private static final long serialVersionUID = 1L;

        StimateError(String message) {
            super(message);
        }
    }

    private final StimateData data;
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private HttpServer server;

    public StimateServer(StimateData data) {
        this.data = data;
    }

    public static void main(String[] args) throws IOException {
        StimateData data;
        if (args.length > 0) {
            try (InputStream in = Files.newInputStream(Paths.get(args[0]))) {
                data = read(in);
            }
        } else {
            data = StimateData.load();
        }
        StimateServer stimateServer = new StimateServer(data);
        stimateServer.start(Integer.getInteger("stimate.port", 8081));
        System.out.println("Stimate stand-in listens on 127.0.0.1:" + stimateServer.getPort());
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Request request = new Request();
        // /project~getconfiglist: the route's case varies between callers
        request.route = exchange.getRequestURI().getRawPath().substring(1).toLowerCase();
        parseQuery(exchange.getRequestURI().getRawQuery(), request.params);
        String licGuid = exchange.getRequestHeaders().getFirst("LicGUID");
        request.json = licGuid == null;
        request.sessionId = request.json ? exchange.getRequestHeaders().getFirst("StmSessID") : licGuid;
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        request.body = body;
        if ("rawxml".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Type")) && body.length > 0) {
            request.content = NodeConverters.fromBytes(body);
        }

        byte[] answer;
        if (request.route.startsWith("server~")) {
            // an image file of the configuration, asked for by the program's image servlet
            answer = StimateImages.image(data, exchange.getRequestURI().getPath().substring("/server~".length()));
            if (answer == null) {
                answer = new byte[0];
            }
        } else if (request.json) {
            Object result;
            Map<String, Object> json = new TreeMap<>();
            try {
                result = answerJson(request);
                json.put("result", result);
            } catch (StimateError e) {
                json.put("error", e.getMessage());
            }
            answer = new Gson().toJson(json).getBytes(CP1251);
        } else {
            Node result;
            try {
                result = answer(request);
            } catch (StimateError e) {
                result = NodeBuilders.node("Result").nodes(NodeBuilders.node("Error").content(e.getMessage())).build();
            }
            answer = NodeConverters.toBytes(result);
        }
        // the gateway never reads the HTTP status: errors travel in the body
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private static void parseQuery(String rawQuery, Map<String, String> params) throws UnsupportedEncodingException {
        if (rawQuery == null) {
            return;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), CP1251.name());
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), CP1251.name());
            params.put(name, value);
        }
    }

    Node answer(Request request) {
        switch (request.route) {
            case "project~getconfiglist": {
                NodeBuilder result = NodeBuilders.node("Result");
                for (int i = 0; i < data.configurations.size(); i++) {
                    result.rowAttr(data.configurations.get(i).name, i);
                }
                return result.build();
            }
            case "project~getuserlist": {
                NodeBuilder result = NodeBuilders.node("Result");
                List<ConnectionUser> users = StimateDrx.users(data.configuration(request.params.get("configname")).drx());
                for (int i = 0; i < users.size(); i++) {
                    result.rowAttr(users.get(i).getRussName(), i);
                }
                return result.build();
            }
            case "project~getworkplacelist": {
                NodeBuilder result = NodeBuilders.node("Result");
                ConnectionUser user = data.configuration(request.params.get("configname")).drxUser(request.params.get("username"));
                for (int i = 0; i < user.getWorkplaces().size(); i++) {
                    result.rowAttr(user.getWorkplaces().get(i), i);
                }
                return result.build();
            }
            case "project~getconfiginfo":
                // without a configuration name the server's own settings are asked (SSO): the data sets none
                if (request.params.get("ConfigName") != null) {
                    data.configuration(request.params.get("ConfigName")).drxUser(request.params.get("UserName"));
                }
                return NodeBuilders.node("Result").attr("HasOrgs", "0").build();
            case "project~getorgclslist":
                return NodeBuilders.node("Result").nodes(NodeBuilders.node("Items").flags(Node.FLAG_ARRAY)).build();
            case "project~getuserinfo":
                // no Server attribute: the program keeps talking to this server
                return new Node("Result");
            case "project~loaddbx":
                return NodeBuilders.node("Result").data(data.configuration(request.params.get("ConfigName")).drx()).build();
            case "project~savedbx":
                data.configuration(request.params.get("ConfigName")).saveDrx(request.body);
                return new Node("Result");
            case "project~enter":
                return enter(request);
            case "project~leave":
                session(request).connected = false;
                return new Node("Result");
            case "project~setclientinfo":
                session(request);
                return new Node("Result");
            case "config~startpage": {
                String startPage = session(request).config.startPage;
                return NodeBuilders.node("Result").content(startPage == null ? "" : startPage).build();
            }
            case "resources~getimage": {
                Configuration config = session(request).config;
                int index = intParam(request, "Index");
                if (index < 0) {
                    throw new StimateError("Набор изображений " + request.params.get("Handle") + " не найден");
                }
                return NodeBuilders.node("Result").attr("image", StimateImages.path(config, request.params.get("Handle"), index)).build();
            }
            case "project~info":
                return info(request);
            case "project~ping":
                session(request);
                return new Node("Result");
            case "documents~initcontext":
                session(request);
                return NodeBuilders.node("Result").attr("Result", "0").build();
            case "project~setactivesection":
                session(request).config.section(request.params.get("SectionID"));
                return new Node("Result");
            case "project~getsectionlist": {
                NodeBuilder sections = NodeBuilders.node("sections").flags(Node.FLAG_ARRAY);
                Configuration config = session(request).config;
                for (Section section : config.sections) {
                    NodeBuilder documents = NodeBuilders.node("documents").flags(Node.FLAG_ARRAY);
                    for (String id : section.documents) {
                        documents.nodes(NodeBuilders.node("item").attr("docCfgId", id).attr("name", config.document(id).name).attr("deep", "0"));
                    }
                    sections.nodes(NodeBuilders.node("item").attr("id", section.id).attr("clsid", section.clsid)
                            .attr("name", section.name).attr("image", section.image).nodes(documents));
                }
                return NodeBuilders.node("Result").nodes(sections).build();
            }
            case "config~getworkplacetools":
                return tools(session(request).config.tools);
            case "tools~getsectiontools":
                return tools(session(request).config.section(request.params.get("SectionID")).tools);
            case "documents~getdocumentlayout": {
                StimateData.Document document = session(request).config.document(request.params.get("DocCfgID"));
                return NodeBuilders.node("Result").attr("Name", document.name).nodes(columns(document)).build();
            }
            case "documents~handledocument":
                return handleDocument(session(request).config.document(request.params.get("DocCfgID")), request.content);
            case "documents~getallrecords": {
                StimateData.Document document = session(request).config.document(request.params.get("DocCfgID"));
                return NodeBuilders.node("Result").nodes(recordSet(document, document.records)).build();
            }
            case "usercfg~getuserrights": {
                if (request.params.get("ObjType") == null) {
                    // all rights of a user: the data grants no per-object rights, so the list is empty, also
                    // for a program user who has no Stimate session
                    return NodeBuilders.node("Result").nodes(NodeBuilders.node("Items").flags(Node.FLAG_ARRAY)).build();
                }
                Session session = session(request);
                return NodeBuilders.node("Result").attr("Result", session.user.admin ? "-1" : "1").build();
            }
            default:
                return answerTable(request);
        }
    }

    /**
     * The generic table protocol of the reference book modules (storobj~GetTableLayout, storobj~HandleTable…):
     * objtype names the table; objtype 0 with a sectionId stands for the section's first table.
     */
    private Node answerTable(Request request) {
        String action = request.route.substring(request.route.indexOf('~') + 1);
        if (!action.equals("gettablelayout") && !action.equals("handletable") && !action.equals("getgrouptree")
                && !action.equals("getsearchparams")) {
            throw new StimateError("Неизвестный запрос: " + request.route);
        }
        Configuration config = session(request).config;
        if (action.equals("getsearchparams")) {
            // the tables of this data have no search parameters
            return new Node("Result");
        }
        if (action.equals("getgrouptree")) {
            // each table of the section is one object group holding all its records; groups have no subgroups
            NodeBuilder tree = NodeBuilders.node("Tree").flags(Node.FLAG_ARRAY);
            String sectionId = request.params.get("SectionID");
            String groupId = request.params.get("GroupId");
            NodeBuilder result = NodeBuilders.node("Result");
            if (sectionId != null && !sectionId.isEmpty() && (groupId == null || groupId.isEmpty())) {
                List<String> tables = config.section(sectionId).documents;
                for (String table : tables) {
                    tree.nodes(NodeBuilders.node("item").attr("id", table).attr("text", config.document(table).name).attr("leaf", "1"));
                }
                if (!tables.isEmpty()) {
                    result.attr("current", tables.get(0));
                }
            }
            return result.nodes(tree).build();
        }
        String objType = request.params.get("objtype");
        if ("0".equals(objType) && request.params.containsKey("sectionId")) {
            Section section = config.section(request.params.get("sectionId"));
            if (section.documents.isEmpty()) {
                throw new StimateError("В разделе " + section.name + " нет таблиц");
            }
            objType = section.documents.get(0);
        }
        StimateData.Document document = config.document(objType);
        if (action.equals("gettablelayout")) {
            return NodeBuilders.node("Result").attr("objType", document.id).attr("Name", document.name).nodes(columns(document)).build();
        }
        return handleDocument(document, request.content);
    }

    /** A table's grid columns: one per column of its data. */
    private static NodeBuilder columns(StimateData.Document document) {
        NodeBuilder columns = NodeBuilders.node("Columns").flags(Node.FLAG_ARRAY);
        document.columns.forEach(column -> columns.nodes(NodeBuilders.node("item").attr("FieldName", column).attr("Title", column)));
        return columns;
    }

    private static int intParam(Request request, String name) {
        String value = request.params.get(name);
        return value == null || value.isEmpty() ? 0 : Integer.parseInt(value);
    }

    Object answerJson(Request request) {
        switch (request.route) {
            case "project~setactivesection":
                session(request).config.section(request.params.get("SectionID"));
                return "ok";
            default:
                throw new StimateError("Неизвестный запрос: " + request.route);
        }
    }

    /** The generic table protocol of a document: the body's command selects the operation. */
    private Node handleDocument(StimateData.Document document, Node content) {
        String command = content == null ? null : content.getAttributeFirstValue("command");
        if ("GetFields".equalsIgnoreCase(command)) {
            NodeBuilder fields = NodeBuilders.node("fields").flags(Node.FLAG_ARRAY);
            fields.nodes(NodeBuilders.node("item").attr("Name", ID));
            document.columns.forEach(column -> fields.nodes(NodeBuilders.node("item").attr("Name", column)));
            return NodeBuilders.node("Result").nodes(fields).build();
        }
        if ("GetRecords".equalsIgnoreCase(command)) {
            List<StimateData.Record> records = document.records;
            String keys = content.getAttributeFirstValue("keys");
            int first = 0;
            if (keys != null) {
                List<String> wanted = Arrays.asList(keys.split(","));
                records = records.stream().filter(r -> wanted.contains(r.key)).collect(Collectors.toList());
            } else {
                first = Math.min(intAttr(content, "first", 0), records.size());
                int count = intAttr(content, "count", records.size());
                records = records.subList(first, Math.min(records.size(), first + count));
            }
            return NodeBuilders.node("Result").attr("Count", String.valueOf(records.size()))
                    .attr("RecordCount", String.valueOf(document.records.size())).attr("First", String.valueOf(first))
                    .attr("RecordIndex", "0").nodes(recordSet(document, records)).build();
        }
        if ("Refresh".equalsIgnoreCase(command) || "GetRecordCount".equalsIgnoreCase(command)) {
            // key: the record to stand on, "^"/"!" before it asking to find it anew
            String key = content.getAttributeFirstValue("key");
            int index = key == null ? 0 : Math.max(0, document.indexOf(key.replaceFirst("^[\\^!]", "")));
            return NodeBuilders.node("Result").attr("RecordIndex", String.valueOf(index))
                    .attr("RecordCount", String.valueOf(document.records.size())).build();
        }
        if ("SortRecords".equalsIgnoreCase(command)) {
            // Fields: "Сумма;-Номер", a "-" sorting that column downwards; the records stay in that order
            String fields = content.getAttributeFirstValue("Fields");
            Comparator<StimateData.Record> order = (a, b) -> 0;
            for (String field : fields == null ? new String[0] : fields.split(";")) {
                boolean down = field.startsWith("-");
                int column = document.columns.indexOf(down ? field.substring(1) : field);
                if (column < 0) {
                    throw new StimateError("Поле " + field + " не найдено");
                }
                Comparator<StimateData.Record> byColumn = Comparator.comparing(r -> r.values.get(column));
                order = order.thenComparing(down ? byColumn.reversed() : byColumn);
            }
            document.records.sort(order);
            return NodeBuilders.node("Result").attr("RecordIndex", "0").attr("RecordCount", String.valueOf(document.records.size())).build();
        }
        if ("GetKeys".equalsIgnoreCase(command)) {
            return NodeBuilders.node("Result").attr("keys", document.records.stream().map(r -> r.key).collect(Collectors.joining(",")))
                    .attr("RecordCount", String.valueOf(document.records.size())).build();
        }
        if ("CreateRecord".equalsIgnoreCase(command)) {
            StimateData.Record blank = new StimateData.Record();
            document.columns.forEach(column -> blank.values.add(""));
            return NodeBuilders.node("Result").nodes(recordSet(document, Collections.singletonList(blank))).build();
        }
        if ("PostRecord".equalsIgnoreCase(command)) {
            List<StimateData.Record> posted = new ArrayList<>();
            Node recordSet = content.getFirstNode("recordSet");
            Node records = recordSet == null ? null : recordSet.getFirstNode("records");
            // the posted values, by the record set's attribute names (the leading ID may be left out)
            List<String> names = new ArrayList<>();
            Node attributes = recordSet == null ? null : recordSet.getFirstNode("attributes");
            (attributes == null ? Collections.<Map.Entry<String, Long>>emptyList() : attributes.getRawAttributes()).forEach(a -> names.add(a.getKey()));
            for (Node item : records == null ? Collections.<Node>emptyList() : records.getNodes()) {
                Node data = item.getFirstNode("data");
                List<String> values = new ArrayList<>();
                (data == null ? Collections.<Map.Entry<String, Long>>emptyList() : data.getRawAttributes()).forEach(v -> values.add(v.getKey()));
                List<String> valueNames = names.isEmpty() ? document.columns : names;
                int idIndex = valueNames.indexOf(ID);
                String key = idIndex >= 0 && idIndex < values.size() ? values.get(idIndex) : content.getAttributeFirstValue("Recordkey");
                StimateData.Record record = "1".equals(content.getAttributeFirstValue("newRecord")) || key == null ? null : document.record(key);
                if (record == null) {
                    record = document.add();
                    record.values.addAll(Collections.nCopies(document.columns.size(), ""));
                }
                // a changed record brings only its changed values
                for (int i = 0; i < document.columns.size(); i++) {
                    int index = valueNames.indexOf(document.columns.get(i));
                    if (index >= 0 && index < values.size()) {
                        record.values.set(i, values.get(index));
                    }
                }
                posted.add(record);
            }
            int recordIndex = posted.isEmpty() ? 0 : document.records.indexOf(posted.get(posted.size() - 1));
            return NodeBuilders.node("Result").attr("RecordIndex", String.valueOf(recordIndex))
                    .attr("RecordCount", String.valueOf(document.records.size())).nodes(recordSet(document, posted)).build();
        }
        if ("DeleteRecord".equalsIgnoreCase(command)) {
            String keys = content.hasAttribute("RecordKey") ? content.getAttributeFirstValue("RecordKey") : content.getAttributeFirstValue("keys");
            List<String> deleted = keys == null ? Collections.emptyList() : Arrays.asList(keys.split(","));
            document.records.removeIf(r -> deleted.contains(r.key));
            return NodeBuilders.node("Result").nodes(recordSet(document, Collections.emptyList())).build();
        }
        throw new StimateError("Неизвестная команда: " + command);
    }

    /**
     * recordSet: its Keys, the attribute names (the record key "ID", then the columns) as raw attributes of Attributes,
     * and Records/item with a data node.
     */
    private static NodeBuilder recordSet(StimateData.Document document, List<StimateData.Record> records) {
        NodeBuilder attributes = NodeBuilders.node("Attributes");
        attributes.rowAttr(ID, 0);
        for (int i = 0; i < document.columns.size(); i++) {
            attributes.rowAttr(document.columns.get(i), i + 1);
        }
        NodeBuilder items = NodeBuilders.node("Records").flags(Node.FLAG_ARRAY);
        for (StimateData.Record record : records) {
            NodeBuilder data = NodeBuilders.node("data");
            data.rowAttr(record.key == null ? "" : record.key, 0);
            record.values.forEach(value -> data.rowAttr(value, 0));
            // each value's properties: state 0, an ordinary value
            NodeBuilder properties = NodeBuilders.node("Properties").flags(Node.FLAG_ARRAY);
            for (int i = 0; i <= document.columns.size(); i++) {
                properties.nodes(NodeBuilders.node("item").attr("State", "0"));
            }
            items.nodes(NodeBuilders.node("item").attr("Text", record.values.isEmpty() ? "" : record.values.get(0))
                    .attr("RecordLevel", "0").attr("RecordState", "0").attr("Hidden", "0").nodes(data, properties));
        }
        String keys = records.stream().filter(r -> r.key != null).map(r -> r.key).collect(Collectors.joining(","));
        return NodeBuilders.node("recordSet").attr("Keys", keys).nodes(attributes, items);
    }

    private static int intAttr(Node node, String name, int defaultValue) {
        String value = node.getAttributeFirstValue(name);
        return value == null || value.isEmpty() ? defaultValue : Integer.parseInt(value);
    }

    private Node enter(Request request) {
        if (request.content == null) {
            throw new StimateError("Нет параметров входа");
        }
        Configuration config;
        User user;
        String workplace;
        Node passport = request.content.getFirstNode("passport");
        if (passport != null) {
            // an SSO (PFR) passport: its access token names the user of the data who holds it; the
            // workplace asked for when the user has it, else the user's first one
            Map<?, ?> token = new Gson().fromJson(passport.getContent(), Map.class);
            Object accessToken = token == null ? null : token.get("accessToken");
            config = data.configurations.stream()
                    .filter(c -> c.users.stream().anyMatch(u -> u.passport != null && u.passport.equals(accessToken)))
                    .findFirst().orElseThrow(() -> new StimateError("Пользователь с таким паспортом в системе не зарегистрирован"));
            user = config.users.stream().filter(u -> accessToken.equals(u.passport)).findFirst().get();
            List<String> workplaces = config.drxUser(user.name).getWorkplaces();
            workplace = request.params.get("WorkPlace");
            if (!workplaces.contains(workplace)) {
                workplace = workplaces.isEmpty() ? null : workplaces.get(0);
            }
        } else {
            config = data.configuration(request.content.getAttributeFirstValue("ConfigName"));
            ConnectionUser drxUser = config.drxUser(request.content.getAttributeFirstValue("UserName"));
            workplace = request.content.getAttributeFirstValue("WorkPlace");
            if (!nullToEmpty(drxUser.getPassword()).equals(nullToEmpty(request.content.getAttributeFirstValue("Password")))) {
                throw new StimateError("Неверный пароль пользователя " + drxUser.getRussName());
            }
            if (!drxUser.getWorkplaces().contains(workplace)) {
                throw new StimateError("Рабочее место " + workplace + " недоступно пользователю " + drxUser.getRussName());
            }
            user = config.rights(drxUser.getRussName());
        }
        Session session = new Session();
        session.config = config;
        session.user = user;
        session.workplace = workplace;
        session.connected = true;
        sessions.put(request.sessionId, session);
        return NodeBuilders.node("Result").attr("SessionID", request.sessionId)
                .attr("IsAdmin", user.admin ? "1" : "0")
                .attr("ConfigEnabled", user.configEnabled ? "1" : "0")
                .attr("SuperUser", user.superUser ? "1" : "0")
                .build();
    }

    private Node info(Request request) {
        if ("2".equals(request.params.get("info"))) {
            Session session = sessions.get(request.params.get("session"));
            if (session == null || !session.connected) {
                throw new StimateError("Сеанс " + request.params.get("session") + " не найден");
            }
            return NodeBuilders.node("Result").attr("ConfigName", session.config.name).attr("UserName", session.user.name)
                    .attr("Workplace", session.workplace).attr("SuperUser", session.user.superUser ? "1" : "0")
                    .attr("IsAdmin", session.user.admin ? "1" : "0")
                    .attr("ConfigEnabled", session.user.configEnabled ? "1" : "0").build();
        }
        // configs/<name without .drx>/<project>/Sessions/<id>: the sessions of each configuration
        NodeBuilder configs = NodeBuilders.node("configs");
        for (Configuration config : data.configurations) {
            NodeBuilder sessionsNode = NodeBuilders.node("Sessions");
            sessions.forEach((id, session) -> {
                if (session.config == config) {
                    sessionsNode.nodes(NodeBuilders.node(id).attr("Connected", String.valueOf(session.connected))
                            .attr("UserName", session.user.name));
                }
            });
            String name = config.name.contains(".") ? config.name.substring(0, config.name.lastIndexOf('.')) : config.name;
            configs.nodes(NodeBuilders.node(name).nodes(NodeBuilders.node("project").nodes(sessionsNode)));
        }
        return NodeBuilders.node("Result").attr("version", data.version).attr("rootDir", data.rootDir).nodes(configs).build();
    }

    private static Node tools(List<Tool> tools) {
        NodeBuilder buttons = NodeBuilders.node("Buttons");
        NodeBuilder menu = NodeBuilders.node("MenuBar");
        for (Tool tool : tools) {
            // a button's hint is its node name; a menu item's caption is its node name
            buttons.nodes(NodeBuilders.node(tool.caption).attr("id", tool.id).attr("caption", tool.caption)
                    .attr("module", tool.module).attr("params", tool.params));
            menu.nodes(NodeBuilders.node(tool.caption).attr("id", tool.id));
        }
        return NodeBuilders.node("Result").nodes(menu, buttons).build();
    }

    private Session session(Request request) {
        Session session = request.sessionId == null ? null : sessions.get(request.sessionId);
        if (session == null || !session.connected) {
            throw new StimateError("Сеанс не открыт");
        }
        return session;
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    static StimateData read(InputStream in) {
        return new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), StimateData.class);
    }
}
