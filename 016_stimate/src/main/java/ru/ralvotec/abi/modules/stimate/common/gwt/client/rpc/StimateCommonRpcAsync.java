/*
 * Mirrors StimateCommonRpc method for method in the callback form GWT requires on the client. Each
 * method keeps the name and parameters of its synchronous twin, adds an AsyncCallback as the last
 * parameter and returns nothing. The callback's type argument is the twin's return type, with Void
 * standing in for void and Boolean for boolean. GWT checks this pairing when it generates the
 * proxy, so adding, renaming or changing a method in one interface without the other breaks the
 * build. Each call returns at once, and the result or failure arrives later through onSuccess or
 * onFailure.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;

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

public interface StimateCommonRpcAsync {
    /**
     * The methods are listed in a different order than in StimateCommonRpc, which is fine because
     * GWT matches them by name and parameter types, not by position.
     */
    void stopProcess(String path, AsyncCallback<Void> callback);

    void beginCloseUpList(String path, String id, String text, String objRef,
            AsyncCallback<StimateAsyncResponse<Void>> callback);

    void beginEditParamProperty(String path, String id,
            AsyncCallback<StimateAsyncResponse<RecordValueFiltered>> callback);

    /**
     * getConfig has no arguments but still needs the callback, which receives the
     * StimateAsyncResponse<Void> that the synchronous getConfig returns.
     */
    void getConfig(AsyncCallback<StimateAsyncResponse<Void>> callback);

    void getFilteredRecordValueList(RpcRequest request, String filter, AsyncCallback<RecordValuePage> callback);

    void getMenuMetadatas(RpcRequest request, AsyncCallback<BaseToolMetadata[]> callback);

    void getPageMetadatas(RpcRequest request, AsyncCallback<ViewPage[]> callback);

    void getParamHistory(RpcRequest request, AsyncCallback<ParamHistory[]> callback);

    void getParamsMetadata(RpcRequest request, AsyncCallback<ParamsMetadata> callback);

    void getParamValues(String module, String path, String id, String filter, boolean isMultiSelect,
            AsyncCallback<ParamValues> callback);

    void getRecordValues(RpcRequest request, String nodePath, AsyncCallback<RecordValue[]> callback);

    void getSimpleTableMetadata(RpcRequest metadataRequest, RpcRequest dataRequest, AsyncCallback<SimpleTableMetadata> callback);

    /**
     * The HashMap parameter type must stay identical to the synchronous signature, or the
     * generated proxy will not match.
     */
    void handleRequest(String module, String token, String params, StimateIntermediateResponseParameter additionalParams,
            HashMap<String, String> contextData, AsyncCallback<StimateAsyncResponse<Void>> callback);

    void searchItem(RpcRequest request, AsyncCallback<FoundItem> callback);

    void sendCommand(RpcRequest request, AsyncCallback<Void> callback);

    void sendCommandAsync(RpcRequest request, AsyncCallback<StimateAsyncResponse<Void>> callback);

    void sendCommandAsyncReturnRecordValueFiltered(RpcRequest request, String nodePath,
            AsyncCallback<StimateAsyncResponse<RecordValueFiltered>> callback);

    void sendCommandAsyncReturnRecordValuesFromRawAttribute(RpcRequest request, String attributeName,
            AsyncCallback<StimateAsyncResponse<RecordValue[]>> callback);

    void sendCommandReturnRecordValuesFromArray(RpcRequest request, String arrayName, String textAttribute, String idAttribute,
            AsyncCallback<RecordValue[]> callback);

    void sendCommandReturnRecordValuesFromRawAttribute(RpcRequest request, String attributeName,
            AsyncCallback<RecordValue[]> callback);

    void sendCommandReturnStringFromAttribute(String attributeName, RpcRequest request, AsyncCallback<String> callback);

    void sendCommandReturnStringFromAttributeAsync(String attributeName, RpcRequest request,
            AsyncCallback<StimateAsyncResponse<String>> callback);

    /**
     * The parameter is named requests here and rpcRequests in the synchronous interface; only the
     * types and their order have to agree.
     */
    void sendCommands(RpcRequest[] requests, AsyncCallback<Void> callback);

    /**
     * The callback takes Boolean, not boolean, because generic type arguments cannot be primitive,
     * so the server's primitive result arrives boxed.
     */
    void sendCommandsReturnBoolean(RpcRequest request, String path, String attributeName, AsyncCallback<Boolean> callback);

    void sendCommandsReturnHashMap(RpcRequest[] requests, String path, AsyncCallback<HashMap<String, String>> callback);

    void sendCommandsReturnStimateIntermediateResponseParameter(RpcRequest[] requests, String path,
            AsyncCallback<StimateIntermediateResponseParameter> callback);

    void sendCommandsReturnStringFromAttribute(RpcRequest[] requests, String attributeName, AsyncCallback<String> callback);

    void sendCommandWithBooleanResult(RpcRequest request, AsyncCallback<Boolean> callback);

    void setActiveSection(String sectionId, AsyncCallback<Void> callback);

    void setObjectText(String module, String objType, String text, AsyncCallback<ProbableValue> callback);

    void setParamProperty(RpcRequest request, AsyncCallback<RecordValueFiltered> callback);

    void setParamPropertyAsync(RpcRequest request, AsyncCallback<StimateAsyncResponse<RecordValueFiltered>> callback);

    /**
     * The int state parameter stays primitive, since only the return type is boxed into the
     * callback's type argument.
     */
    void setState(String path, String id, int state, AsyncCallback<RecordValueFiltered> callback);

    void sendCommandReturnStimateIntermediateResponseParameter(RpcRequest request, String path,
            AsyncCallback<StimateIntermediateResponseParameter> callback);

    /**
     * mimeToHtml and htmlToMime each deliver the converted text to the callback as a String.
     */
    void mimeToHtml(String mime, AsyncCallback<String> callback);

    void htmlToMime(String html, AsyncCallback<String> callback);
}
