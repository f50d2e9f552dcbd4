/*
 * Server side of the accounts RPC. It is a Spring service whose methods pass each call straight to
 * AccountsGateway, except account plans, which go through the common gateway. Spring injects both
 * gateways.
 */
package ru.ralvotec.abi.modules.stimate.account.gwt.server;

import java.util.Collections;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.ralvotec.abi.common.gwt.server.rpc.BaseRpcServiceImpl;
import ru.ralvotec.abi.gateway.accounts.AccountsGateway;
import ru.ralvotec.abi.gateway.common.StimateCommonGateway;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.AccountPlanConfig;
import ru.ralvotec.abi.gateway.core.model.ParamMetadata;
import ru.ralvotec.abi.gateway.refbook.model.RefBookMetadata;
import ru.ralvotec.abi.modules.stimate.account.gwt.client.rpc.AccountsRpc;

@Service
public class AccountsRpcImpl extends BaseRpcServiceImpl implements AccountsRpc {

	@Autowired
	private AccountsGateway accountsGateway;
	
	@Autowired
	private StimateCommonGateway commonGateway;

	@Override
	public RefBookMetadata getTransactionJournalTableMetadata() {
		return accountsGateway.getTransactionJournalTableMetadata();
	}

	@Override
	public ParamMetadata[] getTransactionJournalFilterMetadata() {
		return accountsGateway.getTransactionJournalFilterMetadata();
	}

	@Override
	public String applyTransFilter() {
		// Returns the text that the filter panel splits into info lines; a null or empty result
		// hides that block.
		return accountsGateway.applyTransFilter();
	}

	@Override
	public RefBookMetadata getAccountsBookTableMetadata() {
		return accountsGateway.getAccountsBookTableMetadata();
	}

	@Override
	public AccountPlanConfig getAccountPlans(RpcRequest request) {
		// The single request is wrapped in a one-element list, and the reply is read as an
		// AccountPlanConfig.
		return commonGateway.sendCommandsWithResult(AccountPlanConfig.class, Collections.singletonList(request), null);
	}

	@Override
	public RefBookMetadata getAccountsBookAnalyticTableMetadata() {
		return accountsGateway.getAccountsBookAnalyticTableMetadata();
	}

}
