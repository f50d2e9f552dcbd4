/*
 * Resolves controller arguments marked with JAX-RS FormParam by treating one request parameter's
 * string value as a JSON body. resolveArgument wraps the request's parameter map in a synthetic
 * input message that claims a UTF-8 JSON POST. It then hands that message to the inherited
 * message-converter reading. For example, a parameter annotated FormParam("filter") on a request
 * carrying filter={"a":1} is deserialized from the bytes of {"a":1} into the parameter's type.
 */
package ru.ralvotec.rest.spring;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.ws.rs.FormParam;

import org.springframework.core.MethodParameter;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpInputMessage;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpRequest;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.util.ReflectionUtils;
import org.springframework.util.StreamUtils;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;
import org.springframework.web.servlet.mvc.method.annotation.AbstractMessageConverterMethodArgumentResolver;

import ru.ralvotec.common.shared.util.Lists;

/**
 * Convert JSON "FormParam"-string to mapped below service method arguments
 */
public class JaxRsFormPartMethodArgumentResolver extends AbstractMessageConverterMethodArgumentResolver
    implements HandlerMethodArgumentResolver {

  public JaxRsFormPartMethodArgumentResolver(List<HttpMessageConverter<?>> converters) {
    super(converters);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean supportsParameter(MethodParameter parameter) {
    // Parameters without FormParam, found by the same lookup the body uses, are left to other
    // argument resolvers.
    return findFormParam(parameter) != null;
  }

  /**
   * The parameter's FormParam, or null if it has none.
   */
  private static FormParam findFormParam(MethodParameter parameter) {
    FormParam formParam = parameter.getParameterAnnotation(FormParam.class);
    if (formParam != null) {
      return formParam;
    }
    
    // the annotation may also be declared on the same method of a directly implemented interface
    Method parameterMethod = parameter.getMethod();
    Method intfMethod = null;
    // Only interfaces the declaring class implements directly are searched, in declaration order.
    // An interface whose matching method lacks the annotation does not stop the search.
    for (Class<?> intf: parameter.getDeclaringClass().getInterfaces()) {
      intfMethod = ReflectionUtils.findMethod(intf, parameterMethod.getName(), parameterMethod.getParameterTypes());
      if (intfMethod != null) {
        // The interface method was matched by its exact parameter types, so the same index points
        // at the corresponding parameter.
        formParam = intfMethod.getParameters()[parameter.getParameterIndex()].getAnnotation(FormParam.class);
        if (formParam != null) {
          return formParam;
        }
      }
    }
    return null;
  }

  @Override
  public Object resolveArgument(MethodParameter parameter, ModelAndViewContainer mavContainer,
      NativeWebRequest webRequest, WebDataBinderFactory binderFactory) throws Exception {
    // Each name maps to all of its values, and only the first value is used later, in getBody.
    Map<String, String[]> parameterMap = webRequest.getParameterMap();
    HttpInputMessage inputMessage = new JsonHttpInputMessageImpl(parameter, parameterMap); 
    // The generic type is passed so that a declared type such as a parameterized list keeps its
    // element type while the converter deserializes it.
    return this.readWithMessageConverters(inputMessage, parameter, parameter.getGenericParameterType());
  }
  
  private final static class JsonHttpInputMessageImpl implements HttpInputMessage, HttpRequest {
        
    private final Map<String, String[]> parameterMap;
    private MethodParameter parameter;

    private JsonHttpInputMessageImpl(MethodParameter parameter, Map<String, String[]> parameterMap) {
      this.parameter = parameter;
      this.parameterMap = parameterMap;
    }

    @Override
    public HttpHeaders getHeaders() {
      HttpHeaders headers = new HttpHeaders();
      MediaType jsonUtf8 = MediaType.APPLICATION_JSON;
      // The converters choose a reader by this content type, and the charset tells them to decode
      // the UTF-8 bytes that getBody produces.
      headers.set(HttpHeaders.CONTENT_TYPE, jsonUtf8.toString() + "; charset=UTF-8"); //$NON-NLS-1$
      headers.setAccept(Arrays.asList(MediaType.APPLICATION_JSON));
      headers.setAcceptCharset(Arrays.asList(Charset.forName("UTF-8"))); //$NON-NLS-1$
      headers.set("X-HTTP-Method-Override", "POST"); //$NON-NLS-1$
      return headers;
    }

    @Override
    public InputStream getBody() throws IOException {
      String[] param = parameterMap.get(getFormParamName());
      // A parameter that is missing or has no values yields an empty body instead of an exception.
      if (Lists.isNullOrEmpty(param)) {
        return StreamUtils.emptyInput();
      }

      // Any values after the first are ignored.
      return new ByteArrayInputStream(param[0].getBytes(StandardCharsets.UTF_8));
    }

    private String getFormParamName() {
      FormParam formParam = findFormParam(this.parameter);
      // The name comes from the annotation's value; the method parameter's own name is used only
      // when no annotation is found.
      return formParam != null ? formParam.value() : this.parameter.getParameterName();
    }

    @Override
    public HttpMethod getMethod() {
      return HttpMethod.POST;
    }

    @Override
    public URI getURI() {
      // The message is not tied to a real request address, so it reports no URI.
      return null;
    }

    @Override
    public String getMethodValue() {
      return "POST"; //$NON-NLS-1$
    }
    
  }

  
}
