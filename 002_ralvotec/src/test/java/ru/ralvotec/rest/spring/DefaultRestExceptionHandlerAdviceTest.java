/*
 * Sends requests through MockMvc to a controller that always throws, and checks the JSON error
 * answer that DefaultRestExceptionHandlerAdvice writes through the Jackson converter. Every answer
 * must have status 500, a header naming RestException, and a body small enough to hold only stack
 * traces. A request without a body fails in Spring before the controller runs, so its error is
 * described by type, message and stack text. A body of "{}" reaches the controller, whose
 * exception is marked for the client and comes back as the original cause.
 */
package ru.ralvotec.rest.spring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

import ru.ralvotec.rest.RestException;
import ru.ralvotec.rest.gwt.client.RestSerialazibleException;
import ru.ralvotec.rest.shared.RestConstants;

/**
 * The error answer of a REST call, with the program's Jackson converter (WorkspaceWebSpringConfig).
 */
class DefaultRestExceptionHandlerAdviceTest {

  /**
   * Implementing RestSerialazibleException marks the exception as one the answer carries in
   * originalCause, and its message arrives there unchanged.
   */
  public static class SentException extends RuntimeException implements RestSerialazibleException {
    private static final long serialVersionUID = 1L;

    public SentException(String message) {
      super(message);
    }
  }

  @RestController
  static class TestController {
    @PostMapping("/changed")
    void changed(@RequestBody Map<String, String> body) {
      // This is thrown for every request whose body could be read.
      throw new SentException("Изменение не принято");
    }
  }

  /**
   * The standalone setup holds only this controller and advice. failOnEmptyBeans(false) lets
   * Jackson write objects without properties as empty objects instead of failing.
   */
  private final MockMvc mvc = MockMvcBuilders.standaloneSetup(new TestController())
      .setControllerAdvice(new DefaultRestExceptionHandlerAdvice())
      .setMessageConverters(new MappingJackson2HttpMessageConverterExtension(
          new Jackson2ObjectMapperBuilder().indentOutput(true).failOnEmptyBeans(false).build()))
      .build();

  @Test
  void unreadableBodyAnswersShortError() throws Exception {
    // No content is sent, so reading the required Map body fails before the controller is called.
    JsonNode error = errorOf(mvc.perform(post("/changed").contentType(MediaType.APPLICATION_JSON)).andReturn().getResponse());
    assertEquals("HttpMessageNotReadableException", error.get("typeSimple").asText());
    assertTrue(error.get("message").asText().startsWith("Required request body is missing"), error.toString());
    // The failed read carries no client exception to pass on, so originalCause is JSON null.
    assertTrue(error.get("originalCause").isNull(), error.toString());
    // the stack of the error itself, as text, and not that of the answer object
    assertTrue(error.get("technicalDetails").asText().contains("HttpMessageNotReadableException"));
    assertEquals(0, error.get("stackTrace").size(), "answer's own stack sent");
  }

  @Test
  void exceptionMeantForClientIsSentItself() throws Exception {
    // A body of "{}" binds to an empty map, so the controller runs and throws SentException.
    JsonNode error = errorOf(mvc.perform(post("/changed").contentType(MediaType.APPLICATION_JSON).content("{}"))
        .andReturn().getResponse());
    // type holds the fully qualified name of the answer's class, while typeSimple in the other
    // test holds the short name.
    assertEquals(SentException.class.getName(), error.get("type").asText());
    assertEquals("Изменение не принято", error.get("originalCause").get("message").asText());
  }

  /**
   * Holds the checks shared by every error answer, then parses the body into a tree so its fields
   * can be read.
   */
  private static JsonNode errorOf(MockHttpServletResponse response) throws Exception {
    assertEquals(500, response.getStatus());
    assertEquals(RestException.class.getName(), response.getHeader(RestConstants.HEADER_EXCEPTION_CLASS));
    String body = response.getContentAsString();
    // a stack trace or two, not the graph of the request
    assertTrue(body.length() < 100_000, "answer of " + body.length() + " characters");
    // A plain ObjectMapper reads the body, independent of the converter that wrote it.
    return new ObjectMapper().readTree(body);
  }
}
