/*
 * Wraps each method annotated with DispatchGatewayRequiring. It makes sure the thread has a
 * dispatch gateway client, notifies listeners before and after the call, and cleans up afterwards.
 * The outermost annotated call on a thread installs the client, and nested annotated calls find it
 * installed and reuse it. Cleanup runs in the finally block, so the installing call still closes
 * and removes the client when the method or a listener throws.
 */
package ru.ralvotec.abi.gateway.impl.com.aop;

import java.util.Collections;
import java.util.List;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

import ru.ralvotec.abi.gateway.impl.com.DispatchGateway;
import ru.ralvotec.abi.gateway.impl.com.DispatchGatewayClient;
import ru.ralvotec.abi.gateway.impl.com.DispatchGatewayClientManager;
import ru.ralvotec.abi.gateway.impl.com.GatewayListener;
import ru.ralvotec.abi.gateway.impl.com.annotations.DispatchGatewayRequiring;

/**
 * Aspect that installs dispatch gateway client in thread
 */
@Aspect
public class DispatchGatewayClientAdvice {
	private static final Logger log = LoggerFactory.getLogger(DispatchGatewayClientAdvice.class);

	@Autowired
	private DispatchGateway dispatchGateway;

	/**
	 * Empty by default, so the listener loops do nothing when no GatewayListener beans exist; the
	 * setter below is an optional injection.
	 */
	private List<GatewayListener> gatewayListeners = Collections.emptyList();

	private DispatchGatewayClient createDispatchClient() {
		log.trace("Request for new client: gateway={}", dispatchGateway);
		return DispatchGatewayClientManager.create(dispatchGateway);
	}

	@Around("@annotation(ru.ralvotec.abi.gateway.impl.com.annotations.DispatchGatewayRequiring) && @annotation(annotation)")
	public Object around(final ProceedingJoinPoint pjp, DispatchGatewayRequiring annotation) throws Throwable {
		boolean wasInstalled = false;
		// This value comes from this call's annotation alone. In nested calls the inner
		// annotation's value has no effect, because only the installing call reaches the closing
		// code.
		boolean shouldCloseSession = (annotation != null) && annotation.shouldCloseSession();
		if (!DispatchGatewayClientManager.isInstalled()) {
			// устанавливаем dispatchGatewayClient в thread
			log.trace("Install new DispatchGatewayClient in thread");
			DispatchGatewayClientManager.install(createDispatchClient());
			wasInstalled = true;
		}
		try {
			MethodSignature methodSignature = (MethodSignature) pjp.getSignature();
			for (GatewayListener l : gatewayListeners) {
				l.beforeServiceMethod(methodSignature.getMethod(), pjp.getArgs());
			}
			// If proceed throws, afterServiceMethod is skipped for every listener, but the finally
			// block still runs.
			Object result = pjp.proceed();
			for (GatewayListener l : gatewayListeners) {
				l.afterServiceMethod(methodSignature.getMethod(), pjp.getArgs(), result);
			}
			return result;
		} finally {
			// only the call that installed dispatchGatewayClient closes and removes it
			if (wasInstalled) {
				DispatchGatewayClient client = DispatchGatewayClientManager.get();
				// закрываем сессию с диспетчером
				if (shouldCloseSession) {
					log.trace("Aspect requires dispatch session closing");
					client.close();
				} else {
					log.trace("Aspect does not require dispatch session closing");
				}
				log.trace("Uninstall DispatchGatewayClient from thread");

				DispatchGatewayClientManager.remove();
			}
		}
	}

	@Autowired(required = false)
	void setGatewayListeners(List<GatewayListener> gatewayListeners) {
		this.gatewayListeners = gatewayListeners;
	}

}
