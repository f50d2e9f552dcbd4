/*
 * Asynchronous twin of KindPaymentRpc that GWT needs for its generated proxy: each method keeps
 * the synchronous name and parameters, returns void and takes a trailing AsyncCallback typed with
 * the synchronous return type, with Void for void methods. Results arrive later in the callback,
 * so callers must continue their work there rather than after the call returns.
 */
package ru.ralvotec.abi.modules.stimate.salary.kindpayment.gwt.client.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;

import ru.ralvotec.abi.gateway.refbook.model.RefBookMetadata;
import ru.ralvotec.abi.gateway.salary.model.KindPaymentParamsMetadata;
import ru.ralvotec.abi.gateway.salary.model.LinkItem;
import ru.ralvotec.abi.gateway.salary.model.LinkTreeGroups;
import ru.ralvotec.abi.gateway.salary.model.StateBoxTreeItem;
import ru.ralvotec.abi.gateway.salary.model.TreeMenuItem;

public interface KindPaymentRpcAsync {

    void getKindPaymentParams (String groupId, String code, boolean needRefresh, AsyncCallback<KindPaymentParamsMetadata> callback);

    void getKindPaymentGroupTree (String sectionId, String objType, String groupId, String info, String current, AsyncCallback<LinkTreeGroups> callback);

    /**
     * The state is passed as a plain int and nothing is returned, so the callback only signals
     * completion or failure.
     */
    void changeNodeState (String objType, String objRef, String info, int state, AsyncCallback<Void> callback);

    void reviewTreeNodes (String objType, String info, String keys, AsyncCallback<StateBoxTreeItem[]> callback);

    void getTreeViewMenu (String module, String objType, String objRef, String info, AsyncCallback<TreeMenuItem[]> callback);

    void handleTreeMenu (String objType, String objRef, String info, String menuId, AsyncCallback<Void> callback);

    void getKindPaymentLinks (String code, AsyncCallback<LinkItem[]> callback);

    void getTableMetadata (String objType, String sectionId, AsyncCallback<RefBookMetadata> callback);

}
