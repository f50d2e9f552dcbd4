/*
 * Fills Spring MVC handler parameters marked with the JAX-RS FormParam annotation by reading one
 * form field's text as a JSON body. A parameter is accepted if it carries the annotation itself or
 * on the same method of an interface the class implements. To resolve the value, the request's
 * parameter map is wrapped in an in-memory message that reports JSON content and a POST method.
 * The inherited message-converter reading then turns that field into the parameter's declared
 * generic type. The same annotation lookup supplies the field name when the body is read.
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
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;
import org.springframework.web.servlet.mvc.method.annotation.AbstractMessageConverterMethodArgumentResolver;

import ru.ralvotec.common.shared.util.Lists;

public class JaxRsFormPartMethodArgumentResolver extends AbstractMessageConverterMethodArgumentResolver implements HandlerMethodArgumentResolver {

	/**
	 * A new instance is built for each argument, and its headers are created fresh on every call.
	 */
	private static final class JsonHttpInputMessageImpl implements HttpInputMessage, HttpRequest {
		private final Map<String, String[]> parameterMap;
		private MethodParameter parameter;

		private JsonHttpInputMessageImpl(MethodParameter parameter, Map<String, String[]> parameterMap) {
			this.parameter = parameter;
			this.parameterMap = parameterMap;
		}

		@Override
		public HttpHeaders getHeaders() {
			HttpHeaders headers = new HttpHeaders();
			// The content type is fixed to JSON in UTF-8, matching the bytes that getBody
			// produces, so a JSON converter is chosen whatever the real request's type was.
			headers.set(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON.toString() + "; charset=UTF-8");
			headers.setAccept(Arrays.asList(MediaType.APPLICATION_JSON));
			headers.setAcceptCharset(Arrays.asList(Charset.forName("UTF-8")));
			headers.set("X-HTTP-Method-Override", "POST");
			return headers;
		}

		// The first value of the form field named by the FormParam is used as the JSON body
		@Override
		public InputStream getBody() throws IOException {
			String[] param = parameterMap.get(getFormParamName());
			if (Lists.isNullOrEmpty(param)) {
				// A missing field or one with no values gives a null body, and the inherited
				// converter reading decides what that means.
				return null;
			}
			return new ByteArrayInputStream(param[0].getBytes(StandardCharsets.UTF_8));
		}

		// The field is named by the FormParam value, declared here or on an implemented interface
		private String getFormParamName() {
			FormParam formParam = findFormParam(parameter);
			// The compiled parameter name is used when no annotation is found on the parameter or
			// its interface method.
			return formParam != null ? formParam.value() : parameter.getParameterName();
		}

		@Override
		public HttpMethod getMethod() {
			return HttpMethod.POST;
		}

		@Override
		public URI getURI() {
			// The message is built in memory and has no URI of its own.
			return null;
		}

		@Override
		public String getMethodValue() {
			return "POST";
		}
	}

	public JaxRsFormPartMethodArgumentResolver(List<HttpMessageConverter<?>> converters) {
		super(converters);
	}

	@Override
	public boolean supportsParameter(MethodParameter parameter) {
		return findFormParam(parameter) != null;
	}

	// The parameter's FormParam, or null if it has none
	private static FormParam findFormParam(MethodParameter parameter) {
		FormParam formParam = parameter.getParameterAnnotation(FormParam.class);
		if (formParam != null) {
			return formParam;
		}
		// The annotation may also be declared on the same method of an implemented interface
		Method parameterMethod = parameter.getMethod();
		Method intfMethod = null;
		// Only interfaces implemented directly by the declaring class are searched, in declaration
		// order, and the first matching method with an annotated parameter wins.
		for (Class<?> intf : parameter.getDeclaringClass().getInterfaces()) {
			intfMethod = ReflectionUtils.findMethod(intf, parameterMethod.getName(), parameterMethod.getParameterTypes());
			if (intfMethod != null) {
				// The parameter index carries over because the interface method was matched by
				// name and exact parameter types.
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
			NativeWebRequest webRequest,
			WebDataBinderFactory binderFactory) throws Exception {
		Map<String, String[]> parameterMap = webRequest.getParameterMap();
		HttpInputMessage inputMessage = new JsonHttpInputMessageImpl(parameter, parameterMap);
		// Passing the generic type lets a converter build parameterized targets such as a list of
		// beans rather than a raw list.
		return readWithMessageConverters(inputMessage, parameter, parameter.getGenericParameterType());
	}
}
