/*
 * Supplies view models; get returns ViewModel<V>, not the narrower M.
 */
package ru.ralvotec.abi.common.gwt.client.mvvm;

public interface ViewModelFactory<V extends View, M extends ViewModel<V>> {
    ViewModel<V> get();
}
