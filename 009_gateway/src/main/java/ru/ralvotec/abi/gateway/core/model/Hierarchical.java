/*
 * Contract for tree nodes: leaf and expanded flags plus an array of child items of type T.
 */
package ru.ralvotec.abi.gateway.core.model;

public interface Hierarchical<T> {

  boolean isLeaf();

  void setLeaf(boolean leaf);

  boolean isExpanded();

  void setExpanded(boolean expanded);

  T[] getItems();

  void setItems(T[] items);
}
