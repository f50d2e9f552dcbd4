/*
 * Keeps one StimateAsyncCallContext per thread in a ThreadLocal. install refuses to overwrite an
 * existing context, so callers must remove it after use, as StimateAsyncAdvice does in its finally
 * block.
 */
package ru.ralvotec.abi.gateway.impl.com.async;

import ru.ralvotec.abi.gateway.core.model.StimateAsyncCallContext;
import ru.ralvotec.abi.gateway.shared.GatewayCallbackException;

public class StimateAsyncCallContextHolder {
	private static final ThreadLocal<StimateAsyncCallContext> TL = new ThreadLocal<>();

	public static void install(StimateAsyncCallContext value) {
		if (get() != null) {
			throw new GatewayCallbackException("Ошибка в инфраструктуре серверных сообщений сметы: "
					+ "В текущий поток уже установлен контекст вызова " + get());
		}
		TL.set(value);
	}

	public static StimateAsyncCallContext get() {
		return TL.get();
	}

	public static void remove() {
		TL.remove();
	}
}
