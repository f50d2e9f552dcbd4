/*
 * Handler mapping that registers only methods of types carrying StimateRequestMapping, placing
 * each of their paths under the configured base path. It takes the normal request-mapping result
 * for a method and prepends a pattern that contains only the base path.
 */
package ru.ralvotec.abi.modules.stimate.integration.web;

import java.lang.reflect.Method;

import org.springframework.core.Ordered;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.web.servlet.mvc.condition.ConsumesRequestCondition;
import org.springframework.web.servlet.mvc.condition.HeadersRequestCondition;
import org.springframework.web.servlet.mvc.condition.ParamsRequestCondition;
import org.springframework.web.servlet.mvc.condition.PatternsRequestCondition;
import org.springframework.web.servlet.mvc.condition.ProducesRequestCondition;
import org.springframework.web.servlet.mvc.condition.RequestCondition;
import org.springframework.web.servlet.mvc.condition.RequestMethodsRequestCondition;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

class StimateRequestMappingHandlerMapping extends RequestMappingHandlerMapping implements Ordered {
	/**
	 * The base path is read once, in the constructor, so changing the properties later does not
	 * affect mappings built afterwards.
	 */
	private String basePath;

	StimateRequestMappingHandlerMapping(StimateIntegrationProperties properties) {
		basePath = properties.getBasePath();
		// Order -1 sorts ahead of Spring's default request mapping, which uses order 0, so this
		// mapping is consulted first.
		setOrder(-1);
	}

	@Override
	protected RequestMappingInfo getMappingForMethod(Method method,
			Class<?> handlerType) {
		// findAnnotation also searches superclasses and interfaces of the handler type.
		StimateRequestMapping mappingAnnotation = AnnotationUtils.findAnnotation(
				handlerType,
				StimateRequestMapping.class);
		if (mappingAnnotation == null) {
			return null;
		}

		// The parent combines the type-level and method-level mappings, for example "/sandbox"
		// with "/echo".
		RequestMappingInfo info = super.getMappingForMethod(method, handlerType);
		if (info == null) {
			return null;
		}

		// The base prefix goes in front: "/integration/stimate" combined with "/sandbox/echo"
		// gives "/integration/stimate/sandbox/echo".
		return createInfo(mappingAnnotation, getCustomTypeCondition(handlerType)).combine(info);
	}

	private RequestMappingInfo createInfo(
			StimateRequestMapping annotation,
			RequestCondition<?> customCondition) {
		// Every condition except the pattern is empty, so the prefix adds no restriction beyond
		// the path. The type's custom condition is passed through so that combine keeps it.
		return new RequestMappingInfo(
				new PatternsRequestCondition(
						new String[] { basePath },
						getUrlPathHelper(),
						getPathMatcher(),
						useSuffixPatternMatch(),
						useTrailingSlashMatch(),
						getFileExtensions()),
				new RequestMethodsRequestCondition(),
				new ParamsRequestCondition(),
				new HeadersRequestCondition(),
				new ConsumesRequestCondition(),
				new ProducesRequestCondition(),
				customCondition);
	}

}
