/*
 * Sends the group-tree panel's server calls, each built as a request tied to the fixed module name
 * and GroupsContext given at construction. Loading a level builds a "GetGroupTree" request from
 * the context in createGetGroupTreeRequest, which subclasses override to add parameters, as
 * DataSetDialog does with "Path". Delete, insert and update all send a "ChangeTreeNodes" request
 * and differ only in the "Command" value and the ID they pass. The menu and filtered loads pass
 * module and context values straight to dedicated async services.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.views;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Preconditions;
import com.google.gwt.user.client.rpc.AsyncCallback;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.gateway.common.model.GroupsContext;
import ru.ralvotec.abi.gateway.common.model.ObjectGroups;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.TreeItem;
import ru.ralvotec.abi.gateway.salary.model.TreeMenuItem;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.ObjectGroupsRpc;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.StimateCommonRpc;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.TableRpc;
import ru.ralvotec.abi.modules.stimate.salary.kindpayment.gwt.client.rpc.KindPaymentRpc;

public class BaseObjectGroupsPanelRpc implements FilteredObjectGroupsPanelRpc {
	/**
	 * Module name sent with every request; checked non-null in the constructor, so it is never
	 * null here.
	 */
	private final String module;
	/**
	 * Supplies section, object type, reference, active id and the "Info" value that every tree
	 * change request carries.
	 */
	private final GroupsContext groupsContext;

	/**
	 * checkNotNull throws NullPointerException on a null argument, so a half-built instance is
	 * never created.
	 */
	public BaseObjectGroupsPanelRpc(String module, GroupsContext groupsContext) {
		checkNotNull(module);
		checkNotNull(groupsContext);

		this.module = module;
		this.groupsContext = groupsContext;
	}
	
	@Override
	public void loadObjectGroups(String groupId, final AsyncCallback<ObjectGroups> callback) {
		ObjectGroupsRpc.Async.getGroupTree(createGetGroupTreeRequest(groupId), callback);
	}
	
	/**
	 * Hook for subclasses, which call super and append parameters; loadObjectGroups always goes
	 * through it, so an added parameter reaches every tree load.
	 */
	protected RpcRequest createGetGroupTreeRequest(String groupId) {
		RpcRequest request = new RpcRequest(module, "GetGroupTree");
		request.addParameter("SectionID", groupsContext.getSectionId());
		request.addParameter("ObjType", groupsContext.getObjType());
		request.addParameter("GroupId", groupId);
		request.addParameter("ObjRef", groupsContext.getObjRef());
		request.addParameter("Current", groupsContext.getActiveId());
		request.addParameter("Info", groupsContext.getInfo());
		return request;
	}

	/**
	 * Only the selected item id comes from the caller; module and object type come from the
	 * fields, and the fourth argument is always "0". A null id fails before any call is made.
	 */
	@Override
	public void getTreeViewMenu(String selectedItemId, AsyncCallback<TreeMenuItem[]> asyncCallback) {
		Preconditions.checkNotNull(selectedItemId);
		KindPaymentRpc.Async.getTreeViewMenu(
				module, 
				groupsContext.getObjType(), 
				selectedItemId, 
				"0", 
				asyncCallback);
	}
	
	@Override
	public void delete(TreeItem item, AsyncCallback<Void> asyncCallback) {
		// Only the item's id and text identify the node to delete; the parent is not sent.
		checkNotNull(item);

		RpcRequest request = new RpcRequest(module, "ChangeTreeNodes");
		request.addParameter("ID", item.getId());
		request.addParameter("Text", item.getText());
		request.addParameter("Info", groupsContext.getInfo());
		request.addParameter("Command", "Delete");
		TableRpc.Async.sendCommand(request, asyncCallback);
	}

	@Override
	public void insert(final String parentId, final String text, final AsyncCallback<TreeItem> callback) {
		RpcRequest request = new RpcRequest(module, "ChangeTreeNodes");
		// A new node has no id yet, so "0" is sent and the real id is read back from the "ID"
		// attribute of the response.
		request.addParameter("ID", "0");
		request.addParameter("Text", text);
		request.addParameter("Info", groupsContext.getInfo());
		request.addParameter("ParentID", parentId);
		request.addParameter("Command", "Insert");
		// Turns the returned id string into a TreeItem carrying the caller's text, so the caller
		// gets a complete item without a reload.
		StimateCommonRpc.Async.sendCommandReturnStringFromAttribute("ID", request, new BaseAsyncCallback<String>() {
			@Override
			public void onSuccess(String result) {
				super.onSuccess(result);
				TreeItem item = new TreeItem();
				item.setId(result);
				item.setText(text);
				callback.onSuccess(item);
			}

			@Override
			public void onFailure(Throwable caught) {
				// The caller's callback reports the failure, so it is not reported here as well.
				callback.onFailure(caught);
			}
		});
	}
	
	@Override
	public void update(String parentId, TreeItem item, AsyncCallback<Void> callback) {
		// Unlike insert, update needs an existing id; parentId is not checked and is sent as
		// given.
		checkNotNull(item);
		checkNotNull(item.getId());

		RpcRequest request = new RpcRequest(module, "ChangeTreeNodes");
		request.addParameter("ID", item.getId());
		request.addParameter("Text", item.getText());
		request.addParameter("Info", groupsContext.getInfo());
		request.addParameter("ParentID", parentId);
		request.addParameter("Command", "Modify");
		TableRpc.Async.sendCommand(request, callback);
	}

	public String getModule() {
		return module;
	}
	
	public GroupsContext getGroupsContext() {
		return groupsContext;
	}

	/**
	 * Filters by section and object type only; groupId, ObjRef and the active id from the context
	 * are not sent.
	 */
	@Override
	public void loadFilteredObjectGroups(String filter, AsyncCallback<ObjectGroups> callback) {
		ObjectGroupsRpc.Async.loadFilteredObjectGroups(
				module, 
				groupsContext.getSectionId(),
				groupsContext.getObjType(), 
				filter, 
				callback);
	}
}
