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
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.ralvotec.stubs.stimate.StimateServer;

/**
 * Старт приложения так же, как из командной строки ({@link AbiApp#main}): база HSQLDB в памяти, случайные порты,
 * сервер сметы - заглушка stubs/stimate-server.
 */
class AbiAppTest {

  private static final String DB_URL = "jdbc:hsqldb:mem:abiapptest";

  private static int port;

  @BeforeAll
  static void start() throws Exception {
    int stimatePort = freePort();
    System.setProperty("stimate.port", String.valueOf(stimatePort));
    StimateServer.main(new String[0]);

    port = freePort();
    System.setProperty("server.port", String.valueOf(port));
    System.setProperty("db.url", DB_URL);
    System.setProperty("abi.gw.http.port", String.valueOf(stimatePort));
    System.setProperty("spring.data.elasticsearch.properties.path.home", "target/elasticsearch");
    AbiApp.main(new String[0]);
  }

  @Test
  void modulesChangeLogsRun() throws Exception {
    Set<String> files = new HashSet<>();
    try (Connection connection = DriverManager.getConnection(DB_URL, "SA", "");
        ResultSet rs = connection.createStatement().executeQuery("select filename from databasechangelog")) {
      while (rs.next()) {
        files.add(rs.getString(1));
      }
    }
    for (String id : new String[] {"config", "security", "search", "stimate.security", "stimate.config",
        "stimate.programs", "stimate.scheduler", "security.certificate", "security.saml", "wiki"}) {
      assertTrue(files.contains("classpath:META-INF/workspace/modules/" + id + "/db/changelog/db.changelog.xml"),
          id + " in " + files);
    }
  }

  @Test
  void loginPage() throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/login").openConnection();
    assertEquals(200, connection.getResponseCode());
    String page = read(connection.getInputStream());
    assertTrue(page.contains("<html"));
    // the head's template extensions: the collector of GWT's statistics that the debug panel reads
    assertTrue(page.contains("window.__gwtStatsEvent = function(evt)"), page);
  }

  /** What the login form asks before anyone is logged in: a user's workplaces and the SAML IdP list. */
  @Test
  void loginFormData() throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port
        + "/api/stimate/security/user/workplaces?configName=demo.drx&userName=" + URLEncoder.encode("Иванов", "UTF-8"))
        .openConnection();
    assertEquals(200, connection.getResponseCode());
    String workplaces = read(connection.getInputStream());
    assertTrue(workplaces.contains("Бухгалтерия") && workplaces.contains("Кадры"), workplaces);

    connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/api/security/saml/config").openConnection();
    assertEquals(200, connection.getResponseCode());
  }

  /** After a wrong password the form, with the browser's session cookie, gets the next chosen user's workplaces. */
  @Test
  void loginFormAfterWrongPassword() throws Exception {
    HttpURLConnection page = open("/login", null);
    assertEquals(200, page.getResponseCode());
    String cookie = session(page, null);
    String token = token(page);

    HttpURLConnection login = open("/login", cookie + "; XSRF-TOKEN=" + token);
    login.setRequestMethod("POST");
    login.setDoOutput(true);
    login.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    try (OutputStream out = login.getOutputStream()) {
      out.write(("_csrf=" + token + "&type=stimate&stimate.configName=demo.drx&stimate.workplace=" + URLEncoder.encode("Бухгалтерия", "UTF-8")
          + "&username=" + URLEncoder.encode("Иванов", "UTF-8") + "&password=wrong").getBytes(StandardCharsets.UTF_8));
    }
    assertTrue(read(login.getInputStream()).startsWith("401\n"));
    cookie = session(login, cookie);

    HttpURLConnection workplaces = open("/api/stimate/security/user/workplaces?configName=demo.drx&userName="
        + URLEncoder.encode("Петрова", "UTF-8"), cookie);
    assertEquals(200, workplaces.getResponseCode());
    String list = read(workplaces.getInputStream());
    assertTrue(list.contains("Бухгалтерия") && !list.contains("Кадры"), list);
  }

  /** An application request of an ended session, or of none, gets the status line the client ends its session on. */
  @Test
  void applicationRequestOfEndedOrMissingSession() throws Exception {
    HttpURLConnection ended = open("/app/TableRpc.rpc", "JSESSIONID=node0ended.node0");
    assertEquals(412, ended.getResponseCode());
    assertEquals("Session is invalid", ended.getResponseMessage());
    HttpURLConnection none = open("/app/TableRpc.rpc", null);
    assertEquals(401, none.getResponseCode());
    assertEquals("InsufficientAuthenticationException", none.getResponseMessage());
  }

  private static HttpURLConnection open(String path, String cookie) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
    if (cookie != null) {
      connection.setRequestProperty("Cookie", cookie);
    }
    return connection;
  }

  /** The session cookie as a browser keeps it: the one the response sets, else the one it had. */
  private static String session(HttpURLConnection connection, String cookie) {
    for (String header : connection.getHeaderFields().getOrDefault("Set-Cookie", List.of())) {
      if (header.startsWith("JSESSIONID=")) {
        return header.substring(0, header.indexOf(';'));
      }
    }
    return cookie;
  }

  /** The token of the XSRF-TOKEN cookie the page sets, which its login form posts back as the field _csrf. */
  private static String token(HttpURLConnection connection) {
    for (String header : connection.getHeaderFields().getOrDefault("Set-Cookie", List.of())) {
      if (header.startsWith("XSRF-TOKEN=")) {
        return header.substring("XSRF-TOKEN=".length(), header.indexOf(';'));
      }
    }
    return null;
  }

  @Test
  void formLoginOfFirstUser() throws Exception {
    assertEquals("200\nOK", login("admin", "admin"));
    assertTrue(login("admin", "wrong").startsWith("401\n"));
  }

  private static String login(String username, String password) throws IOException {
    String token = token(open("/login", null));
    HttpURLConnection connection = open("/login", "XSRF-TOKEN=" + token);
    connection.setRequestMethod("POST");
    connection.setDoOutput(true);
    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    String form = "_csrf=" + token + "&username=" + URLEncoder.encode(username, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8")
        + "&type=db";
    try (OutputStream out = connection.getOutputStream()) {
      out.write(form.getBytes(StandardCharsets.UTF_8));
    }
    assertEquals(200, connection.getResponseCode());
    return read(connection.getInputStream());
  }

  private static String read(InputStream in) throws IOException {
    try (InputStream is = in) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      for (int n; (n = is.read(buffer)) > 0; ) {
        bytes.write(buffer, 0, n);
      }
      return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
  }

  private static int freePort() throws IOException {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }
}
