/*
 * Loads a hierarchy of items into the store of a GXT tree. applyLoadedData either replaces a
 * parent's children with a loaded array and then restores or picks a selection, or it only clears
 * the children of an existing parent. The replacement walks the array recursively, so nested
 * groups land under their own parents. A null parent id means the root level.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.utils;

import com.sencha.gxt.data.shared.TreeStore;
import com.sencha.gxt.widget.core.client.tree.Tree;

import java.util.Arrays;
import java.util.Collections;

import ru.ralvotec.abi.gateway.core.model.Hierarchical;
import ru.ralvotec.common.shared.util.Lists;

public class GroupTreeHelper {
  
  /**
   * Replaces the children of group (null for the root) with items, then recurses into each
   * non-leaf item that has items of its own; a null array leaves group with no children.
   */
  private static <T extends Hierarchical<T>> void replaceGroups(TreeStore<T> groupsStore, T group, T[] items) {
    if (items != null) {
      groupsStore.replaceChildren(group, Arrays.asList(items));
      for (T g : items) {
        if (g.isLeaf() == false && Lists.isNullOrEmpty(g.getItems()) == false)
          replaceGroups(groupsStore, g, g.getItems());
      }
    } else {
      groupsStore.replaceChildren(group, Collections.emptyList());
    }
  }
  
  public static <T extends Hierarchical<T>> void applyLoadedData(Tree<T, String> groupsTree, String parentGroupId, T[] loadedItems, String lastGroupItemId, boolean expandGroupAfterUpdate) {
    TreeStore<T> groupsStore = groupsTree.getStore();
    if (expandGroupAfterUpdate) {
      T parentItem;
      parentItem = parentGroupId != null ? groupsStore.findModelWithKey(parentGroupId) : null;
      replaceGroups(groupsStore, parentItem, loadedItems);

      // The value "-1" is treated like no id, so no selection is restored from it.
      if (lastGroupItemId != null && !lastGroupItemId.equals("-1")) {
        T lgi = groupsStore.findModelWithKey(lastGroupItemId);
        if (lgi != null)
          groupsTree.getSelectionModel().setSelection(Arrays.asList(lgi));
      }

      // After a root-level load with nothing selected, the first root node is selected. On an
      // empty store, getFirstChild may yield null, and then nothing is selected.
      if (parentGroupId == null && groupsTree.getSelectionModel().getSelectedItem() == null) {
        T firstRoot = groupsStore.getFirstChild(null);
        if (firstRoot != null)
          groupsTree.getSelectionModel().setSelection(Arrays.asList(firstRoot));
      }
    } else {
      // не меняем значения текущей группы, при этом если она есть то дочерние не раскрываем
      T currentParent = parentGroupId != null ? groupsStore.findModelWithKey(parentGroupId) : null;
      if (currentParent != null)
        replaceGroups(groupsStore, currentParent, null);
    }
  };

}
