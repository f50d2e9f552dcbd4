/*
 * Callback that takes no argument, used by successEmpty to run on success.
 */
package ru.ralvotec.common.gwt.shared.future;

@FunctionalInterface
public interface VoidConsumer {

	void call();

}
