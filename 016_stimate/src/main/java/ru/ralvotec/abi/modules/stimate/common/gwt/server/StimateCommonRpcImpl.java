/*
 * Answers the client's common RPC calls by forwarding them to StimateCommonGateway. The only state
 * is the injected gateways and one compiled pattern. Every method that returns
 * StimateAsyncResponse calls a gateway method whose name starts with "begin"; the rest call the
 * matching synchronous gateway method. Only a few methods add logic of their own.
 * getParamsMetadata drops disabled parameters, getSimpleTableMetadata merges a grid from this
 * gateway with fields from SalaryGateway, and mimeToHtml and htmlToMime convert through MimeUtils
 * using a windows-1251 charset.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.server;

import com.google.common.base.Strings;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.ralvotec.abi.common.gwt.server.rpc.BaseRpcServiceImpl;
import ru.ralvotec.abi.gateway.common.StimateCommonGateway;
import ru.ralvotec.abi.gateway.common.model.FoundItem;
import ru.ralvotec.abi.gateway.common.model.ParamValues;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.common.model.ViewPage;
import ru.ralvotec.abi.gateway.core.model.BaseToolMetadata;
import ru.ralvotec.abi.gateway.core.model.ParamHistory;
import ru.ralvotec.abi.gateway.core.model.ParamMetadata;
import ru.ralvotec.abi.gateway.core.model.ParamsMetadata;
import ru.ralvotec.abi.gateway.core.model.SimpleTableMetadata;
import ru.ralvotec.abi.gateway.core.model.StimateAsyncResponse;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;
import ru.ralvotec.abi.gateway.refbook.model.GridMetadata;
import ru.ralvotec.abi.gateway.refbook.model.ProbableValue;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.refbook.model.RecordValueFiltered;
import ru.ralvotec.abi.gateway.refbook.model.RecordValuePage;
import ru.ralvotec.abi.gateway.salary.SalaryGateway;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.StimateCommonRpc;
import ru.ralvotec.mail.MimeUtils;

@Service
public class StimateCommonRpcImpl extends BaseRpcServiceImpl implements StimateCommonRpc {

	/**
	 * Matches a meta tag whose first attribute is content with a quoted value, in any letter case
	 * and across line breaks because of the (?is) flags; a meta tag that puts http-equiv before
	 * content does not match.
	 */
	private static final Pattern PATTERN_META_CONTENT = Pattern.compile("(?is)<meta\\s+content\\s*=\\s*[\"'][^\"']*[\"'][^>]*>");
	
	/**
	 * Receives every call; getSimpleTableMetadata also uses salaryGateway.
	 */
	@Autowired
	private StimateCommonGateway gateway;
	
	/**
	 * Used only by getSimpleTableMetadata, to load the table fields.
	 */
	@Autowired
	private SalaryGateway salaryGateway;

	@Override
	public StimateAsyncResponse<Void> beginCloseUpList(String path, String id, String text, String objRef) {
		return gateway.beginCloseUpList(path, id, text, objRef);
	}

	@Override
	public StimateAsyncResponse<RecordValueFiltered> beginEditParamProperty(String path, String id) {
		return gateway.beginEditParamProperty(path, id);
	}

	@Override
	public StimateAsyncResponse<Void> getConfig() {
		return gateway.beginGetConfig();
	}

	@Override
	public RecordValuePage getFilteredRecordValueList(RpcRequest request, String filter) {
		return gateway.getFilteredRecordValueList(request, filter);
	}

	@Override
	public BaseToolMetadata[] getMenuMetadatas(RpcRequest rpcRequest) {
		// The third argument is the same slot that getRecordValues fills with its nodePath; menus
		// and parameter history pass "Items", and pages pass "Pages".
		return gateway.sendCommandWithResult(BaseToolMetadata[].class, rpcRequest, "Items");
	}

	@Override
	public ViewPage[] getPageMetadatas(RpcRequest rpcRequest) {
		return gateway.sendCommandWithResult(ViewPage[].class, rpcRequest, "Pages");
	}

	@Override
	public ParamHistory[] getParamHistory(RpcRequest request) {
		return gateway.sendCommandWithResult(ParamHistory[].class, request, "Items");
	}

	@Override
	public ParamsMetadata getParamsMetadata(RpcRequest request) {
		ParamsMetadata paramsMetadata = null;
		// The single request goes through the list-based gateway call as a one-element list, with
		// a null node path.
		paramsMetadata = gateway.sendCommandsWithResult(ParamsMetadata.class, Collections.singletonList(request), null);
		// Filtering runs only when there are items; a null result, or a null or empty item array,
		// is returned as is. For items [a, b(disabled), c] the array is replaced by a new one
		// holding [a, c], keeping their order.
		if (paramsMetadata != null && paramsMetadata.getItems() != null && paramsMetadata.getItems().length > 0) {
			// drop disabled parameters
			List<ParamMetadata> pms = new ArrayList<>();
			for (ParamMetadata item: paramsMetadata.getItems()) {
				if (!item.isDisabled()) {
					pms.add(item);
				}
			}
			// When every item is disabled the result holds an empty array, not null.
			paramsMetadata.setItems(pms.toArray(new ParamMetadata[0]));
		}
		return paramsMetadata;
	}
	
	@Override
	public ParamValues getParamValues(String module, String path, String id, String filter, boolean isMultiSelect) {
		return gateway.getParamValues(module, path, id, filter, isMultiSelect);
	}

	@Override
	public RecordValue[] getRecordValues(RpcRequest request, String nodePath) {
		return gateway.sendCommandWithResult(RecordValue[].class, request, nodePath);
	}

	@Override
	public SimpleTableMetadata getSimpleTableMetadata(RpcRequest gridMetadataRequest, RpcRequest getFieldsRequest) {
		SimpleTableMetadata tableMetadata = new SimpleTableMetadata();
		// The two requests are sent one after the other, the grid to the common gateway and the
		// fields to salaryGateway, and neither result is checked for null before being stored.
		GridMetadata grid = gateway.sendCommandsWithResult(GridMetadata.class, Collections.singletonList(gridMetadataRequest), null);
		tableMetadata.setGrid(grid);
		
		tableMetadata.setFields(salaryGateway.getFields(getFieldsRequest));
		
		return tableMetadata;
	}

	@Override
	public StimateAsyncResponse<Void> handleRequest(String module, String token,
			String params, StimateIntermediateResponseParameter additionalParams, HashMap<String, String> contextData) {
		return gateway.beginHandleRequest(module, token, params, additionalParams, contextData);
	}

	@Override
	public FoundItem searchItem(RpcRequest request) {
		return gateway.sendCommandWithResult(FoundItem.class, request, null);
	}

	@Override
	public void sendCommand(RpcRequest request) {
		gateway.sendCommand(request);
	}

	@Override
	public StimateAsyncResponse<Void> sendCommandAsync(RpcRequest rpcRequest) {
		// Void.class is the result type and the node path is null, so the async response carries
		// no typed value.
		return gateway.beginSendCommandWithResultAsync(Void.class, rpcRequest, null);
	}

	@Override
	public StimateAsyncResponse<RecordValueFiltered> sendCommandAsyncReturnRecordValueFiltered(RpcRequest request, String nodePath) {
		return gateway.beginSendCommandWithResultAsync(RecordValueFiltered.class, request, nodePath);
	}

	@Override
	public StimateAsyncResponse<RecordValue[]> sendCommandAsyncReturnRecordValuesFromRawAttribute(
			RpcRequest rpcRequest, String attribute) {
		return gateway.beginSendCommandAsyncReturnRecordValuesFromAttribute(rpcRequest, attribute);
	}

	@Override
	public RecordValue[] sendCommandReturnRecordValuesFromArray(RpcRequest rpcRequest, String nodePath, String textAttribute, String idAttribute) {
		return gateway.sendCommandReturnRecordValuesFromArray(rpcRequest, nodePath, textAttribute, idAttribute);
	}

	@Override
	public RecordValue[] sendCommandReturnRecordValuesFromRawAttribute(RpcRequest rpcRequest, String attribute) {
		return gateway.sendCommandReturnRecordValuesFromAttribute(rpcRequest, attribute);
	}

	@Override
	public String sendCommandReturnStringFromAttribute(String rawAttribute, RpcRequest rpcRequest) {
		// The argument order differs from the gateway's: the request comes first, the attribute
		// moves to last place, and the middle argument is always null.
		return gateway.sendCommandReturnStringFromAttribute(rpcRequest, null, rawAttribute);
	}

	@Override
	public StimateAsyncResponse<String> sendCommandReturnStringFromAttributeAsync(String rawAttribute,
			RpcRequest rpcRequest) {
		return gateway.beginSendCommandReturnStringFromAttributeAsync(rpcRequest, null, rawAttribute);
	}

	@Override
	public void sendCommands(RpcRequest[] rpc) {
		gateway.sendCommands(rpc);
	}

	@Override
	public boolean sendCommandsReturnBoolean(RpcRequest request, String path, String attributeName) {
		return gateway.sendCommandReturnBoolean(request, path, attributeName);		
	}

	@Override
	public HashMap<String, String> sendCommandsReturnHashMap(RpcRequest[] requests, String path) {
		return gateway.sendCommandsReturnHashMap(requests, path);
	}

	@Override
	public StimateIntermediateResponseParameter sendCommandsReturnStimateIntermediateResponseParameter(
			RpcRequest[] requests, String path) {
		return gateway.sendCommandsReturnStimateIntermediateResponseParameter(requests, path);
	}

	@Override
	public String sendCommandsReturnStringFromAttribute(RpcRequest[] rpcRequest, String attributeName) {
		// Passes the same null middle argument as the single-request string methods.
		return gateway.sendCommandsReturnStringFromAttribute(rpcRequest, null, attributeName);	
	}
	
	@Override
	public boolean sendCommandWithBooleanResult(RpcRequest rpcRequest) {
		return gateway.sendCommandsWithBooleanResult(rpcRequest);
	}

	@Override
	public void setActiveSection(String sectionId) {
		gateway.setActiveSection(sectionId);
	}

	@Override
	public ProbableValue setObjectText(String module, String objType, String text) {
		// The last two gateway arguments are fixed to null and true for every call from the
		// client.
		return gateway.setObjectText(module, objType, text, null, true);
	}

	@Override
	public RecordValueFiltered setParamProperty(RpcRequest request) {
		return gateway.sendCommandWithResult(RecordValueFiltered.class, request, null);
	}

	@Override
	public StimateAsyncResponse<RecordValueFiltered> setParamPropertyAsync(RpcRequest request) {
		return gateway.beginSetParamProperty(request);
	}

	@Override
	public RecordValueFiltered setState(String path, String id, int state) {
		return gateway.setState(path, id, state);
	}

	@Override
	public void stopProcess(String path) {
		gateway.stopProcess(path);
	}

	@Override
	public StimateIntermediateResponseParameter sendCommandReturnStimateIntermediateResponseParameter(RpcRequest request, String path) {
		// The single request is wrapped in a one-element array, so it goes through the same batch
		// gateway call as sendCommandsReturnStimateIntermediateResponseParameter.
		return gateway.sendCommandsReturnStimateIntermediateResponseParameter(new RpcRequest[] {request}, path);
	}

	@Override
	public String mimeToHtml(String mime) {
		// Null and empty input is returned unchanged without calling MimeUtils.
		if (Strings.isNullOrEmpty(mime)) {
			return mime;
		}
		try {
			// The text is encoded as cp1251 bytes before MimeUtils reads it; String.getBytes
			// replaces characters that charset cannot map instead of failing.
			byte[] mimeBytes = mime.getBytes("cp1251");
			return MimeUtils.mimeToHtml(mimeBytes);
		} catch (UnsupportedEncodingException ex) {
			// The checked exception is rethrown unchecked because the RPC method does not declare
			// it.
			throw new RuntimeException(ex);
		}
	}

	@Override
	public String htmlToMime(String str) {
		// Null is treated as empty text, so it still gets the meta tag prepended below.
		if (str == null)
		{
			str = "";
		}
		// prepend a charset declaration if the html has no meta content tag
		Matcher m = PATTERN_META_CONTENT.matcher(str);
		// Example: "<p>Hi</p>" has no matching tag, so MimeUtils receives the meta line, a newline
		// and "<p>Hi</p>". Input that already contains <meta content="text/html; charset=utf-8">
		// is passed on unchanged, whatever charset it names.
		if (!m.find())
		{
			str = "<meta content=\"text/html; charset=windows-1251\" http-equiv=content-type>\n" + str;
		}
		
		
		return MimeUtils.htmlToMime(str);
	}

}
