/*
 * Client RPC for the attribute records of the selected document config. Each request uses the
 * module and token from the constructor, carries ObjType from the runtime context, and sends the
 * master active id as "Group". Listing asks only for keys (GetKeys) and builds a record set from
 * them; full rows are then fetched with GetRecords. Creation and update go through CreateRecord
 * and PostRecord, and deletion through the inherited delete. After a successful fetch, update or
 * delete, registered RpcEventListener objects are notified in the order they were added.
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.client.views.widgets;

import com.google.common.base.Preconditions;
import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import ru.ralvotec.abi.common.gwt.client.AsyncCallbackComposite;
import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.gateway.common.model.RpcCommand;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.common.model.StimateRuntimeContext;
import ru.ralvotec.abi.gateway.refbook.model.RecordSet;
import ru.ralvotec.abi.gateway.refbook.model.RecordSetConfig;
import ru.ralvotec.abi.gateway.refbook.model.RecordSetPageInfo;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.StimateCommonRpc;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.TableRpc;
import ru.ralvotec.abi.modules.stimate.salary.payroll.gwt.client.rpc.BaseRecordSetRpc;
import ru.ralvotec.abi.modules.stimate.salary.payroll.gwt.client.rpc.LazyLoadRecordSetRpc;

/**
 * RPC для редактора таблицы масок документов.
 */
