/*
 * Contract for components whose editing can be switched on and off and checked.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.views;

public interface Editable
{
	void setEditable(boolean editable);

	boolean isEditable();
}
