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
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.ralvotec.stubs.stimate.StimateServer;

/**
 * Форма входа после неверного пароля (как в {@link AbiAppTest}: программа со своей конфигурацией безопасности и
 * заглушкой сервера сметы): с сессией браузера она получает рабочие места выбранного затем пользователя.
 */
class LoginAfterFailedLoginTest {

  private static int port;

  @BeforeAll
  static void start() throws Exception {
    int stimatePort = freePort();
    System.setProperty("stimate.port", String.valueOf(stimatePort));
    StimateServer.main(new String[0]);

    port = freePort();
    System.setProperty("server.port", String.valueOf(port));
    System.setProperty("db.url", "jdbc:hsqldb:mem:loginafterfailedlogintest");
    System.setProperty("abi.gw.http.port", String.valueOf(stimatePort));
    System.setProperty("spring.data.elasticsearch.properties.path.home", "target/elasticsearch");
    AbiApp.main(new String[0]);
  }

  @Test
  void workplacesOfAnotherUserAfterWrongPassword() throws Exception {
    HttpURLConnection page = open("/login", null);
    assertEquals(200, page.getResponseCode());
    String cookie = session(page, null);

    HttpURLConnection login = open("/login", cookie);
    login.setRequestMethod("POST");
    login.setDoOutput(true);
    login.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    try (OutputStream out = login.getOutputStream()) {
      out.write(("type=stimate&stimate.configName=demo.drx&stimate.workplace=" + URLEncoder.encode("Бухгалтерия", "UTF-8")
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

  private static String read(InputStream in) throws IOException {
    try (InputStream is = in) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      is.transferTo(bytes);
      return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
  }

  private static int freePort() throws IOException {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }
}
