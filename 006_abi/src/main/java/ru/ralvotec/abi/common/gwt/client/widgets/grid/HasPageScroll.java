/*
 * Declares scrolling a widget's content up or down by one page.
 */
package ru.ralvotec.abi.common.gwt.client.widgets.grid;

public interface HasPageScroll {
	void scrollPageUp();
    void scrollPageDown();
}
