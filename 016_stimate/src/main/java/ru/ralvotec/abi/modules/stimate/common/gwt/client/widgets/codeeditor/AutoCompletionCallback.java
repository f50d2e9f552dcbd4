/*
 * Receives the finished completion result through completionsReady.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.codeeditor;

public interface AutoCompletionCallback {
	void completionsReady(AutoCompletionResult result);
}
