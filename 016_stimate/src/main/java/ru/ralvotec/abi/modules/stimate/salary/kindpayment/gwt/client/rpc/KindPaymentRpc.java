/*
 * Declares the synchronous GWT RPC contract for the kind-of-payment screens: parameter metadata, a
 * grouped link tree with node state changes and node review, a context menu for tree nodes and its
 * handling, links looked up by code, and table metadata. Client code reaches these methods through
 * the Async proxy declared below, whose calls go to the service path given on the annotation.
 */
package ru.ralvotec.abi.modules.stimate.salary.kindpayment.gwt.client.rpc;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import ru.ralvotec.abi.gateway.refbook.model.RefBookMetadata;
import ru.ralvotec.abi.gateway.salary.model.KindPaymentParamsMetadata;
import ru.ralvotec.abi.gateway.salary.model.LinkItem;
import ru.ralvotec.abi.gateway.salary.model.LinkTreeGroups;
import ru.ralvotec.abi.gateway.salary.model.StateBoxTreeItem;
import ru.ralvotec.abi.gateway.salary.model.TreeMenuItem;

@RemoteServiceRelativePath ("KindPayment.rpc")
public interface KindPaymentRpc extends RemoteService {

    // The proxy is built only when running as GWT client code; elsewhere the field is null, so
    // server-side code cannot call through it.
    public static final KindPaymentRpcAsync Async = GWT.isClient() ? (KindPaymentRpcAsync) GWT.create(KindPaymentRpc.class) : null;

    KindPaymentParamsMetadata getKindPaymentParams (String groupId, String code, boolean needRefresh);

    LinkTreeGroups getKindPaymentGroupTree (String sectionId, String objType, String groupId, String info, String current);

    void changeNodeState (String objType, String objRef, String info, int state);

    StateBoxTreeItem[] reviewTreeNodes (String objType, String info, String keys);

    TreeMenuItem[] getTreeViewMenu (String module, String objType, String objRef, String info);

    void handleTreeMenu (String objType, String objRef, String info, String menuId);

    LinkItem[] getKindPaymentLinks (String code);

    RefBookMetadata getTableMetadata (String objType, String sectionId);
}
