package ru.ralvotec.rest.spring;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Method;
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

  static class Service {
    public void save(@FormParam("count") Integer value) {
    }

    public void saveAll(@FormParam("items") List<Item> items) {
    }
  }

  static class Item {
    public String name;
  }

  @Test
  void readsFieldNamedByFormParam() throws Exception {
    JaxRsFormPartMethodArgumentResolver resolver = new JaxRsFormPartMethodArgumentResolver(
        Collections.singletonList(new MappingJackson2HttpMessageConverter()));
    Method method = Service.class.getMethod("save", Integer.class);
    MethodParameter parameter = new MethodParameter(method, 0);
    MockHttpServletRequest request = new MockHttpServletRequest("POST", "/save");
    request.addParameter("count", "42");

    Object value = resolver.resolveArgument(parameter, null, new ServletWebRequest(request), null);

    assertEquals(42, value);
  }

  @Test
  void readsListFieldWithDeclaredElementType() throws Exception {
    JaxRsFormPartMethodArgumentResolver resolver = new JaxRsFormPartMethodArgumentResolver(
        Collections.singletonList(new MappingJackson2HttpMessageConverter()));
    Method method = Service.class.getMethod("saveAll", List.class);
    MethodParameter parameter = new MethodParameter(method, 0);
    MockHttpServletRequest request = new MockHttpServletRequest("POST", "/saveAll");
    request.addParameter("items", "[{\"name\":\"first\"}]");

    List<?> value = (List<?>) resolver.resolveArgument(parameter, null, new ServletWebRequest(request), null);

    assertEquals("first", ((Item) value.get(0)).name);
  }
}
