/*
 * Spring service that answers the KindPaymentRpc calls by passing every argument unchanged to the
 * injected SalaryGateway and returning whatever it returns. All the work on payment parameters,
 * group trees, node states, tree menus, links and table metadata happens in the gateway, and none
 * of these methods adds logic of its own.
 */
package ru.ralvotec.abi.modules.stimate.salary.kindpayment.gwt.server;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.ralvotec.abi.common.gwt.server.rpc.BaseRpcServiceImpl;
import ru.ralvotec.abi.gateway.refbook.model.RefBookMetadata;
import ru.ralvotec.abi.gateway.salary.SalaryGateway;
import ru.ralvotec.abi.gateway.salary.model.KindPaymentParamsMetadata;
import ru.ralvotec.abi.gateway.salary.model.LinkItem;
import ru.ralvotec.abi.gateway.salary.model.LinkTreeGroups;
import ru.ralvotec.abi.gateway.salary.model.StateBoxTreeItem;
import ru.ralvotec.abi.gateway.salary.model.TreeMenuItem;
import ru.ralvotec.abi.modules.stimate.salary.kindpayment.gwt.client.rpc.KindPaymentRpc;

@Service
public class KindPaymentRpcImpl extends BaseRpcServiceImpl implements KindPaymentRpc {

	/**
	 * Filled in by Spring injection. Every RPC method dereferences it, so the service only works
	 * when the container creates it.
	 */
	@Autowired
	private SalaryGateway gateway;
	
	private static final long serialVersionUID = -77002202460180408L;

	@Override
	public KindPaymentParamsMetadata getKindPaymentParams(String groupId, String code, boolean needRefresh) {
		return gateway.getKindPaymentParams(groupId, code, needRefresh);
	}

	@Override
	public LinkTreeGroups getKindPaymentGroupTree(String sectionId, String objType, String groupId, String info, String current) {
		return gateway.getKindPaymentGroupTree(sectionId, objType, groupId, info, current);
	}

	@Override
	public void changeNodeState(String objType, String objRef, String info, int state) {
		gateway.changeNodeState(objType, objRef, info, state);
	}

	@Override
	public StateBoxTreeItem[] reviewTreeNodes(String objType, String info, String keys) {
		return gateway.reviewTreeNodes(objType, info, keys);
	}

	@Override
	public TreeMenuItem[] getTreeViewMenu(String module, String objType, String objRef, String info) {
		return gateway.getTreeViewMenu(module, objType, objRef, info);
	}

	@Override
	public void handleTreeMenu(String objType, String objRef, String info, String menuId) {
		gateway.handleTreeMenu(objType, objRef, info, menuId);
	}

	@Override
	public LinkItem[] getKindPaymentLinks(String code) {
		return gateway.getKindPaymentLinks(code);
	}

	@Override
	public RefBookMetadata getTableMetadata(String objType, String sectionId) {
		return gateway.getTableMetadata(objType, sectionId);
	}	


}
