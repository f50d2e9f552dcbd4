package ru.ralvotec.abi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.core.env.MapPropertySource;
import org.springframework.test.util.ReflectionTestUtils;

import ru.ralvotec.abi.gateway.StimateSessionManager;
import ru.ralvotec.abi.gateway.core.model.Program;
import ru.ralvotec.abi.gateway.impl.com.DispatchGateway;
import ru.ralvotec.abi.gateway.impl.com.DispatchGatewayClient;
import ru.ralvotec.abi.gateway.impl.com.DispatchGatewayClientManager;
import ru.ralvotec.abi.gateway.impl.com.programs.ComProgramsGateway;
import ru.ralvotec.abi.gateway.impl.com.refbook.gson.GsonBean;
import ru.ralvotec.abi.gateway.impl.com.refbook.gson.StimateGsonFactory;
import ru.ralvotec.abi.gateway.impl.com.security.ComSecurityGateway;
import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.abi.gateway.protocol.stiml.NodeConverters;
import ru.ralvotec.abi.modules.stimate.config.gwt.client.rpc.EntityRpc;
import ru.ralvotec.abi.modules.stimate.config.gwt.shared.model.Interface;
import ru.ralvotec.stubs.stimate.StimateServer;

/**
 * Модуль конфигуратора (008) так, как его запускает программа: заглушка сервера сметы, база конфигурации
 * demo.drx в PostgreSQL (stubs/stimate-server/config-db.sh, .ci/run) и Mercurial. Пользователь сметы Иванов
 * привязан к первому пользователю вручную, в базе программы.
 */
class ConfigModuleTest {

  private static final String DB_URL = "jdbc:hsqldb:mem:configmoduletest";
  private static final String CONFIG_DB_URL = "jdbc:postgresql://127.0.0.1:5432/29_stimate";

  private static int port;
  private static int stimatePort;
  private static int proxyPort;
  private static Path central;
  /** The browser session's cookies. */
  private static final Map<String, String> cookies = new HashMap<>();
  /** A Stimate client's gateway, connected to the proxy. */
  private static DispatchGateway proxyGateway;

  @BeforeAll
  static void start() throws Exception {
    Path dir = Files.createTempDirectory("config-module");
    central = dir.resolve("central");
    assertEquals(0, new ProcessBuilder("hg", "init", central.toString()).inheritIO().start().waitFor());
    Path hgrc = Files.write(dir.resolve("hgrc"), "[ui]\nusername = abi <abi@localhost>\n".getBytes(StandardCharsets.UTF_8));

    stimatePort = freePort();
    System.setProperty("stimate.port", String.valueOf(stimatePort));
    StimateServer.main(new String[0]);

    port = freePort();
    proxyPort = freePort();
    System.setProperty("server.port", String.valueOf(port));
    System.setProperty("db.url", DB_URL);
    System.setProperty("abi.gw.http.port", String.valueOf(stimatePort));
    System.setProperty("spring.data.elasticsearch.properties.path.home", "target/elasticsearch");
    System.setProperty("stimate.config.vcs.hg-directory", dir.resolve("hg").toString());
    System.setProperty("stimate.config.vcs.hgrc", hgrc.toString());
    System.setProperty("stimate.proxy.enabled", "true");
    System.setProperty("stimate.proxy.port", String.valueOf(proxyPort));
    System.setProperty("stimate.proxy.proxy-to-host", "127.0.0.1");
    System.setProperty("stimate.proxy.proxy-to-port", String.valueOf(stimatePort));
    AbiApp.main(new String[0]);

    // Иванов (id 1 in demo.drx) attached to the first user, who holds every permission
    String configId = UUID.nameUUIDFromBytes("demo.drx".getBytes()).toString();
    try (Connection connection = DriverManager.getConnection(DB_URL, "SA", "")) {
      connection.createStatement().execute("INSERT INTO user_authn_details (id, type, enabled, user_id) VALUES (2, 'stimate', TRUE, 1)");
      connection.createStatement().execute("INSERT INTO stimate_user_authn_details (id, config_id, config_name, stimate_user_id) VALUES (2, '"
          + configId + "', 'demo.drx', 1)");
    }
    ClassPathXmlApplicationContext gatewayContext = new ClassPathXmlApplicationContext();
    Map<String, Object> settings = new HashMap<>();
    settings.put("abi.gw.http.host", "127.0.0.1");
    settings.put("abi.gw.http.port", proxyPort);
    gatewayContext.getEnvironment().getPropertySources().addFirst(new MapPropertySource("proxy", settings));
    gatewayContext.setConfigLocations("gw-com-dispatch-context.xml");
    gatewayContext.refresh();
    proxyGateway = gatewayContext.getBean(DispatchGateway.class);
    assertEquals("200\nOK", login());
  }

