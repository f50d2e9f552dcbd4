/*
 * Wraps each method annotated with StimateAsync and puts a StimateAsyncCallContext on the thread
 * before running the method. The context names the declaring interface and the call's base method
 * name. StimateCallbackResponseHandler later reads these values: it loads the interface by name
 * and calls the method named "end" plus the stored method name.
 */
package ru.ralvotec.abi.gateway.impl.com.aop;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;

import ru.ralvotec.abi.gateway.core.model.StimateAsyncCallContext;
import ru.ralvotec.abi.gateway.impl.com.annotations.StimateAsync;
import ru.ralvotec.abi.gateway.impl.com.async.StimateAsyncCallContextHolder;
import ru.ralvotec.abi.gateway.shared.GatewayCallbackException;

@Aspect
public class StimateAsyncAdvice {

	@Around("@annotation(ru.ralvotec.abi.gateway.impl.com.annotations.StimateAsync) && @annotation(annotation)")
	public Object aroun(final ProceedingJoinPoint pjp, StimateAsync annotation) throws Throwable {
		boolean uninstallCallerContext = false;
		try {
			// имя метода без префикса begin/end
			MethodSignature methodSignature = (MethodSignature) pjp.getSignature();
			String methodName = methodSignature.getMethod().getName();
			Class<?> declaringClass = methodSignature.getMethod().getDeclaringClass();
			// Strips the prefix so both halves of a pair share one name: beginCalculate and
			// endCalculate both give Calculate, and other names are kept whole.
			if (methodName.startsWith("begin")) {
				methodName = methodName.substring("begin".length());
			} else if (methodName.startsWith("end")) {
				methodName = methodName.substring("end".length());
			}

			StimateAsyncCallContext callerInfo = new StimateAsyncCallContext();
			callerInfo.setGatewayInterface(declaringClass.getName());
			callerInfo.setGatewayMethod(methodName);
			callerInfo.setIgnoreResponse(annotation.ignoreResponse());

			// A nested call whose context equalsCaller the installed one runs under it. Any other
			// nested call fails instead of replacing the context.
			if (StimateAsyncCallContextHolder.get() != null) {
				if (!StimateAsyncCallContextHolder.get().equalsCaller(callerInfo)) {
					throw new GatewayCallbackException("Ошибка при вызове метода сметы с поддержкой серверных сообщений: "
							+ "В текущий поток уже установлен контекст вызова " + StimateAsyncCallContextHolder.get());
				}
			} else {
				StimateAsyncCallContextHolder.install(callerInfo);
				uninstallCallerContext = true;
			}

			return pjp.proceed();
		} finally {
			// контекст снимает только тот вызов, который его установил
			if (uninstallCallerContext) {
				StimateAsyncCallContextHolder.remove();
            }
		}
	}
}
