/*
 * A widget view that loads or clears data of type T and, by default, masks itself with a message
 * while hiding the mask's progress bar, restoring that setting when the mask is removed normally
 * or by force.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.views;

import com.google.gwt.user.client.ui.IsWidget;

import ru.ralvotec.abi.common.gwt.client.util.Mask;

public interface LoadableView<T> extends IsWidget, Maskable, Editable
{
  public void loadData(T data);

  public void clearData();
  
  default void applyMask(String message)
  {
    Mask.setHideProgressBarInMask(asWidget(), true);
    Mask.mask(asWidget(), message);
  }

  default void removeMask()
  {
    Mask.setHideProgressBarInMask(asWidget(), false);
    Mask.unmask(asWidget());
  }

  default void forceRemoveMask()
  {
    Mask.setHideProgressBarInMask(asWidget(), false);
    Mask.forceUnmask(asWidget());
  }
}