  /** The repository set from the settings view, then the configuration database's programs updated from its first revision. */
  @Test
  void repositoryIsSetAndConfigurationUpdatedFromARevision() throws Exception {
    String state = get("/api/dao/stimate/settings/setRepository?repository=" + URLEncoder.encode(central.toString(), "UTF-8"));
    Matcher node = Pattern.compile("\"node\" *: *\"([0-9a-f]{40})\"").matcher(state);
    assertTrue(node.find(), state);

    String result = post("/api/dao/stimate/settings/updateConfig", "application/json",
        ("{\"node\":\"" + node.group(1) + "\"}").getBytes(StandardCharsets.UTF_8));
    Matcher updated = Pattern.compile("Обновлено (\\d+) программ").matcher(result);
    assertTrue(updated.find(), result);
    try (Connection connection = DriverManager.getConnection(CONFIG_DB_URL, "stimate", "stimate");
        ResultSet rs = connection.createStatement().executeQuery("select count(*) from programs")) {
      rs.next();
      assertEquals(Integer.parseInt(updated.group(1)), rs.getInt(1));
    }
  }

  /** A configurator entity (an interface of the configuration database) deleted through the entity RPC is listed in the changes log. */
  @Test
  void configuratorEditIsListedInTheChangesLog() throws Exception {
    int id;
    try (Connection connection = DriverManager.getConnection(CONFIG_DB_URL, "stimate", "stimate");
        ResultSet rs = connection.createStatement().executeQuery(
            "insert into interfaces (id, description, kind) values (nextval('seq_interfaces'), 'Журнал', 0) returning id")) {
      rs.next();
      id = rs.getInt(1);
    }
    // as the GWT client sends EntityRpc.delete(String, String[])
    String response = post("/app/EntityRpc.rpc", "text/x-gwt-rpc; charset=utf-8", ("7|0|8|http://127.0.0.1:" + port + "/app/|policy|"
        + EntityRpc.class.getName() + "|delete|java.lang.String/2004016611|[Ljava.lang.String;/2600011424|" + Interface.class.getName()
        + "|" + id + "|1|2|3|4|2|5|6|7|6|1|8|").getBytes(StandardCharsets.UTF_8));
    assertTrue(response.startsWith("//OK"), response);
    try (Connection connection = DriverManager.getConnection(DB_URL, "SA", "");
        PreparedStatement statement = connection.prepareStatement(
            "select entity_name, action_type, config_name, old_state from stimate_changes_log where entity_id = ?")) {
      statement.setInt(1, id);
      ResultSet rs = statement.executeQuery();
      assertTrue(rs.next());
      assertEquals("Интерфейс", rs.getString(1));
      assertEquals(1, rs.getInt(2));
      assertEquals("demo.drx", rs.getString(3));
      assertTrue(rs.getString(4).contains("Журнал"), rs.getString(4));
    }
  }

  /** A program saved by a Stimate client through the proxy is locked for that client's user. */
  @Test
  void programSavedThroughTheProxyIsLocked() throws Exception {
    get("/api/dao/stimate/settings/setRepository?repository=" + URLEncoder.encode(central.toString(), "UTF-8"));
    DispatchGatewayClient client = loginThroughGateway();
    try {
      ComProgramsGateway programs = new ComProgramsGateway();
      programs.setClient(client);
      ReflectionTestUtils.setField(programs, "gson", new GsonBean(StimateGsonFactory.createGson()));
      Program program = programs.getProgram(101);
      program.setText(program.getText() + "\n// через прокси");
      programs.saveProgram(program);
    } finally {
      client.close();
      StimateSessionManager.release();
    }
    try (Connection connection = DriverManager.getConnection(DB_URL, "SA", "");
        ResultSet rs = connection.createStatement().executeQuery("select stimate_user_name from program_lock where program_id = 101")) {
      assertTrue(rs.next());
      assertEquals("Иванов", rs.getString(1));
    }
  }

  /** A task of the scheduler logs its user in with no workplace, and its program runs on the stand-in. */
  @Test
  void scheduledTaskRunsItsProgram() throws Exception {
    int before = stimateSessionsOf("Иванов");
    String configId = UUID.nameUUIDFromBytes("demo.drx".getBytes()).toString();
    post("/api/dao/stimate/scheduler/tasks/save", "application/json", ("{\"config\":{\"id\":\"" + configId
        + "\",\"name\":\"demo.drx\"},\"description\":\"Пересчет\",\"program\":{\"id\":1,\"name\":\"ПересчетИтогов\"},"
        + "\"settings\":\"* * * * * ?\",\"stimateUser\":{\"id\":1,\"name\":\"Иванов\"},\"enabled\":true}").getBytes(StandardCharsets.UTF_8));
    for (int i = 0; i < 50 && stimateSessionsOf("Иванов") == before; i++) {
      Thread.sleep(100);
    }
    assertEquals(before + 1, stimateSessionsOf("Иванов"));
  }

