/*
 * Checks that the resolver reads a method argument from the request parameter named by @FormParam.
 * The parameter's JSON text is turned into the parameter's type through the given Jackson
 * converter, and the declared element type of a list is kept.
 */
package ru.ralvotec.rest.spring;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.List;

import javax.ws.rs.FormParam;

import org.junit.jupiter.api.Test;
import org.springframework.core.MethodParameter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.ServletWebRequest;

/**
 * Arguments read from JSON form fields (JaxRsFormPartMethodArgumentResolver).
 */
class JaxRsFormPartMethodArgumentResolverTest {

  /**
   * These methods only supply annotated, typed parameters; their bodies are never run.
   */
  static class Service {
    public void save(@FormParam("count") Integer value) {
    }

    public void saveAll(@FormParam("items") List<Item> items) {
    }
  }

  static class Item {
    public String name;
  }

  /**
   * Resolves the single argument of the Service method, with the form field set to the given text.
   */
  private static Object resolve(String methodName, Class<?> parameterType, String field, String value) throws Exception {
    // A single Jackson converter is the only means given for turning the field text into a value.
    JaxRsFormPartMethodArgumentResolver resolver = new JaxRsFormPartMethodArgumentResolver(
        Collections.singletonList(new MappingJackson2HttpMessageConverter()));
    MethodParameter parameter = new MethodParameter(Service.class.getMethod(methodName, parameterType), 0);
    MockHttpServletRequest request = new MockHttpServletRequest("POST", "/" + methodName);
    request.addParameter(field, value);
    // The container and binder factory are null, and a value is still expected, so resolving here
    // needs only the parameter and the request.
    return resolver.resolveArgument(parameter, null, new ServletWebRequest(request), null);
  }

  @Test
  void readsFieldNamedByFormParam() throws Exception {
    // The Java parameter is named value, so the field "count" can be found only through
    // @FormParam; the JSON number 42 becomes Integer 42.
    Object value = resolve("save", Integer.class, "count", "42");

    assertEquals(42, value);
  }

  @Test
  void readsListFieldWithDeclaredElementType() throws Exception {
    List<?> value = (List<?>) resolve("saveAll", List.class, "items", "[{\"name\":\"first\"}]");

    // The cast succeeds only if the elements were read as Item objects from the declared
    // List<Item>, not as maps.
    assertEquals("first", ((Item) value.get(0)).name);
  }
}
