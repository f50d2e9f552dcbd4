/*
 * Serves a state-box tree for the record set through setMasterRecordCode. Each tree request is
 * forwarded to KindPaymentRpc with the object type, node id and master code. Every operation first
 * checks the master code; if it is unset, the callback fails at once and no RPC is made.
 */
package ru.ralvotec.abi.modules.stimate.salary.kindpayment.gwt.client.widgets;

import com.google.gwt.user.client.rpc.AsyncCallback;

import ru.ralvotec.abi.gateway.salary.model.LinkTreeGroups;
import ru.ralvotec.abi.gateway.salary.model.StateBoxTreeItem;
import ru.ralvotec.abi.gateway.salary.model.TreeMenuItem;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.ClientAsyncCallback;
import ru.ralvotec.abi.modules.stimate.salary.kindpayment.gwt.client.rpc.KindPaymentRpc;

public class RelationTreeRpcImpl implements StateBoxTreeRpc<StateBoxTreeItem> {
	private final String sectionId;
	private final String objType;

	/**
	 * Null until setMasterRecordCode is called; every request reads the value current at the time
	 * of the call.
	 */
	private String masterRecordCode;

	public RelationTreeRpcImpl(String sectionId, String objType) {
		this.sectionId = sectionId;
		this.objType = objType;
	}

	@Override
	public void getMenuItems(String nodeId, final AsyncCallback<TreeMenuItem[]> callback) {
		if (!checkMasterRecordId(callback)) {
			return;
		}
		// Menu requests use the fixed section "paytypes" instead of sectionId.
		KindPaymentRpc.Async.getTreeViewMenu("paytypes", objType, nodeId, masterRecordCode, callback);
	}

	@Override
	public void loadTreeNodes(String nodeId, final AsyncCallback<StateBoxTreeItem[]> callback) {
		if (!checkMasterRecordId(callback)) {
			return;
		}
		KindPaymentRpc.Async.getKindPaymentGroupTree(sectionId, objType, nodeId, masterRecordCode, null,
				new ClientAsyncCallback<LinkTreeGroups>() {
					@Override
					protected void success(LinkTreeGroups result) {
						// Unwraps the group container, so callers receive only its item array.
						callback.onSuccess(result.getItems());
					}

					@Override
					protected void failure(Throwable caught) {
						callback.onFailure(caught);
					}
				});
	}

	@Override
	public void handleMenuItem(TreeMenuItem item, String nodeId, AsyncCallback<Void> callback) {
		if (!checkMasterRecordId(callback)) {
			return;
		}
		KindPaymentRpc.Async.handleTreeMenu(objType, nodeId, masterRecordCode, item.getId(), callback);
	}

	@Override
	public void reviewTreeNodes(String nodeId, AsyncCallback<StateBoxTreeItem[]> callback) {
		if (!checkMasterRecordId(callback)) {
			return;
		}
		KindPaymentRpc.Async.reviewTreeNodes(objType, masterRecordCode, nodeId, callback);
	}

	@Override
	public void changeNodeState(String nodeId, int stateBoxState, AsyncCallback<Void> callback) {
		if (!checkMasterRecordId(callback)) {
			return;
		}
		KindPaymentRpc.Async.changeNodeState(objType, nodeId, masterRecordCode, stateBoxState, callback);
	}

	/**
	 * Calling it again points later requests at another record; passing null makes all of them
	 * fail.
	 */
	public void setMasterRecordCode(String masterRecordCode) {
		this.masterRecordCode = masterRecordCode;
	}

	/**
	 * Reports the missing code through the given callback and returns false, so each caller only
	 * needs to return.
	 */
	private boolean checkMasterRecordId(AsyncCallback<?> callback) {
		if (masterRecordCode == null) {
			callback.onFailure(new Throwable("MasterRecordCode is null!"));
			return false;
		}
		return true;
	}
}