  /** The Stimate server's call with one of its session ids as the token, and no browser session, is served; a wrong token is refused. */
  @Test
  void integrationCallNeedsAStimateSessionToken() throws Exception {
    DispatchGatewayClient client = loginThroughGateway();
    String token = StimateSessionManager.getStimateSession().getId();
    client.close();
    StimateSessionManager.release();
    String url = "/integration/stimate/document/changed?sectionId=1&docCfgId=payments&sessionIds=" + token;
    assertEquals(200, integrationCall(url, token));
    assertEquals(401, integrationCall(url, "wrong-token"));
    assertEquals(401, integrationCall(url, null));
  }

  private static int integrationCall(String path, String token) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
    connection.setRequestMethod("POST");
    connection.setDoOutput(true);
    connection.setInstanceFollowRedirects(false);
    // no browser session: no cookies
    connection.setRequestProperty("Content-Type", "application/rawxml");
    if (token != null) {
      connection.setRequestProperty("Authorization", token);
    }
    try (OutputStream out = connection.getOutputStream()) {
      out.write(NodeConverters.toBytes(new Node("Result")));
    }
    return connection.getResponseCode();
  }

  /** A Stimate client's login (Иванов) through the proxy, on the program's gateway. */
  private static DispatchGatewayClient loginThroughGateway() {
    StimateSessionManager.createAndInstall();
    DispatchGatewayClient client = DispatchGatewayClientManager.create(proxyGateway);
    ComSecurityGateway security = new ComSecurityGateway();
    security.setClient(client);
    security.setGson(new GsonBean(StimateGsonFactory.createGson()));
    security.login("demo.drx", "Иванов", "ivanov", "Бухгалтерия", "127.0.0.1", "JUnit");
    return client;
  }

  /** The connected sessions of a user, as the stand-in lists them (project~info). */
  private static int stimateSessionsOf(String user) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + stimatePort + "/project~info").openConnection();
    connection.setRequestProperty("LicGUID", "test");
    Node info = NodeConverters.fromBytes(read(connection.getInputStream()));
    return count(info, user);
  }

  private static int count(Node node, String user) {
    int result = "true".equals(node.getAttributeFirstValue("Connected")) && user.equals(node.getAttributeFirstValue("UserName")) ? 1 : 0;
    for (Node child : node.getNodes()) {
      result += count(child, user);
    }
    return result;
  }

  private static String login() throws IOException {
    get("/login");
    return post("/login", "application/x-www-form-urlencoded", ("type=stimate&username=" + URLEncoder.encode("Иванов", "UTF-8")
        + "&password=ivanov&stimate.configName=demo.drx&stimate.workplace=" + URLEncoder.encode("Бухгалтерия", "UTF-8"))
        .getBytes(StandardCharsets.UTF_8));
  }

  private static String get(String path) throws IOException {
    HttpURLConnection connection = browser(path);
    assertEquals(200, connection.getResponseCode(), path);
    keepCookies(connection);
    return new String(read(connection.getInputStream()), StandardCharsets.UTF_8);
  }

  private static HttpURLConnection browser(String path) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
    StringBuilder cookie = new StringBuilder();
    cookies.forEach((name, value) -> cookie.append(cookie.length() > 0 ? "; " : "").append(name).append('=').append(value));
    connection.setRequestProperty("Cookie", cookie.toString());
    connection.setRequestProperty("X-GWT-Permutation", "test");
    // the page's scripts send the token of the XSRF-TOKEN cookie back in this header
    if (cookies.containsKey("XSRF-TOKEN")) {
      connection.setRequestProperty("X-XSRF-TOKEN", cookies.get("XSRF-TOKEN"));
    }
    return connection;
  }

  /** In the order the response sets them, as a browser takes them: a renewed cookie is cleared first, then set again. */
  private static void keepCookies(HttpURLConnection connection) {
    for (int i = 1; connection.getHeaderFieldKey(i) != null; i++) {
      if ("Set-Cookie".equalsIgnoreCase(connection.getHeaderFieldKey(i))) {
        String pair = connection.getHeaderField(i).split(";", 2)[0];
        cookies.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
      }
    }
  }

  private static String post(String path, String contentType, byte[] body) throws IOException {
    HttpURLConnection connection = browser(path);
    connection.setRequestMethod("POST");
    connection.setDoOutput(true);
    connection.setRequestProperty("Content-Type", contentType);
    try (OutputStream out = connection.getOutputStream()) {
      out.write(body);
    }
    assertEquals(200, connection.getResponseCode(), path);
    keepCookies(connection);
    return new String(read(connection.getInputStream()), StandardCharsets.UTF_8);
  }

  private static byte[] read(InputStream in) throws IOException {
    try (InputStream is = in) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      for (int n; (n = is.read(buffer)) > 0; ) {
        bytes.write(buffer, 0, n);
      }
      return bytes.toByteArray();
    }
  }

  private static int freePort() throws IOException {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }
}
