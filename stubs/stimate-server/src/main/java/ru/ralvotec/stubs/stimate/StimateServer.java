/*
 * Stand-in for the Stimate application server, a proprietary Windows server that can't be had here.
 * It is not that server: it answers only the routes the program's login and workspace jobs call, in
 * the gateway's wire format (binary STIML through the project's own codec for LicGUID calls, JSON for
 * StmSessID calls), over its own data (StimateData). The routes of each further area (tables, …) are
 * answered by a class of its own (StimateArea), registered in the constructor. An unknown route gets an Error node.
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
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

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

    /** One connected session, keyed by the LicGUID / StmSessID the gateway sends. */
    static class Session {
        Configuration config;
        User user;
        String workplace;
        boolean connected;
    }

    /** What one request carries: its route, query arguments, session id and body. */
    static class Request {
        /** module~action in lower case, and its two parts. */
        String route;
        String module;
        String action;
        final Map<String, String> params = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        String sessionId;
        boolean json;
        Node content;
        byte[] body;
    }

    /** An answer the Stimate server gives as an Error node (or {"error": …} for JSON calls). */
    static class StimateError extends RuntimeException {
        private static final long serialVersionUID = 1L;

        /** An attribute of the answer's root node set to "1" (NeedNewPW: the password has expired), or none. */
        String flag;

        StimateError(String message) {
            super(message);
        }
    }

    final StimateData data;
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final StimatePrograms programs = StimatePrograms.load();
    /** The area classes, asked in turn for a route the server doesn't answer itself; the generic tables last. */
    private final List<StimateArea> areas = new ArrayList<>();
    /** The programs that run as server callbacks, resumed by project~ResumeRequest; other areas play theirs here. */
    final StimateCallbacks callbacks;
    /** The administration tools, whose recycle bin gets the records deleted in a table. */
    StimateAdminTools adminTools;
    /** The document templates and print forms, which the document layout lists. */
    StimateDocumentSamples documentSamples;
    /** A document table's filter panel and group tree, which the tables' layouts and records follow. */
    StimateDocumentFilters documentFilters;
    /** The reports, whose pages (a print form's too) are printed and saved. */
    StimateReports reports;
    /** The generic tables, whose ChangeTreeNodes changes the group tree a session last opened in a module, whichever area built it. */
    StimateTables tables;
    private HttpServer server;

    public StimateServer(StimateData data) {
        this.data = data;
        areas.add(new StimateSequences(this));
        areas.add(new StimateDocumentStatuses(this));
        areas.add(new StimateAudit(this));
        areas.add(new StimateRefBookDetails(this));
        areas.add(new StimateNotifications(this));
        areas.add(new StimatePages(this));
        areas.add(reports = new StimateReports(this));
        areas.add(new StimateSalary(this));
        areas.add(new StimateRefBookSearch(this));
        areas.add(new StimateRefBooks(this));
        areas.add(new StimateAccounts(this));
        areas.add(new StimateSigns(this));
        areas.add(adminTools = new StimateAdminTools(this));
        areas.add(new StimateDocumentDetails(this));
        areas.add(documentFilters = new StimateDocumentFilters(this));
        areas.add(new StimateColumnFunctions(this));
        callbacks = new StimateCallbacks(this);
        areas.add(callbacks);
        areas.add(new StimateConfigurator(this));
        areas.add(new StimateGrouping(this));
        areas.add(documentSamples = new StimateDocumentSamples(this));
        areas.add(new StimateOrganizations(this));
        areas.add(new StimateObjectText(this));
        areas.add(tables = new StimateTables(this));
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
        request.module = request.route.contains("~") ? request.route.substring(0, request.route.indexOf('~')) : request.route;
        request.action = request.route.substring(request.route.indexOf('~') + 1);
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
                NodeBuilder error = NodeBuilders.node("Result").nodes(NodeBuilders.node("Error").content(e.getMessage()));
                result = (e.flag == null ? error : error.attr(e.flag, "1")).build();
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
                // a group of the file (rights bit 4) logs in as no one
                List<ConnectionUser> users = StimateDrx.users(data.configuration(request.params.get("configname")).drx());
                users.removeIf(ConnectionUser::isGroup);
                for (int i = 0; i < users.size(); i++) {
                    result.rowAttr(users.get(i).getRussName(), i);
                }
                return result.build();
            }
            case "project~getworkplacelist": {
                NodeBuilder result = NodeBuilders.node("Result");
                Configuration config = data.configuration(request.params.get("configname"));
                List<String> workplaces = config.workplaces(config.drxUser(request.params.get("username")));
                for (int i = 0; i < workplaces.size(); i++) {
                    result.rowAttr(workplaces.get(i), i);
                }
                return result.build();
            }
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
                    // the whole image set, one image a node: the strip the program joins from them
                    NodeBuilder images = NodeBuilders.node("Images").flags(Node.FLAG_ARRAY);
                    StimateImages.strip(request.params.get("Handle")).forEach(image -> images.nodes(NodeBuilders.node("item").data(image)));
                    return NodeBuilders.node("Result").nodes(images).build();
                }
                return NodeBuilders.node("Result").attr("image", StimateImages.path(config, request.params.get("Handle"), index)).build();
            }
            case "project~info":
                return info(request);
            case "documents~initcontext":
                session(request);
                return NodeBuilders.node("Result").attr("Result", "0").build();
            case "project~setactivesection":
                session(request).config.section(request.params.get("SectionID"));
                return new Node("Result");
            case "project~getsectionlist": {
                Session session = session(request);
                return NodeBuilders.node("Result")
                        .nodes(sections(session.config, StimateConfigurator.workplaceSections(session.config, session.workplace))).build();
            }
            case "config~getworkplacetools":
                return tools(session(request).config.tools);
            case "tools~getsectiontools":
                return tools(session(request).config.section(request.params.get("SectionID")).tools);
            case "programs~getobjectvalues": return programs.objectValues(session(request), request);
            case "programs~loadablscript": return programs.load(session(request), request);
            case "programs~saveablscript": return programs.save(session(request), request);
            case "programs~compileablscript": return programs.compile(session(request), request);
            case "programs~generateprogramkey": return programs.generateKey(session(request));
            case "programs~getablscriptprompt": return programs.prompt(session(request), request);
            case "programs~execablprogram": return programs.execute(session(request), request);
            default:
                for (StimateArea area : areas) {
                    Node answer = area.answer(request);
                    if (answer != null) {
                        return answer;
                    }
                }
                throw new StimateError("Неизвестный запрос: " + request.route);
        }
    }

    static int intParam(Request request, String name) {
        String value = request.params.get(name);
        return value == null || value.isEmpty() ? 0 : Integer.parseInt(value);
    }

    Object answerJson(Request request) {
        switch (request.route) {
            case "project~setactivesection":
                session(request).config.section(request.params.get("SectionID"));
                return "ok";
            case "programs~refreshprogram": return programs.refresh(session(request), request);
            default:
                for (StimateArea area : areas) {
                    Object answer = area.answerJson(request);
                    if (answer != null) {
                        return answer;
                    }
                }
                throw new StimateError("Неизвестный запрос: " + request.route);
        }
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
            List<String> workplaces = config.workplaces(drxUser);
            // a login with no workplace (the scheduler's) takes the user's first workplace
            if ((workplace == null || workplace.isEmpty()) && !workplaces.isEmpty()) {
                workplace = workplaces.get(0);
            }
            if (!nullToEmpty(drxUser.getPassword()).equals(nullToEmpty(request.content.getAttributeFirstValue("Password")))) {
                throw new StimateError("Неверный пароль пользователя " + drxUser.getRussName());
            }
            if (!workplaces.contains(workplace)) {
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
        if (user.passwordExpired) {
            // the session stays open for the new password (project~ChangePassword), asked for by NeedNewPW
            StimateError expired = new StimateError("Срок действия пароля пользователя " + user.name + " истек");
            expired.flag = "NeedNewPW";
            throw expired;
        }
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
                // a session nobody has logged in on (a SAML user's): no user and no rights
                return NodeBuilders.node("Result").build();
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

    /** Sections as the section list carries them: each with its tables, its reports and its child sections. */
    private static NodeBuilder sections(Configuration config, List<Section> list) {
        NodeBuilder sections = NodeBuilders.node("sections").flags(Node.FLAG_ARRAY);
        for (Section section : list) {
            NodeBuilder documents = NodeBuilders.node("documents").flags(Node.FLAG_ARRAY);
            for (String id : section.documents) {
                documents.nodes(NodeBuilders.node("item").attr("docCfgId", id).attr("name", config.table(id).name).attr("deep", "0"));
            }
            NodeBuilder item = NodeBuilders.node("item").attr("id", section.id).attr("clsid", section.clsid)
                    .attr("name", section.name).attr("image", section.image).nodes(documents);
            if (!section.reports.isEmpty()) {
                item.nodes(reports("reports", section.reports));
            }
            if (!section.sections.isEmpty()) {
                item.nodes(sections(config, section.sections));
            }
            sections.nodes(item);
        }
        return sections;
    }

    private static NodeBuilder reports(String name, List<StimateData.Report> list) {
        NodeBuilder reports = NodeBuilders.node(name).flags(Node.FLAG_ARRAY);
        for (StimateData.Report report : list) {
            NodeBuilder item = NodeBuilders.node("item").attr("id", report.id).attr("name", report.name).attr("enabled", report.enabled ? "1" : "0");
            if (!report.items.isEmpty()) {
                item.nodes(reports("items", report.items));
            }
            reports.nodes(item);
        }
        return reports;
    }

    private static Node tools(List<Tool> tools) {
        NodeBuilder buttons = NodeBuilders.node("Buttons");
        NodeBuilder menu = NodeBuilders.node("MenuBar");
        Map<String, NodeBuilder> menus = new TreeMap<>();
        for (Tool tool : tools) {
            // a button's hint is its node name; a menu item's caption is its node name
            NodeBuilder button = NodeBuilders.node(tool.caption).attr("id", tool.id).attr("caption", tool.caption);
            NodeBuilder item = NodeBuilders.node(tool.caption).attr("id", tool.id);
            // a tool runs its program by module and token, or by its path
            for (NodeBuilder node : Arrays.asList(button, item)) {
                node.attr("module", tool.module).attr("params", tool.params);
                if (tool.token != null) {
                    node.attr("token", tool.token);
                }
                if (tool.path != null) {
                    node.attr("path", tool.path).attr("type", tool.type == null ? "" : tool.type);
                }
            }
            buttons.nodes(button);
            if (tool.menu == null) {
                menu.nodes(item);
            } else {
                // the main menu's item the tool stands under
                menus.computeIfAbsent(tool.menu, name -> {
                    NodeBuilder group = NodeBuilders.node(name);
                    menu.nodes(group);
                    return group;
                }).nodes(item);
            }
        }
        return NodeBuilders.node("Result").nodes(menu, buttons).build();
    }

    /** Tells every area of records a request changed (event: what was done), e.g. for the audit log. */
    void recordsChanged(Request request, StimateData.Table table, List<StimateData.Record> records, String event) {
        areas.forEach(area -> area.recordsChanged(request, table, records, event));
    }

    Session session(Request request) {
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
