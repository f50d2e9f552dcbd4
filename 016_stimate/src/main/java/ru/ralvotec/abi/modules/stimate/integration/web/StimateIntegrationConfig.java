/*
 * Wires the Stimate integration web layer into Spring MVC. A custom handler mapping places
 * annotated controllers under the configured base path, and the session filter is given that base
 * path as its excluded URL. Node objects move in and out of requests in three ways: an argument
 * resolver reads a request body sent as application/rawxml, a return-value handler writes a
 * returned Node to the response, and a message converter handles Node for Spring's converter
 * machinery. The autowired properties field supplies the base path to the bean methods.
 */
package ru.ralvotec.abi.modules.stimate.integration.web;

import java.io.IOException;
import java.io.PushbackInputStream;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.MethodParameter;
import org.springframework.core.Ordered;
import org.springframework.http.HttpInputMessage;
import org.springframework.http.HttpOutputMessage;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.http.converter.HttpMessageNotWritableException;
import org.springframework.util.InvalidMimeTypeException;
import org.springframework.util.MimeType;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.HandlerMethodReturnValueHandler;
import org.springframework.web.method.support.ModelAndViewContainer;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.abi.gateway.protocol.stiml.NodeConverters;
import ru.ralvotec.abi.gateway.web.StimateSessionFilter;
import ru.ralvotec.abi.gateway.web.StimateSessionFilterConfigurer;

@Configuration
class StimateIntegrationConfig {

	// region Request Mapping

	@Bean
	StimateRequestMappingHandlerMapping stimateIntegrationRequestMappingHandlerMapping() {
		// Spring injects the properties field into this configuration object before it calls its
		// bean methods, so the field is already set here.
		return new StimateRequestMappingHandlerMapping(properties);
	}

	// endregion
	// region Session Config

	@Bean
	StimateSessionFilterConfigurer stimateIntegrationSessionFilterConfoigurer() {
		return new StimateSessionFilterConfigurer() {

			@Override
			public void configure(StimateSessionFilter filter) {
				// Only the base path is passed, so exclusion covers whatever that path matches in
				// the filter.
				filter.setExcludeUrls(properties.getBasePath());
			}
		};
	}

	// endregion
	// region Node Handling

	private static final MediaType RAWXML_MIME_TYPE = MediaType
			.parseMediaType("application/rawxml");
	/**
	 * Single-entry list that the converter reports as its supported types.
	 */
	private static final List<MediaType> SUPPORTED_MIME_TYPEs = Arrays
			.asList(RAWXML_MIME_TYPE);

	private static final class StimateNodeHttpMessageConverter
			implements HttpMessageConverter<Node> {

		@Override
		public boolean canRead(Class<?> clazz, MediaType mediaType) {
			// Matching is on the exact Node class and ignores the media type, so subclasses of
			// Node are not read by this converter.
			return Node.class.equals(clazz);
		}

		@Override
		public boolean canWrite(Class<?> clazz, MediaType mediaType) {
			return Node.class.equals(clazz);
		}

		@Override
		public List<MediaType> getSupportedMediaTypes() {
			return SUPPORTED_MIME_TYPEs;
		}

		@Override
		public Node read(Class<? extends Node> clazz,
				HttpInputMessage inputMessage)
						throws IOException, HttpMessageNotReadableException {
			// A body with no bytes available right now is treated as empty and gives null.
			if (inputMessage.getBody().available() == 0)
				return null;
			return NodeConverters.fromInputStream(inputMessage.getBody());
		}

		@Override
		public void write(Node node, MediaType contentType,
				HttpOutputMessage outputMessage)
						throws IOException, HttpMessageNotWritableException {
			// The content type is set even for a null node, so the response then has an empty body
			// labelled application/rawxml.
			outputMessage.getHeaders().setContentType(RAWXML_MIME_TYPE);
			if (node != null) {
				outputMessage.getBody().write(NodeConverters.toBytes(node));
			}
		}
	}

	// Запись возвращаемого Node в тело ответа
	private static final class StimateNodeHandlerMethodReturnValueHandler
			implements HandlerMethodReturnValueHandler, Ordered {

		@Override
		public boolean supportsReturnType(MethodParameter returnType) {
			return Node.class.equals(returnType.getParameterType());
		}

		@Override
		public void handleReturnValue(Object returnValue,
				MethodParameter returnType, ModelAndViewContainer mavContainer,
				NativeWebRequest webRequest) throws Exception {
			// The request is marked handled before the null check, so Spring does not try to
			// render a view even when the method returned null.
			mavContainer.setRequestHandled(true);
			
			if (returnValue == null) {
				return;
			}

			Node node = (Node) returnValue;

			HttpServletResponse response = webRequest
					.getNativeResponse(HttpServletResponse.class);
			response.addHeader("Content-Type", "application/rawxml");
			response.getOutputStream().write(NodeConverters.toBytes(node));
		}

		@Override
		public int getOrder() {
			// Highest precedence applies wherever these handlers are sorted by Ordered.
			return Ordered.HIGHEST_PRECEDENCE;
		}
	}

	private static final class StimateNodeMethodArgumentResolver
			implements HandlerMethodArgumentResolver {

		@Override
		public boolean supportsParameter(MethodParameter parameter) {
			return Node.class.equals(parameter.getParameterType());
		}

		@Override
		public Object resolveArgument(MethodParameter parameter,
				ModelAndViewContainer mavContainer,
				NativeWebRequest webRequest,
				WebDataBinderFactory binderFactory) throws Exception {
			HttpServletRequest request = webRequest
					.getNativeRequest(HttpServletRequest.class);

			try {
				MimeType mimeType = MimeType
						.valueOf(request.getContentType());
				// includes ignores parameters, so "application/rawxml;charset=UTF-8" is accepted,
				// while "text/xml" makes the argument null.
				if (!RAWXML_MIME_TYPE.includes(mimeType)) {
					return null;
				}
			} catch (InvalidMimeTypeException e) {
				// A missing or malformed Content-Type also gives a null argument instead of an
				// error.
				return null;
			}

			return readNode(request);
		}
	}

	/**
	 * The node sent in the request's body, or null when the body is empty.
	 */
	static Node readNode(HttpServletRequest request) throws IOException {
		PushbackInputStream body = new PushbackInputStream(request.getInputStream());
		// One byte is read to tell an empty body apart from a real one.
		int first = body.read();
		if (first == -1)
			return null;
		// The byte is pushed back so that the parser sees the body from its start.
		body.unread(first);

		return NodeConverters.fromInputStream(body);
	}

	@Bean
	WebMvcConfigurer stimateIntegrationWebMvcConfigurer() {
		return new WebMvcConfigurer() {

			@Override
			public void addArgumentResolvers(
					List<HandlerMethodArgumentResolver> resolvers) {
				// All three Node handlers are added to Spring's existing lists rather than
				// replacing them.
				resolvers.add(new StimateNodeMethodArgumentResolver());
			}

			@Override
			public void addReturnValueHandlers(
					List<HandlerMethodReturnValueHandler> handlers) {
				handlers.add(new StimateNodeHandlerMethodReturnValueHandler());
			}

			@Override
			public void extendMessageConverters(
					List<HttpMessageConverter<?>> converters) {
				converters.add(new StimateNodeHttpMessageConverter());
			}

		};
	}

	// endregion
	// region Properties

	@Autowired
	private StimateIntegrationProperties properties;

	// endregion
}
