/*
 * Asynchronous counterpart of AccountsRpc, implemented by the generated proxy. Each method mirrors
 * the synchronous method with the same name and keeps its leading arguments. The return value is
 * replaced by an AsyncCallback that receives the result once the server responds.
 */
package ru.ralvotec.abi.modules.stimate.account.gwt.client.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;

import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.AccountPlanConfig;
import ru.ralvotec.abi.gateway.core.model.ParamMetadata;
import ru.ralvotec.abi.gateway.refbook.model.RefBookMetadata;

public interface AccountsRpcAsync {

    void getTransactionJournalTableMetadata(AsyncCallback<RefBookMetadata> asyncCallback);

    void getTransactionJournalFilterMetadata(AsyncCallback<ParamMetadata[]> asyncCallback);

    void applyTransFilter(AsyncCallback<String> asyncCallback);

    void getAccountsBookTableMetadata(AsyncCallback<RefBookMetadata> asyncCallback);

    void getAccountPlans(RpcRequest request, AsyncCallback<AccountPlanConfig> asyncCallback);

    void getAccountsBookAnalyticTableMetadata(AsyncCallback<RefBookMetadata> asyncCallback);
}
