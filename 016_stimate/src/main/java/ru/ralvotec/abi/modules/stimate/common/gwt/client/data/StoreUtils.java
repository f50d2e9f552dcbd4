/*
 * Static helpers for GXT tree stores; the private constructor prevents instances.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.data;

import com.sencha.gxt.data.shared.TreeStore;

public final class StoreUtils {

  /**
   * Ищет корень дерева для заданного элемента в store.
   */
  public static <M> M findRootParent(TreeStore<M> store, M model) {
    // Follows parent links until getParent returns null, so a model that is already a root comes
    // back unchanged.
    M result = model;
    M parent = store.getParent(result);
    while (parent != null) {
      result = parent;
      parent = store.getParent(result);
    }
    return result;
  }

  private StoreUtils() {}
}
