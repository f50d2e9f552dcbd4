/*
 * Minimal window operations, centering and sizing, that a preferences-aware wrapper can intercept.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.preferences;

public interface PreferncesAwareWindow {
	void center();
	void setSize(String width, String height);
}
