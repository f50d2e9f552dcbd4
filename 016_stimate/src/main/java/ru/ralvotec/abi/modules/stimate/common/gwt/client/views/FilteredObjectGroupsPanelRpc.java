/*
 * Adds a server-side search to the object tree calls, returning the groups that match the given
 * text.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.views;

import com.google.gwt.user.client.rpc.AsyncCallback;

import ru.ralvotec.abi.gateway.common.model.ObjectGroups;

public interface FilteredObjectGroupsPanelRpc extends ObjectGroupsPanelRpc
{
  void loadFilteredObjectGroups(String text, AsyncCallback<ObjectGroups> callback);
}
