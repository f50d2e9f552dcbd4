package ru.ralvotec.abi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.ralvotec.stubs.saml.SamlIdpServer;
import ru.ralvotec.stubs.stimate.StimateServer;

/**
 * Вход и администрирование безопасности так, как их проходит пользователь: программа стартует как из командной
 * строки ({@link AbiApp#main}) с заглушками сервера сметы (stubs/stimate-server) и SAML IdP (stubs/saml-idp).
 */
class SecurityJobsTest {

  private static String base;
  private static SamlIdpServer idp;

  @BeforeAll
  static void start() throws Exception {
    int stimatePort = freePort();
    System.setProperty("stimate.port", String.valueOf(stimatePort));
    StimateServer.main(new String[0]);

    idp = new SamlIdpServer(SamlIdpServer.readUsers());
    idp.start(freePort());
    Path metadata = Files.createTempFile("saml-idp-metadata", ".xml");
    Files.write(metadata, idp.metadata().getBytes(StandardCharsets.UTF_8));

    int port = freePort();
    base = "http://127.0.0.1:" + port;
    System.setProperty("server.port", String.valueOf(port));
    System.setProperty("db.url", "jdbc:hsqldb:mem:securityjobstest");
    System.setProperty("abi.gw.http.port", String.valueOf(stimatePort));
    System.setProperty("spring.data.elasticsearch.properties.path.home", "target/elasticsearch");
    System.setProperty("stimate.security.auto-assign-stimate-admin-system-admin-role", "true");
    System.setProperty("stimate.security.login-by-pfr-passport-enabled", "true");
    System.setProperty("workspace.security.saml.idps[0].metadata", metadata.toString());
    AbiApp.main(new String[0]);
  }

  /** Remember-me of a DB user: without the session cookie the next request logs the user in again. */
  @Test
  void rememberMeLogsDbUserBackIn() throws Exception {
    Browser browser = new Browser();
    assertEquals("200\nOK", browser.post("/login", "type=db&username=admin&password=admin&remember-me=on").body());
    browser.dropSessionCookie();
    HttpResponse<String> context = browser.get("/api/security/context");
    assertEquals(200, context.statusCode());
    assertTrue(context.body().contains("Администратор"), context.body());
  }

  /**
   * The Stimate admin (admin rights in the stand-in's session) gets superadmin, links himself to an account in the
   * users list, lists groups and roles, and then comes back by remember-me as the attached user.
   */
  @Test
  void stimateAdminAttachesAndComesBackByRememberMe() throws Exception {
    Browser browser = new Browser();
    assertEquals("200\nOK", browser.post("/login", stimateLogin("Иванов", "ivanov") + "&remember-me=on").body());
    String context = browser.get("/api/security/context").body();
    assertTrue(context.contains("superadmin") && context.contains("stimate.ADMIN"), context);

    String users = browser.get("/api/security/users").body();
    Matcher ivanov = Pattern.compile("\"name\" : \"Иванов\"[^}]*\"stimate\" : \"(\\d+)\"").matcher(users);
    assertTrue(ivanov.find(), users);
    String linked = browser.postJson("/api/security/user/link", "{\"name\":\"Иванов\",\"ids\":{\"stimate\":\"" + ivanov.group(1)
        + "\"},\"attributes\":{\"stimate.configName\":\"demo.drx\"}}").body();
    assertTrue(linked.contains("\"attached\" : true"), linked);
    assertTrue(browser.get("/api/security/groups").statusCode() == 200);
    assertTrue(browser.get("/api/dao/security/role/list").body().contains("\"name\" : \"superadmin\""));

    Browser again = new Browser();
    assertEquals("200\nOK", again.post("/login", stimateLogin("Иванов", "ivanov") + "&remember-me=on").body());
    again.dropSessionCookie();
    context = again.get("/api/security/context").body();
    assertTrue(context.contains("\"attached\" : true") && context.contains("superadmin"), context);
  }

  /** A DB user without a Stimate configuration lists users and groups; the standard roles list answers a list. */
  @Test
  void usersGroupsAndRolesWithoutStimateConfiguration() throws Exception {
    Browser browser = new Browser();
    assertEquals("200\nOK", browser.post("/login", "type=db&username=admin&password=admin").body());
    assertEquals(200, browser.get("/api/security/users").statusCode());
    assertEquals(200, browser.get("/api/security/groups").statusCode());
    assertTrue(browser.get("/api/dao/security/role/list/standard").body().contains("\"result\" : ["));
  }

  /** A form that another site's page posts with the user's cookies, but without the token of the user's pages, is refused. */
  @Test
  void formPostWithoutTokenIsRefused() throws Exception {
    Browser browser = new Browser();
    assertEquals("200\nOK", browser.post("/login", "type=db&username=admin&password=admin").body());
    HttpResponse<String> response = browser.send(HttpRequest.newBuilder(URI.create(base + "/api/security/principal/1/permission/delete"))
        .header("Content-Type", "application/x-www-form-urlencoded")
        .POST(HttpRequest.BodyPublishers.ofString("resourceClass=serverLogView&operation=r&resourceId=")));
    assertEquals(403, response.statusCode());
  }

  /** The PFR login: a passport of the stand-in's data opens /app, another is refused. */
  @Test
  void pfrPassportLogin() throws Exception {
    Browser browser = new Browser();
    HttpResponse<String> response = browser.get("/app?authParam=" + passport("pfr-petrova"));
    assertEquals(302, response.statusCode());
    assertEquals(base + "/app", response.headers().firstValue("Location").get().replace(":80/", "/"));
    assertTrue(browser.get("/api/security/context").body().contains("Петрова"));

    assertEquals(401, new Browser().get("/app?authParam=" + passport("unknown")).statusCode());
  }

