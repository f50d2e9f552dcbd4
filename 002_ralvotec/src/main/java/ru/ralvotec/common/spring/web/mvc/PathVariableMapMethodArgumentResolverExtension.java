package ru.ralvotec.common.spring.web.mvc;

import java.lang.reflect.Method;
import java.util.Map;

import org.springframework.core.MethodParameter;
import org.springframework.core.convert.ConversionService;
import org.springframework.util.ReflectionUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.servlet.mvc.method.annotation.PathVariableMethodArgumentResolver;
import org.springframework.web.util.UriComponentsBuilder;

public class PathVariableMapMethodArgumentResolverExtension extends PathVariableMethodArgumentResolver {

	@Override
	public boolean supportsParameter(MethodParameter parameter) {
		boolean supportsParameter = super.supportsParameter(parameter);
		if (!supportsParameter) {
			MethodParameter parameterFromIntf = tryGetMethodParameterFromIntf(parameter);
			// Never null here, since the lookup falls back to the original parameter itself.
			supportsParameter = parameterFromIntf != null && parameterFromIntf.hasParameterAnnotation(PathVariable.class);
		}
		return supportsParameter;
	}

	@Override
	protected NamedValueInfo createNamedValueInfo(MethodParameter parameter) {
		return super.createNamedValueInfo(tryGetMethodParameterFromIntf(parameter));
	}

	@Override
	@SuppressWarnings("unchecked")
	public void contributeMethodArgument(MethodParameter parameter, Object value, UriComponentsBuilder builder, Map<String, Object> uriVariables, ConversionService conversionService) {
		super.contributeMethodArgument(tryGetMethodParameterFromIntf(parameter), value, builder, uriVariables, conversionService);
	}

	private MethodParameter tryGetMethodParameterFromIntf(MethodParameter parameter) {
		Method method = parameter.getMethod();
		Class<?> declaringClass = parameter.getDeclaringClass();

		// Only interfaces declared directly on the class are searched; the first whose method with
		// the same name and parameter types has @PathVariable at the same index wins.
		for (Class<?> intf : declaringClass.getInterfaces()) {
			Method methodInIntf = ReflectionUtils.findMethod(intf, method.getName(), method.getParameterTypes());
			if (methodInIntf != null) {
				MethodParameter methodParameterInIntf = new MethodParameter(methodInIntf, parameter.getParameterIndex());
				if (methodParameterInIntf.hasParameterAnnotation(PathVariable.class)) {
					return methodParameterInIntf;
				}
			}
		}
		return parameter;
	}
}
