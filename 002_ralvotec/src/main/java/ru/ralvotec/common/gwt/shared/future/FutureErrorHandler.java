/*
 * Global callback that FutureImpl calls with a failure's cause when no error handler is
 * registered.
 */
package ru.ralvotec.common.gwt.shared.future;

@FunctionalInterface
public interface FutureErrorHandler {

	void handle(Throwable ex);

}