  /**
   * SAML login through the IdP stand-in: the signed response is taken and the user is to link his account; he creates
   * one (a Stimate user of the configuration with it), and his next SAML login is of that account.
   */
  @Test
  void samlLogin() throws Exception {
    Browser browser = new Browser();
    samlLogin(browser);
    String context = browser.get("/api/security/context").body();
    assertTrue(context.contains("sidorov") && context.contains("\"useInteractiveAccountLinkage\" : true"), context);

    Matcher details = Pattern.compile("\"details\" : (\\{.*\\})\\s*}\\s*}\\s*$", Pattern.DOTALL).matcher(context);
    assertTrue(details.find(), context);
    String account = "{\"username\":\"Сидоров\",\"password\":\"sidorov\",\"params\":{\"stimate.configName\":\"demo.drx\"}}";
    assertEquals(200, browser.post("/api/security/account", "creator=" + URLEncoder.encode(details.group(1), "UTF-8")
        + "&account=" + URLEncoder.encode(account, "UTF-8")).statusCode());

    Browser again = new Browser();
    samlLogin(again);
    context = again.get("/api/security/context").body();
    assertTrue(context.contains("\"attached\" : true") && context.contains("Сидоров"), context);
  }

  private static void samlLogin(Browser browser) throws Exception {
    HttpResponse<String> toIdp = browser.get("/saml/login?idp=" + URLEncoder.encode(idp.getBaseUrl(), "UTF-8"));
    String idpLogin = toIdp.headers().firstValue("Location").orElseThrow(() -> new AssertionError(toIdp.body()));
    String form = browser.send(HttpRequest.newBuilder(URI.create(idpLogin)).GET()).body();
    StringBuilder fields = new StringBuilder("login=sidorov&password=sidorov");
    Matcher hidden = Pattern.compile("name=\"(\\w+)\" value=\"([^\"]*)\"").matcher(form);
    while (hidden.find()) {
      fields.append('&').append(hidden.group(1)).append('=')
          .append(URLEncoder.encode(hidden.group(2).replace("&amp;", "&"), "UTF-8"));
    }
    String post = browser.send(HttpRequest.newBuilder(URI.create(idp.getBaseUrl() + "/login"))
        .header("Content-Type", "application/x-www-form-urlencoded")
        .POST(HttpRequest.BodyPublishers.ofString(fields.toString()))).body();
    Matcher samlResponse = Pattern.compile("name=\"SAMLResponse\" value=\"([^\"]+)\"").matcher(post);
    assertTrue(samlResponse.find(), post);

    // the IdP's page posts the form from its own site: the browser's cookies go with it, the workspace's token does not
    HttpResponse<String> sso = browser.send(HttpRequest.newBuilder(URI.create(base + "/saml/SSO"))
        .header("Content-Type", "application/x-www-form-urlencoded")
        .POST(HttpRequest.BodyPublishers.ofString("SAMLResponse=" + URLEncoder.encode(samlResponse.group(1), "UTF-8"))));
    assertEquals(302, sso.statusCode());
    assertTrue(sso.headers().firstValue("Location").get().endsWith("/app"), sso.headers().toString());
  }

  private static String stimateLogin(String user, String password) throws IOException {
    return "type=stimate&stimate.configName=demo.drx&stimate.workplace=" + URLEncoder.encode("Бухгалтерия", "UTF-8")
        + "&username=" + URLEncoder.encode(user, "UTF-8") + "&password=" + password;
  }

  private static String passport(String accessToken) {
    String json = "{\"accessToken\":\"" + accessToken + "\",\"refreshToken\":\"r\",\"expires\":3600}";
    return Base64.getUrlEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
  }

  /** One user's browser: its own cookies, redirects not followed. */
  private static class Browser {
    private final CookieManager cookies = new CookieManager();
    private final HttpClient client = HttpClient.newBuilder().cookieHandler(cookies).build();

    HttpResponse<String> get(String path) throws Exception {
      return send(HttpRequest.newBuilder(URI.create(base + path)).GET());
    }

    HttpResponse<String> post(String path, String form) throws Exception {
      return send(withToken(HttpRequest.newBuilder(URI.create(base + path))).header("Content-Type", "application/x-www-form-urlencoded")
          .POST(HttpRequest.BodyPublishers.ofString(form)));
    }

    HttpResponse<String> postJson(String path, String json) throws Exception {
      return send(withToken(HttpRequest.newBuilder(URI.create(base + path))).header("Content-Type", "application/json")
          .POST(HttpRequest.BodyPublishers.ofString(json)));
    }

    /** As the pages' scripts do: the XSRF-TOKEN cookie, which the login page sets, goes back in a header. */
    private HttpRequest.Builder withToken(HttpRequest.Builder request) throws Exception {
      if (cookie("XSRF-TOKEN") == null) {
        get("/login");
      }
      String token = cookie("XSRF-TOKEN");
      return token == null ? request : request.header("X-XSRF-TOKEN", token);
    }

    private String cookie(String name) {
      return cookies.getCookieStore().getCookies().stream().filter(c -> c.getName().equals(name)).map(HttpCookie::getValue)
          .findFirst().orElse(null);
    }

    HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
      return client.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
    }

    void dropSessionCookie() {
      for (HttpCookie cookie : List.copyOf(cookies.getCookieStore().getCookies())) {
        if (cookie.getName().equals("JSESSIONID")) {
          cookies.getCookieStore().remove(null, cookie);
        }
      }
      assertFalse(cookies.getCookieStore().getCookies().stream().anyMatch(c -> c.getName().equals("JSESSIONID")));
    }
  }

  private static int freePort() throws IOException {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }
}
