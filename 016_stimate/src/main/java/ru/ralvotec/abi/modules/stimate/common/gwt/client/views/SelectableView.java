/*
 * Defaults for a view used to pick values. Unless overridden, getSelection() answers synchronously
 * with an empty result, isAsync() returns false, and the callback form reports a failure. The view
 * is single-select, sized 500 by 500 and focuses its whole widget; IsSelectableView builds such a
 * view from a response parameter.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.views;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.core.client.util.Size;

import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.widgets.RefBookSelectDialog;

public interface SelectableView extends IsWidget
{
  default void getSelection(AsyncCallback<RefBookSelectDialog.SelectionResult> callback)
  {
    callback.onFailure(new Throwable("Интерфейс не возвращает результат через асинхронный метод."));
  }
  default RefBookSelectDialog.SelectionResult getSelection()
  {
    return new RefBookSelectDialog.SelectionResult(null);
  }
  default boolean isAsync()
  {
    return false;
  }
  default Size getSize()
  {
    return new Size(500, 500);
  }
  default Widget getFocusWidget()
  {
    return asWidget();
  }
  default boolean isMultiSelect()
  {
    return false;
  }

  public interface IsSelectableView
  {
    public SelectableView createSelectableView(StimateIntermediateResponseParameter parameter);
  }
}
