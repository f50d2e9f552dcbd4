/*
 * Contract for attaching a view to a view model and detaching it again.
 */
package ru.ralvotec.abi.common.gwt.client.mvvm.binding;

import ru.ralvotec.abi.common.gwt.client.mvvm.View;
import ru.ralvotec.abi.common.gwt.client.mvvm.ViewModel;

public interface ViewModelBinding<V extends View, M extends ViewModel<V>> {
    void bind(V view, M viewModel);
    void unbind(V view, M viewModel);
}
