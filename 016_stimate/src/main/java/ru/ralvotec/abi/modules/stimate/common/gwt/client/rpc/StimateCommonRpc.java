/*
 * Declares the synchronous GWT RPC contract for the module's general server calls, and GWT
 * generates a browser proxy for it that is reached through the Async constant. Client code calls
 * the matching methods of StimateCommonRpcAsync instead, and those calls are serialized and posted
 * to the relative path in the annotation. Most calls take one RpcRequest or an array of them. They
 * differ mainly in how the reply is shaped: a string read from a named attribute, a map, record
 * values, metadata, or a StimateAsyncResponse wrapped around the result type.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import java.util.HashMap;

import ru.ralvotec.abi.gateway.common.model.FoundItem;
import ru.ralvotec.abi.gateway.common.model.ParamValues;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.common.model.ViewPage;
import ru.ralvotec.abi.gateway.core.model.BaseToolMetadata;
import ru.ralvotec.abi.gateway.core.model.ParamHistory;
import ru.ralvotec.abi.gateway.core.model.ParamsMetadata;
import ru.ralvotec.abi.gateway.core.model.SimpleTableMetadata;
import ru.ralvotec.abi.gateway.core.model.StimateAsyncResponse;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;
import ru.ralvotec.abi.gateway.refbook.model.ProbableValue;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.refbook.model.RecordValueFiltered;
import ru.ralvotec.abi.gateway.refbook.model.RecordValuePage;

/**
 * The relative path is resolved against the GWT module base URL, so the servlet on the server has
 * to be mapped to this same name.
 */
@RemoteServiceRelativePath("StimateCommonRpc.rpc")
public interface StimateCommonRpc extends RemoteService {
    // Client-side proxy; null when not running in the browser
    StimateCommonRpcAsync Async = (StimateCommonRpcAsync) (GWT.isClient() ? GWT.create(StimateCommonRpc.class) :
            null);

    ProbableValue setObjectText(String module, String objType, String text);

    RecordValueFiltered setState(String path, String id, int state);

    /**
     * isMultiSelect is a primitive boolean, so it can never arrive as null, unlike the string
     * filters beside it.
     */
    ParamValues getParamValues(String module, String path, String id, String filter, boolean isMultiSelect);

    StimateAsyncResponse<RecordValueFiltered> beginEditParamProperty(String path, String id);

    StimateAsyncResponse<Void> beginCloseUpList(String path, String id, String text, String objRef);

    /**
     * stopProcess returns nothing, but an async caller still gets onSuccess or onFailure once the
     * call completes.
     */
    void stopProcess(String path);

    StimateAsyncResponse<Void> getConfig();

    /**
     * contextData is declared as the concrete HashMap, so GWT generates serializers for that one
     * class instead of for every Map implementation.
     */
    StimateAsyncResponse<Void> handleRequest(String module, String token, String params, StimateIntermediateResponseParameter additionalParams, HashMap<String, String> contextData);

    ParamHistory[] getParamHistory(RpcRequest request);

    void setActiveSection(String sectionId);

    ViewPage[] getPageMetadatas(RpcRequest request);

    /**
     * The primitive boolean result reaches the async callback boxed as Boolean.
     */
    boolean sendCommandWithBooleanResult(RpcRequest request);

    void sendCommand(RpcRequest request);

    void sendCommands(RpcRequest[] rpcRequests);

    ParamsMetadata getParamsMetadata(RpcRequest request);

    /**
     * Here the attribute name comes before the request, while
     * sendCommandsReturnStringFromAttribute takes it last, so callers must keep the argument order
     * straight.
     */
    String sendCommandReturnStringFromAttribute(String attributeName, RpcRequest request);

    String sendCommandsReturnStringFromAttribute(RpcRequest[] requests, String attributeName);

    StimateAsyncResponse<String> sendCommandReturnStringFromAttributeAsync(String attributeName, RpcRequest request);

    RecordValuePage getFilteredRecordValueList(RpcRequest request, String filter);

    HashMap<String, String> sendCommandsReturnHashMap(RpcRequest[] requests, String path);

    boolean sendCommandsReturnBoolean(RpcRequest request, String path, String attributeName);

    BaseToolMetadata[] getMenuMetadatas(RpcRequest request);

    StimateAsyncResponse<Void> sendCommandAsync(RpcRequest request);

    StimateIntermediateResponseParameter sendCommandsReturnStimateIntermediateResponseParameter(RpcRequest[] requests,
            String path);

    StimateIntermediateResponseParameter sendCommandReturnStimateIntermediateResponseParameter(RpcRequest request,
            String path);

    /**
     * Takes the same arguments as sendCommandReturnRecordValuesFromRawAttribute, but the records
     * come back wrapped in StimateAsyncResponse instead of as a bare array.
     */
    StimateAsyncResponse<RecordValue[]> sendCommandAsyncReturnRecordValuesFromRawAttribute(RpcRequest request, String attributeName);

    RecordValue[] sendCommandReturnRecordValuesFromRawAttribute(RpcRequest request, String attributeName);

    SimpleTableMetadata getSimpleTableMetadata(RpcRequest metadataRequest, RpcRequest dataRequest);

    RecordValue[] getRecordValues(RpcRequest request, String nodePath);

    StimateAsyncResponse<RecordValueFiltered> sendCommandAsyncReturnRecordValueFiltered(RpcRequest request, String nodePath);

    FoundItem searchItem(RpcRequest request);

    RecordValue[] sendCommandReturnRecordValuesFromArray(RpcRequest request, String arrayName, String textAttribute, String idAttribute);

    RecordValueFiltered setParamProperty(RpcRequest request);

    /**
     * Takes the same request as setParamProperty, with the RecordValueFiltered result wrapped in
     * StimateAsyncResponse.
     */
    StimateAsyncResponse<RecordValueFiltered> setParamPropertyAsync(RpcRequest request);

    String mimeToHtml(String mime);

    String htmlToMime(String html);
}
