/*
 * Registers Spring MVC request mappings only for handler classes that carry ApiRequestMapping,
 * either directly or through their type hierarchy, and puts the "api" path pattern in front of
 * each of their methods' own mappings. getMappingForMethod first builds the usual mapping through
 * the superclass. It then builds a type-level info with createInfo and combines the method's
 * mapping onto it, so a method mapped to "users" ends up under "api/users".
 */
package ru.ralvotec.rest.spring;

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

import ru.ralvotec.rest.annotations.ApiRequestMapping;

/**
 * RequestHandler/Method mapping, extended by API and JSON-services features 
 */
public class ApiRequestMappingHandlerMapping extends RequestMappingHandlerMapping implements Ordered {
  public ApiRequestMappingHandlerMapping() {
    // A lower order value means higher precedence, so this mapping is consulted before handler
    // mappings with order 0 or above.
    setOrder(-1);
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  protected RequestMappingInfo getMappingForMethod(Method method, Class<?> handlerType) {
    ApiRequestMapping typeAnnotation = AnnotationUtils.findAnnotation(handlerType, ApiRequestMapping.class);
    if (typeAnnotation == null) {
      // Null leaves the method unregistered here, so classes without the annotation stay with
      // other handler mappings.
      return null;
    }
    RequestMappingInfo info = super.getMappingForMethod(method, handlerType);
    if (info == null) {
      return null;  
    }
    
    // The api info comes first and the method info is combined onto it, so the api pattern becomes
    // the prefix and the method's own conditions are kept.
    return createInfo(typeAnnotation, getCustomTypeCondition(handlerType)).combine(info);
    
  }

  /**
   * Every condition except the pattern and the custom one is empty, and empty conditions match any
   * request. The pattern reuses this mapping's path helper, matcher and suffix and trailing-slash
   * settings, so matching behaves like the other mappings.
   */
  private RequestMappingInfo createInfo(ApiRequestMapping annotation, RequestCondition<?> customCondition) {
    return new RequestMappingInfo(
        new PatternsRequestCondition(new String[] {"api"}, getUrlPathHelper(), getPathMatcher(), useSuffixPatternMatch(),
            useTrailingSlashMatch(), getFileExtensions()),

        new RequestMethodsRequestCondition(), 
        new ParamsRequestCondition(),
        new HeadersRequestCondition(), 
        new ConsumesRequestCondition(), 
        new ProducesRequestCondition(), 
        customCondition);
  }

}
