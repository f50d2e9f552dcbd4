/*
 * Lets a column report whether it is to be kept invisible.
 */
package ru.ralvotec.abi.common.gwt.client.widgets.grid;

public interface InvisibleColumn {
	boolean isInvisible();
}
