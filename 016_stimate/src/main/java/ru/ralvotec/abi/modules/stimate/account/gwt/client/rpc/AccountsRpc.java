/*
 * Declares the GWT RPC contract served at the relative path Accounts.rpc. The client uses it to
 * fetch grid and filter metadata for the transaction journal and the accounts book, plus the
 * account plan configuration, always through the proxy held in Async.
 */
package ru.ralvotec.abi.modules.stimate.account.gwt.client.rpc;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.AccountPlanConfig;
import ru.ralvotec.abi.gateway.core.model.ParamMetadata;
import ru.ralvotec.abi.gateway.refbook.model.RefBookMetadata;

@RemoteServiceRelativePath("Accounts.rpc")
public interface AccountsRpc extends RemoteService {

    /**
     * Holds the generated asynchronous proxy in client code; outside the client this field is
     * null.
     */
    static AccountsRpcAsync Async = GWT.isClient() ? GWT.create(AccountsRpc.class) : null;

    RefBookMetadata getTransactionJournalTableMetadata();

    ParamMetadata[] getTransactionJournalFilterMetadata();

    String applyTransFilter();

    RefBookMetadata getAccountsBookTableMetadata();

    AccountPlanConfig getAccountPlans(RpcRequest request);

    RefBookMetadata getAccountsBookAnalyticTableMetadata();
}
