/*
 * Shows and hides a busy indicator, optionally for a target object and a message.
 */
package ru.ralvotec.common.gwt.shared.future;

public interface MaskStrategy {

	void mask();

	void mask(String message);

	void mask(Object target);

	void mask(Object target, String message);

	void unmask();

	void unmask(Object target);

}
