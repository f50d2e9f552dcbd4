/*
 * Finishes an asynchronous estimate call when the com server's final reply arrives. It loads the
 * interface named in the call context, fetches its Spring bean, finds the single matching end
 * method and invokes it reflectively with arguments built from the reply. The end method's
 * StimateAsyncResponse goes to the listeners and is then returned. Contexts marked ignoreResponse
 * get an empty response at once, before any lookup.
 */
package ru.ralvotec.abi.gateway.impl.com.async;

import com.google.common.collect.Sets;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;
import org.springframework.util.ReflectionUtils;

import ru.ralvotec.abi.gateway.core.model.StimateAsyncCallContext;
import ru.ralvotec.abi.gateway.core.model.StimateAsyncResponse;
import ru.ralvotec.abi.gateway.impl.com.GatewayListener;
import ru.ralvotec.abi.gateway.impl.com.StimateResponse;
import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.abi.gateway.shared.GatewayCallbackException;

@Service
public class StimateCallbackResponseHandler {
	/**
	 * Types an end method may take as its reply argument; StimateAsyncCallContext is the only
	 * other allowed parameter type.
	 */
	private static final Set<Class<?>> END_METHOD_PARAMETERS_RESPONSE_TYPES = Sets.newHashSet(String.class, Node.class,
			StimateResponse.class);

	private ApplicationContext applicationContext;

	private List<GatewayListener> gatewayListeners = Collections.emptyList();

	@Autowired
	public StimateCallbackResponseHandler(ApplicationContext applicationContext) {
		this.applicationContext = applicationContext;
	}

	public <T> StimateAsyncResponse<T> handleResponse(StimateAsyncCallContext ctx, StimateResponse response) {
		// Set from StimateAsync.ignoreResponse by the advice, so such calls need no end method.
		if (ctx.isIgnoreResponse()) {
			return StimateAsyncResponse.emptyResponse();
		}

		final Class<?> targetClass = findEndCallTraget(ctx.getGatewayInterface());
		final Object bean = applicationContext.getBean(targetClass);
		if (bean == null) {
			throw new GatewayCallbackException("В контексте не найден экземпляр сервиса с типом [" + ctx.getGatewayInterface() + "] для обработки сообщения com-сервера сметы");
		}
		// Example: the context method Calculate, stored without its begin prefix, gives
		// endCalculate.
		String methodName = "end" + ctx.getGatewayMethod();
		Method method = findEndMethod(targetClass, methodName);

		// Arguments follow the end method's own parameter order, so both (ctx, reply) and (reply,
		// ctx) work.
		Object[] args = createArgs(method, ctx, response);
		StimateAsyncResponse<T> result = callEndMethod(bean, method, args);
		for (GatewayListener l : gatewayListeners) {
			l.afterTerminalAsyncResponse(ctx, method, response, result);
		}
		return result;
	}

	@Autowired(required = false)
	public void setGatewayListeners(List<GatewayListener> gatewayListeners) {
		this.gatewayListeners = gatewayListeners;
	}

	/**
	 * Метод для аргументов
	 */
	private Object[] createArgs(Method method, StimateAsyncCallContext ctx, StimateResponse response) {
		Class<?>[] parameterTypes = method.getParameterTypes();
		Object[] result = new Object[parameterTypes.length];
		// A String parameter gets response.as(), a Node parameter gets response.asNode(), and a
		// StimateResponse parameter gets the response itself. isCandidate admits no other types,
		// so no slot stays null.
		for (int i = 0; i < parameterTypes.length; i++) {
			if (parameterTypes[i].equals(StimateAsyncCallContext.class)) {
				result[i] = ctx;
			} else if (parameterTypes[i].equals(String.class)) {
				result[i] = response.as();
			} else if (parameterTypes[i].equals(Node.class)) {
				result[i] = response.asNode();
			} else if (parameterTypes[i].equals(StimateResponse.class)) {
				result[i] = response;
			}
		}
		return result;
	}

	/**
	 * Нахождение терминального метода (end-метода)
	 */
	private Method findEndMethod(Class<?> targetClass, String methodName) {
		List<Method> candidates = new LinkedList<>();
	
		// Collects every method of the class and its supertypes that passes isCandidate. Exactly
		// one must remain: none, or more than one, throws below.
		ReflectionUtils.doWithMethods(targetClass, candidates::add, m -> isCandidate(methodName, m));
	
		if (candidates.isEmpty()) {
			throw new GatewayCallbackException("Не найден метод [" + targetClass.getName() + "." + methodName
					+ "] для обработки ответа com-сервера сметы на асинхронный запрос");
		}
		if (candidates.size() > 1) {
			throw new GatewayCallbackException(
					"Найдено более одного метода кандидата для обработки ответа com-сервера сметы на асинхронный запрос ["
							+ targetClass.getName() + "." + methodName + "]. Проверьте сигнатуры методов-обработчиков.\n Найденные методы: [" + candidates.toString() + "]");
		}
		return candidates.get(0);
	}

		/**
		 * Метод проверки кандидатов
		 */
		private boolean isCandidate(String methodName, Method method) {
			// Accepts one parameter from END_METHOD_PARAMETERS_RESPONSE_TYPES, or two where one is
			// StimateAsyncCallContext and the other is such a reply type. Example:
			// endCalculate(Node) and endCalculate(String, StimateAsyncCallContext) pass.
			// endCalculate(String, String) fails because neither parameter is the context.
			// endCalculate() and any three-parameter form fail on the count.
			if (!methodName.equals(method.getName())) {
				return false;
			}
			Class<?>[] parameterTypes = method.getParameterTypes();
			if ((parameterTypes.length >= 1) && (parameterTypes.length <= 2)) {
				if (parameterTypes.length == 2) {
					// возможные комбинации параметров метода
					if (!parameterTypes[0].equals(StimateAsyncCallContext.class) && !parameterTypes[1].equals(StimateAsyncCallContext.class)) {
						return false;
					}
					if (parameterTypes[0].equals(StimateAsyncCallContext.class) && !END_METHOD_PARAMETERS_RESPONSE_TYPES.contains(parameterTypes[1])) {
						return false;
					}
					if (parameterTypes[1].equals(StimateAsyncCallContext.class) && !END_METHOD_PARAMETERS_RESPONSE_TYPES.contains(parameterTypes[0])) {
						return false;
					}
				} else {
					if (!END_METHOD_PARAMETERS_RESPONSE_TYPES.contains(parameterTypes[0])) {
						return false;
					}
				}
				return true;
			}
			return false;
		}
	
	/**
	 * Вызов end-метода
	 */
	private <T> StimateAsyncResponse<T> callEndMethod(Object target, Method method, Object... args) {
		try {
			// Lets end methods that are not public be invoked.
			ReflectionUtils.makeAccessible(method);
			// A return value that is not a StimateAsyncResponse fails here with a
			// ClassCastException, which the catch below does not wrap.
			return (StimateAsyncResponse<T>) method.invoke(target, args);
		} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			throw new GatewayCallbackException(
					"Ошибка при обработке серверного сообщения com-сервера сметы в методе [" + method + "]", e);
		}
	}

	/**
	 * Нахождение целевого класса
	 */
	private Class<?> findEndCallTraget(String gatewayInterface) {
		try {
			return Class.forName(gatewayInterface);
		} catch (ClassNotFoundException e) {
			throw new GatewayCallbackException(
					"Не найден класс для интерфейса обработчика сообщения com-сервера сметы", e);
		}
	}
	
}
