package ru.ralvotec.abi.modules.stimate.salary.kindpayment.gwt.client.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;

import ru.ralvotec.abi.gateway.refbook.model.RefBookMetadata;
import ru.ralvotec.abi.gateway.salary.model.KindPaymentParamsMetadata;
import ru.ralvotec.abi.gateway.salary.model.LinkItem;
import ru.ralvotec.abi.gateway.salary.model.LinkTreeGroups;
import ru.ralvotec.abi.gateway.salary.model.StateBoxTreeItem;
import ru.ralvotec.abi.gateway.salary.model.TreeMenuItem;

/**
 * Must mirror KindPaymentRpc method for method, with the return type moved into the trailing
 * AsyncCallback; GWT rejects a pair that does not match.
 */
public interface KindPaymentRpcAsync {

    void getKindPaymentParams (String objType, String sectionId, boolean isPay, AsyncCallback<KindPaymentParamsMetadata> callback);

    void getKindPaymentGroupTree (String objType, String sectionId, String kindPayCode, String tabNum, String kadrsCode, AsyncCallback<LinkTreeGroups> callback);

    /**
     * Void-returning calls still need a callback to learn of completion or failure.
     */
    void changeNodeState (String objType, String sectionId, String nodeId, int newSelectState, AsyncCallback<Void> callback);

    void reviewTreeNodes (String objType, String sectionId, String nodeId, AsyncCallback<StateBoxTreeItem[]> callback);

    void getTreeViewMenu (String objType, String sectionId, String nodeId, String commandId, AsyncCallback<TreeMenuItem[]> callback);

    void handleTreeMenu (String objType, String sectionId, String nodeId, String commandId, AsyncCallback<Void> callback);

    void getKindPaymentLinks (String objType, AsyncCallback<LinkItem[]> callback);

    void getTableMetadata (String tableId, String sectionId, AsyncCallback<RefBookMetadata> callback);

}
