/*
 * Marker interface for a view model tied to its view type V.
 */
package ru.ralvotec.abi.common.gwt.client.mvvm;

public interface ViewModel<V extends View> {
}
