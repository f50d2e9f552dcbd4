package ru.ralvotec.common.spring.web.mvc;

import com.google.common.base.Objects;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.springframework.context.ApplicationContext;
import org.springframework.core.MethodParameter;
import org.springframework.core.annotation.SynthesizingMethodParameter;
import org.springframework.util.ReflectionUtils;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerAdapter;
import org.springframework.web.servlet.mvc.method.annotation.RequestResponseBodyMethodProcessor;

public class RequestBodyAnnotationMethodArgumentResolver implements HandlerMethodArgumentResolver {

	private ApplicationContext applicationContext;

	/**
	 * Wrappers are built on first request through createWrapper; past 5000 entries some are
	 * evicted and rebuilt when next requested.
	 */
	private LoadingCache<MethodParameterKey, MethodParameter> wrappersCache = CacheBuilder.newBuilder().maximumSize(5000L).build(CacheLoader.from(key -> createWrapper(key)));

	public RequestBodyAnnotationMethodArgumentResolver(ApplicationContext applicationContext) {
		this.applicationContext = applicationContext;
	}

	public boolean supportsParameter(MethodParameter parameter) {
		MethodParameter parameterFromIntf = tryGetMethodParameterFromIntf(parameter);
		// The lookup falls back to the parameter itself, so a directly annotated parameter is
		// supported too.
		return parameterFromIntf != null && parameterFromIntf.hasParameterAnnotation(RequestBody.class);
	}

	@Override
	public Object resolveArgument(MethodParameter parameter, ModelAndViewContainer mavContainer, NativeWebRequest webRequest, WebDataBinderFactory binderFactory) throws Exception {
		// The delegate is looked up on every call; get() throws NoSuchElementException when no
		// such processor is registered.
		RequestMappingHandlerAdapter bean = applicationContext.getBean(RequestMappingHandlerAdapter.class);
		HandlerMethodArgumentResolver handlerMethodArgumentResolver = bean.getArgumentResolvers().stream().filter(r -> r instanceof RequestResponseBodyMethodProcessor).findFirst().get();

		// Directly annotated parameters reach the delegate unchanged.
		if (!parameter.hasParameterAnnotation(RequestBody.class)) {
			parameter = wrappersCache.get(new MethodParameterKey(parameter));
		}
		return handlerMethodArgumentResolver.resolveArgument(parameter, mavContainer, webRequest, binderFactory);
	}

	private MethodParameter tryGetMethodParameterFromIntf(MethodParameter parameter) {
		Method method = parameter.getMethod();
		Class<?> declaringClass = parameter.getDeclaringClass();

		for (Class<?> intf : declaringClass.getInterfaces()) {
			Method methodInIntf = ReflectionUtils.findMethod(intf, method.getName(), method.getParameterTypes());
			if (methodInIntf != null) {
				// The synthesizing variant resolves @AliasFor attributes on the annotation it
				// returns.
				SynthesizingMethodParameter methodParameterInIntf = new SynthesizingMethodParameter(methodInIntf, parameter.getParameterIndex());
				if (methodParameterInIntf.hasParameterAnnotation(RequestBody.class)) {
					return methodParameterInIntf;
				}
			}
		}
		return parameter;
	}

	// Wraps the parameter so that it also carries the @RequestBody declared on the interface method
	private MethodParameter createWrapper(MethodParameterKey key) {
		MethodParameter intfParam = tryGetMethodParameterFromIntf(key.parameter);
		// resolveArgument calls this only for parameters accepted by supportsParameter without a
		// local @RequestBody, so the interface parameter found here carries the annotation.
		return new MethodParameterWrapper(key.parameter, Arrays.asList(intfParam.getParameterAnnotation(RequestBody.class)));
	}

	/**
	 * Cache key that compares parameters by declaring method or constructor, index and type, so
	 * separately created MethodParameter objects for the same parameter share one wrapper.
	 */
	private static final class MethodParameterKey {
		private final MethodParameter parameter;

		MethodParameterKey(MethodParameter parameter) {
			this.parameter = parameter;
		}

		@SuppressWarnings("AccessingNonPublicFieldOfAnotherObject")
		@Override
		public int hashCode() {
			// Hashes the same three parts that equals compares, keeping the two consistent.
			return Objects.hashCode(parameter.getMember(), parameter.getParameterIndex(), parameter.getParameterType());
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (!(obj instanceof MethodParameterKey)) {
				return false;
			}
			MethodParameterKey other = (MethodParameterKey) obj;
			return Objects.equal(parameter.getMember(), other.parameter.getMember()) && Objects.equal(parameter.getParameterIndex(), other.parameter.getParameterIndex()) && Objects.equal(parameter.getParameterType(), other.parameter.getParameterType());
		}
	}
}