public class DocCfgAttributesRpc
    extends BaseRecordSetRpc {

    /**
     * Observer of successful operations. Each method is called only from a success branch, so a
     * failed request notifies no listener.
     */
    public interface RpcEventListener {

        void afterUpdate(String updatedRecordId);

        void afterDelete(String[] deletedIds);

        void afterGetRecords(RecordSet recordSet);

    }


    /**
     * Stays null until the first addRpcEventListener call. Every fire method checks for null, so
     * having no listeners is a normal state.
     */
    private LinkedList<RpcEventListener> eventListeners;

    public DocCfgAttributesRpc(String module, String token, StimateRuntimeContext context) {
        super(module, token, context);
    }

    /**
     * The paging and config arguments are ignored; the call only asks for the key list of the
     * master document. For example, master id "15" sends GetKeys with Group "15".
     */
    public void get(RecordSetPageInfo pageInfo, RecordSetConfig config,
            AsyncCallback<RecordSet> callback) {
        // из мастер-контекста получаем ключ выбранной маски документа
        getEmptyData(context.getMasterActiveId(), callback);
    }

    public void getByIds(String[] keys, AsyncCallback<RecordSet> callback) {
        RpcRequest rpcRequest = new RpcRequest(module, token);
        // Each request copies in a fresh parameter map, so ObjType reflects the context at the
        // moment of the call.
        rpcRequest.getParameters().putAll(getParameters(context));
        rpcRequest.setCommand(new RpcCommand("GetRecords"));
        rpcRequest.getCommand().addContent("Keys", keys);
        rpcRequest.getCommand().addContent("Group", context.getMasterActiveId());
        // The single request is sent wrapped in an array. The success override passes the returned
        // record set to fireAfterGetRecordsEvent.
        TableRpc.Async.sendCommandsReturnRecordSet(
                new RpcRequest[] {
                        rpcRequest
                }, new AsyncCallbackComposite<RecordSet>(callback) {
                    @Override public void success(RecordSet result) {
                        fireAfterGetRecordsEvent(result);
                    }
                });
    }

    public void put(RecordSet recordSet, String keyValue, boolean isChild,
            AsyncCallback<RecordSet> callback) {

        // Checked before any request is built, so a missing master document fails with
        // NullPointerException instead of sending a null Group.
        Preconditions.checkNotNull(context.getMasterActiveId());
        List<RpcRequest> rpcRequests = new ArrayList<RpcRequest>();

        // With a null record set, a CreateRecord command is queued first with Key, the optional
        // Child flag 1, and Group. The PostRecord that follows then carries a null recordSet. Both
        // requests go to the server in one create call, in that order.
        if (recordSet == null) { // create a record
            RpcRequest rpcRequest = new RpcRequest(module, token);
            rpcRequest.getParameters().putAll(getParameters(context));
            rpcRequest.setCommand(new RpcCommand("CreateRecord"));
            if (isChild) {
                rpcRequest.getCommand().addContent("Child", 1);
            }
            rpcRequest.getCommand().addContent("Key", keyValue);
            rpcRequest.getCommand().addContent("Group", context.getMasterActiveId());
            rpcRequests.add(rpcRequest);
        }

        // PostRecord is always sent, marked with newRecord 1, whether or not a CreateRecord was
        // queued before it.
        RpcRequest rpcRequest = new RpcRequest(module, token);
        rpcRequest.getParameters().putAll(getParameters(context));
        rpcRequest.setCommand(new RpcCommand("PostRecord"));
        rpcRequest.getCommand().addContent("recordSet", recordSet);
        rpcRequest.getCommand().addContent("newRecord", 1);
        rpcRequest.getCommand().addContent("Group", context.getMasterActiveId());
        rpcRequests.add(rpcRequest);

        // Unlike update and delete, put notifies no listeners.
        TableRpc.Async.create(rpcRequests.toArray(new RpcRequest[] {}), callback);
    }

    public void update(RecordSet recordSet, final String keyValue,
            AsyncCallback<RecordSet> callback) {
        Preconditions.checkNotNull(context.getMasterActiveId());
        RpcRequest rpcRequestPost = new RpcRequest(module, token);
        rpcRequestPost.getParameters().putAll(getParameters(context));
        rpcRequestPost.setCommand(new RpcCommand("PostRecord"));
        rpcRequestPost.getCommand().addContent("recordSet", recordSet);
        // Here the key is sent under "Recordkey", while put sends it under "Key" in CreateRecord.
        // The content names are not shared between the two calls.
        rpcRequestPost.getCommand().addContent("Recordkey", keyValue);
        rpcRequestPost.getCommand().addContent("Group", context.getMasterActiveId());
        TableRpc.Async.sendCommandReturnRecordSet(rpcRequestPost,
                new AsyncCallbackComposite<RecordSet>(callback) {
                    @Override
                    public void success(RecordSet result) {
                        // keyValue is final so the anonymous callback can capture it and report
                        // which record was updated.
                        fireAfterUpdateEvent(keyValue);
                    }
                });
    }

    @Override
    public void delete(final String[] keys, AsyncCallback<RecordSet> callback) {
        // The inherited delete sends the request; only its callback is wrapped to add the listener
        // notification. keys is final so the callback can capture it.
        super.delete(keys, new AsyncCallbackComposite<RecordSet>(callback) {
            @Override
            public void success(RecordSet result) {
                fireAfterDeleteEvent(keys);
            }
        });
    }

    /**
     * The same listener can be added twice; LinkedList keeps both entries, so that listener is
     * then notified twice per event.
     */
    public void addRpcEventListener(RpcEventListener eventListener) {
        Preconditions.checkNotNull(eventListener);
        if (eventListeners == null) {
            eventListeners = new LinkedList<RpcEventListener>();
        }
        eventListeners.add(eventListener);
    }

    /**
     * Returns false when no listener was ever added. For a duplicate entry, remove drops only the
     * first occurrence.
     */
    public boolean removeRpcEventListener(RpcEventListener eventListener) {
        Preconditions.checkNotNull(eventListener);
        if (eventListeners != null) {
            return eventListeners.remove(eventListener);
        }
        return false;
    }


    /**
     * Listeners are called in the order they were added, by iterating the live list. Adding or
     * removing a listener inside a callback can make the LinkedList iterator throw
     * ConcurrentModificationException.
     */
    protected void fireAfterGetRecordsEvent(RecordSet recordSet) {
        if (eventListeners != null) {
            for (RpcEventListener eventListener : eventListeners) {
                eventListener.afterGetRecords(recordSet);
            }
        }
    }

    protected void fireAfterUpdateEvent(String updatedRecordId) {
        if (eventListeners != null) {
            for (RpcEventListener eventListener : eventListeners) {
                eventListener.afterUpdate(updatedRecordId);
            }
        }
    }

    protected void fireAfterDeleteEvent(String[] deletedRecordIds) {
        if (eventListeners != null) {
            for (RpcEventListener eventListener : eventListeners) {
                eventListener.afterDelete(deletedRecordIds);
            }
        }
    }

    /**
     * Builds a new map on every call, holding only ObjType, which each request copies into its own
     * parameters with putAll.
     */
    protected HashMap<String, Object> getParameters(StimateRuntimeContext masterContext) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("ObjType", masterContext.getObjType());
        return params;
    }

    protected void getEmptyData(String documentId, final AsyncCallback<RecordSet> callback) {
        RpcRequest rpcRequest = new RpcRequest(module, token);
        rpcRequest.getParameters().putAll(getParameters(context));
        rpcRequest.setCommand(new RpcCommand("GetKeys"));
        rpcRequest.getCommand().addContent("Group", documentId);

        // The keys arrive as one string in the "Keys" attribute of the reply.
        // LazyLoadRecordSetRpc.generateRecodSet turns that string into the RecordSet handed to the
        // caller.
        StimateCommonRpc.Async.sendCommandReturnStringFromAttribute("Keys", rpcRequest,
                new BaseAsyncCallback<String>() {

                    @Override
                    public void success(String xmlKeys) {
                        RecordSet recordSet = LazyLoadRecordSetRpc.generateRecodSet(xmlKeys);
                        callback.onSuccess(recordSet);
                    }

                    // Failures are passed unchanged to the caller's callback, so get reports
                    // errors the same way it reports results.
                    @Override
                    public void onFailure(Throwable caught) {
                        callback.onFailure(caught);
                    }
                });
    }


}
