/*
 * Marker interface with no members, used as the bound for view types.
 */
package ru.ralvotec.abi.common.gwt.client.mvvm;

public interface View {
}
