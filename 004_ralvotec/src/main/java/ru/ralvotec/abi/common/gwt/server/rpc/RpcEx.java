package ru.ralvotec.abi.common.gwt.server.rpc;

import com.google.gwt.user.client.rpc.SerializationException;
import com.google.gwt.user.server.rpc.RPC;
import com.google.gwt.user.server.rpc.SerializationPolicy;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Вызов метода сервиса GWT-RPC и кодирование ответа. В отличие от {@link RPC}, исключение самого сервиса
 * не заворачивается в UnexpectedException, а пробрасывается как {@link InvocationTargetException}, чтобы
 * вызывающий мог его обработать; ответ с ошибкой кодируется для любого сериализуемого исключения, а не
 * только объявленного в сигнатуре метода.
 */
public final class RpcEx {

	private RpcEx() {
	}

	public static String invokeAndEncodeResponse(Object target, Method serviceMethod, Object[] args,
			SerializationPolicy serializationPolicy, int flags) throws SerializationException, InvocationTargetException {
		Object result;
		try {
			result = serviceMethod.invoke(target, args);
		} catch (IllegalAccessException | IllegalArgumentException e) {
			throw new SecurityException("Blocked attempt to invoke method '" + serviceMethod + "'", e);
		}
		return RPC.encodeResponseForSuccess(serviceMethod, result, serializationPolicy, flags);
	}

	public static String encodeResponseForFailure(Method serviceMethod, Throwable cause,
			SerializationPolicy serializationPolicy, int flags) throws SerializationException {
		// без метода RPC не сверяет исключение с объявленными в сигнатуре
		return RPC.encodeResponseForFailure(null, cause, serializationPolicy, flags);
	}
}
