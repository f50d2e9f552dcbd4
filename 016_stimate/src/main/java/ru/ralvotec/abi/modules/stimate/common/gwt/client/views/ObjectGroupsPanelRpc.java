/*
 * Asynchronous calls behind the object tree, each answering through its callback: children of a
 * parent gid, menu items for a node gid, and deleting, inserting by name under a parent (returning
 * the new item) or updating an item.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.views;

import com.google.gwt.user.client.rpc.AsyncCallback;

import ru.ralvotec.abi.gateway.common.model.ObjectGroups;
import ru.ralvotec.abi.gateway.core.model.TreeItem;
import ru.ralvotec.abi.gateway.salary.model.TreeMenuItem;

/** Интерфейс RPC-данных дерева объектов */
public interface ObjectGroupsPanelRpc
{
  public void loadObjectGroups(String parentGid, AsyncCallback<ObjectGroups> callback);
  public void getTreeViewMenu(String gid, AsyncCallback<TreeMenuItem[]> callback);
  public void delete(TreeItem item, AsyncCallback<Void> callback);
  public void insert(String parentGid, String name, AsyncCallback<TreeItem> callback);
  public void update(String parentGid, TreeItem item, AsyncCallback<Void> callback);
}
