/*
 * Sends gateway commands to the remote modules and converts their binary responses into parameter
 * values, record lists, strings, booleans or typed objects. Each command is a "module~method" name
 * with a flat list of name/value pairs, passed to the inherited invoke or send helpers. The begin
 * methods start asynchronous calls and store their arguments under keys ending in "_SARC" in the
 * call's context data. The private end methods read those same keys back from the
 * StimateAsyncCallContext to pick the node and attribute to decode. Every public method is marked
 * with DispatchGatewayRequiring.
 */
package ru.ralvotec.abi.gateway.impl.com.common;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.stereotype.Service;

import ru.ralvotec.abi.gateway.common.StimateCommonGateway;
import ru.ralvotec.abi.gateway.common.model.ParamValues;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.StimateAsyncCallContext;
import ru.ralvotec.abi.gateway.core.model.StimateAsyncResponse;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;
import ru.ralvotec.abi.gateway.impl.com.StimateResponse;
import ru.ralvotec.abi.gateway.impl.com.annotations.DispatchGatewayRequiring;
import ru.ralvotec.abi.gateway.impl.com.annotations.StimateAsync;
import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.abi.gateway.protocol.stiml.reader.StimateBinaryResponseObject;
import ru.ralvotec.abi.gateway.protocol.stiml.reader.StimateBinaryResponseReader;
import ru.ralvotec.abi.gateway.refbook.model.ProbableValue;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.refbook.model.RecordValueFiltered;
import ru.ralvotec.abi.gateway.refbook.model.RecordValuePage;
import ru.ralvotec.abi.gateway.shared.RecordValueArrayMapperUtils;

@Service
public class ComStimateCommonGateway extends DefaultComGateway implements StimateCommonGateway {

	/**
	 * Закрыть выпадающий список параметра, на который указывает строка.
	 */
	@DispatchGatewayRequiring
	@StimateAsync(ignoreResponse = true)
	public StimateAsyncResponse<Void> beginCloseUpList(final String path, final String id, final String text,
			final String objRef) {
		// Parameters go out as one flat list where each name is followed by its value, so the
		// order of the adds defines the pairs.
		final List<Object> requestParams = new ArrayList<>();
		requestParams.add("Path");
		requestParams.add(path);
		requestParams.add("ID");
		requestParams.add(id);
		requestParams.add("Text");
		requestParams.add(text);
		requestParams.add("ObjRef");
		requestParams.add(objRef);

		// With ignoreResponse set, no end method here decodes this call's response.
		return invokeAsyncHandleRequestRaw("programs~CloseUpList", requestParams.toArray());
	}

	/**
	 * Начать открыть значение свойства параметра
	 *
	 * @param path Путь к узлу дерева параметров
	 * @param id Идентификатор свойства
	 */
	@StimateAsync
	@DispatchGatewayRequiring
	public StimateAsyncResponse<RecordValueFiltered> beginEditParamProperty(final String path, final String id) {
		// Names and values alternate as varargs: "path" is paired with path and "id" with id.
		return invokeAsyncHandleRequestRaw("programs~EditParamProperty", "path", path, "id", id);
	}

	@StimateAsync(ignoreResponse = true)
	@DispatchGatewayRequiring
	public StimateAsyncResponse<Void> beginGetConfig() {
		return invokeAsyncHandleRequestRaw("config~SetupProjectParams");
	}

	@StimateAsync(ignoreResponse = true)
	@DispatchGatewayRequiring
	public StimateAsyncResponse<Void> beginHandleRequest(final String module, final String token, final String params,
			final StimateIntermediateResponseParameter additionalParams, final Map<String, String> contextData) {
		final List<Object> paramsArray = new ArrayList<>();

		if (!Strings.isNullOrEmpty(params)) {
			// Guava's MapSplitter turns "a=1,b=2" into the pairs a→1 and b→2 and keeps their
			// order; it throws IllegalArgumentException for an entry without exactly one "=" or
			// for a repeated key, and it does not trim spaces.
			final Map<String, String> map = Splitter.on(",").withKeyValueSeparator("=").split(params);
			for (Map.Entry<String, String> entry : map.entrySet()) {
				paramsArray.add(entry.getKey());
				paramsArray.add(entry.getValue());
			}
		}

		// The extra parameters go out as a JSON tree under the name "content", and only when the
		// object is present and not marked null.
		if (additionalParams != null && !additionalParams.isNull()) {
			paramsArray.add("content");
			paramsArray.add(gson.toJsonTree(additionalParams));
		}

		// The command name joins module and token with a tilde, so module "programs" and token
		// "Run" give "programs~Run"; contextData is passed through next to the parameters.
		return invokeAsyncHandleRequestRaw(module + "~" + token, contextData, paramsArray.toArray());
	}

	@StimateAsync
	@DispatchGatewayRequiring
	public StimateAsyncResponse<RecordValue[]> beginSendCommandAsyncReturnRecordValuesFromAttribute(final RpcRequest rpcRequest,
			final String path) {
		// endSendCommandAsyncReturnRecordValuesFromAttribute reads this path back from the context
		// data under the same key.
		Map<String, String> contextData = new HashMap<>();
		contextData.put("path_SARC", path);
		return sendCommandInternalAsync(rpcRequest, contextData);
	}

	@DispatchGatewayRequiring
	@StimateAsync
	public StimateAsyncResponse<String> beginSendCommandReturnStringFromAttributeAsync(final RpcRequest rpcRequest, final String path,
			final String attribute) {
		// endSendCommandReturnStringFromAttributeAsync reads both keys back to find the node and
		// the attribute.
		Map<String, String> contextData = new HashMap<>();
		contextData.put("path_SARC", path);
		contextData.put("attribute_SARC", attribute);
		return sendCommandInternalAsync(rpcRequest, contextData);
	}

	@DispatchGatewayRequiring
	@StimateAsync
	public <T> StimateAsyncResponse<T> beginSendCommandWithResultAsync(final Class<T> clazz, final RpcRequest rpcRequest,
			final String path) {
		Map<String, String> contextData = new HashMap<>();
		// The binary class name is stored, so the end method can rebuild the class with
		// Class.forName, nested classes included.
		contextData.put("className_SARC", clazz.getName());
		contextData.put("path_SARC", path);
		return sendCommandInternalAsync(rpcRequest, contextData);
	}

	@DispatchGatewayRequiring
	@StimateAsync
	public StimateAsyncResponse<RecordValueFiltered> beginSetParamProperty(final RpcRequest rpcRequest) {
		// No context data is needed because endSetParamProperty decodes the whole result as a
		// RecordValueFiltered.
		return sendCommandInternalAsync(rpcRequest, null);
	}

	@DispatchGatewayRequiring
	public RecordValuePage getFilteredRecordValueList(final RpcRequest request, final String filter) {
		RecordValuePage recordValuePage = sendCommandInternal(request).readBinary().result().to(RecordValuePage.class);
		if ((recordValuePage != null) && (recordValuePage.getItems() != null)) {
			// Keys are made unique over the full unfiltered list before filtering, so a record's
			// key does not depend on the filter text; total is then the count left after
			// filtering.
			RecordValueArrayMapperUtils.makeUniqueKeys(recordValuePage.getItems(), RecordValueArrayMapperUtils.KeyType.INC);
			recordValuePage.setItems(RecordValueArrayMapperUtils.filter(recordValuePage.getItems(), filter));
			recordValuePage.setTotal(recordValuePage.getItems().length);
		} else {
			// A missing page or a page without items gives an empty page with total 0, not null.
			recordValuePage = new RecordValuePage();
			recordValuePage.setItems(new RecordValue[0]);
			recordValuePage.setTotal(0);
		}

		return recordValuePage;
	}

	@DispatchGatewayRequiring
	public ParamValues getParamValues(final String module, final String path, final String id, final String filter, final boolean isMultiSelect) {
		final List<RecordValue> rvs = new ArrayList<>();
		StimateBinaryResponseObject result = invokeHandleRequestRaw(module + "~GetParamValues", "Path", path, "ID", id)
				.readBinary().result();
		// If the response has no "items" object, the list stays empty and an empty ParamValues is
		// returned.
		if (result.object("items").exists()) {
			for (Map.Entry<String, Long> e : result.object("items").getNode().getRawAttributes()) {
				// Each raw attribute of "items" becomes one record, with the Long attribute value
				// as a string as the first argument and the attribute name as the second.
				rvs.add(new RecordValue(e.getValue().toString(), e.getKey()));
			}
		}
		final RecordValue[] values = rvs.toArray(new RecordValue[0]);

		// Multi-select lists get POW2 keys and single-select lists get INC keys; the flag is
		// passed through as the third argument.
		RecordValueArrayMapperUtils.makeUniqueKeys(values,
				isMultiSelect ? RecordValueArrayMapperUtils.KeyType.POW2 : RecordValueArrayMapperUtils.KeyType.INC,
				isMultiSelect);

		final ParamValues paramValues = new ParamValues();
		// Text filtering applies only to single-select lists with a non-empty filter; multi-select
		// lists always return every value.
		if (!isMultiSelect && !Strings.isNullOrEmpty(filter)) {
			final List<RecordValue> filteredValues = new ArrayList<>();
			final List<Integer> recordIndexes = new ArrayList<>();
			RecordValueArrayMapperUtils.RecordValueTextFilter textFilter = new RecordValueArrayMapperUtils.RecordValueTextFilter(filter);
			for (int i = 0; i < values.length; i++) {
				final RecordValue rv = values[i];
				if (textFilter.test(rv)) {
					filteredValues.add(rv);
					// Indexes keep each match's position in the unfiltered array: for values [A,
					// B, C] where B and C match, values become [B, C] and indexes [1, 2].
					recordIndexes.add(i);
				}
			}
			paramValues.setValues(filteredValues.toArray(new RecordValue[0]));
			paramValues.setIndexes(recordIndexes.stream().mapToInt(i -> i).toArray());
		} else {
			paramValues.setValues(values);
			// Without filtering the indexes are just 0 to n-1, one per value.
			int[] recordIndexes = new int[values.length];
			paramValues.setIndexes(recordIndexes);
			for (int i = 0; i < recordIndexes.length; i++) {
				recordIndexes[i] = i;
			}
		}

		return paramValues;
	}

	@DispatchGatewayRequiring
	public void sendCommand(RpcRequest rpcRequest) {
		sendCommandInternal(rpcRequest);
	}

	@DispatchGatewayRequiring
	public boolean sendCommandReturnBoolean(RpcRequest rpcRequest, String path, String attribute) {
		// The single request goes through sendCommandsReturnLastResult, and its node is read with
		// StimateBinaryResponseReader.
		StimateBinaryResponseObject so = StimateBinaryResponseReader.read(sendCommandsReturnLastResult(Collections.singletonList(rpcRequest)).asNode()).result();
		// An empty or null path means the attribute is read from the result object itself.
		if (!Strings.isNullOrEmpty(path)) {
			so = so.object(path);
		}
		if (so.exists()) {
			// The result is true only when the attribute's first value is exactly "1";
			// Objects.equals gives false instead of failing when the value is null.
			return Objects.equals("1", so.getNode().getAttributeFirstValue(attribute));
		}
		// A path that matches no node gives false.
		return false;
	}

	@DispatchGatewayRequiring
	public RecordValue[] sendCommandReturnRecordValuesFromArray(RpcRequest rpcRequest, final String path,
			final String textAttribute, final String idAttribute) {
		return ComGatewayHelper.getRecordValuesFromArray(sendCommandInternal(rpcRequest).readBinary().result(), path, textAttribute, idAttribute);
	}

	@DispatchGatewayRequiring
	public RecordValue[] sendCommandReturnRecordValuesFromAttribute(final RpcRequest request, final String nodePath) {
		return ComGatewayHelper.getRecordValuesFromRawAttributes(sendCommandInternal(request).readBinary().result(), nodePath);
	}

	@DispatchGatewayRequiring
	public String sendCommandReturnStringFromAttribute(final RpcRequest rpcRequest, final String path, final String attribute) {
		return ComGatewayHelper.getStringFromAttribute(sendCommandInternal(rpcRequest).readBinary().result(), path, attribute);
	}

	@DispatchGatewayRequiring
	public void sendCommands(RpcRequest[] rpcRequests) {
		sendListCommandIternal(Arrays.asList(rpcRequests));
	}

	@DispatchGatewayRequiring
	public HashMap<String, String> sendCommandsReturnHashMap(RpcRequest[] rpcRequests, String paths) {
		// The results of the requests are not combined: only the last request's result is read,
		// using the given paths.
		return ComGatewayHelper.getHashMapFromDistinctAttributes(paths, sendCommandsReturnLastResult(Arrays.asList(rpcRequests)).readBinary().result());

	}

	@DispatchGatewayRequiring
	public StimateIntermediateResponseParameter sendCommandsReturnStimateIntermediateResponseParameter(RpcRequest[] rpcRequests, String path) {
		StimateBinaryResponseObject so = sendCommandsReturnLastResult(Arrays.asList(rpcRequests)).readBinary().result();
		if (!Strings.isNullOrEmpty(path)) {
			so = so.object(path);
		}
		// A path that matches no node gives null instead of an empty object.
		return so.exists() ? so.to(StimateIntermediateResponseParameter.class) : null;
	}

	@DispatchGatewayRequiring
	public String sendCommandsReturnStringFromAttribute(RpcRequest[] rpcRequests, String path, String attribute) {
		StimateBinaryResponseObject so = sendCommandsReturnLastResult(Arrays.asList(rpcRequests)).readBinary().result();
		if (!Strings.isNullOrEmpty(path)) {
			so = so.object(path);
		}
		// Returns the attribute's first value, or null when the path matches no node.
		return so.exists() ? so.getNode().getAttributeFirstValue(attribute) : null;
	}

	@DispatchGatewayRequiring
	public boolean sendCommandsWithBooleanResult(final RpcRequest rpcRequest) {
		final StimateResponse result = sendCommandInternal(rpcRequest);
		// Only the first value of the "Result" attribute on the response's top node is checked;
		// the string "1" means true.
		return "1".equals(result.getBinary().asNode().getAttributeValues("Result").get(0));
	}

	@Override
	@DispatchGatewayRequiring
	public <T> T sendCommandsWithResult(final Class<T> clazz, final java.util.List<RpcRequest> rpcRequests, final String path) {
		return sendCommandsWithResultInternal(clazz, rpcRequests, path);
	}

	@Override
	@DispatchGatewayRequiring
	public <T> T sendCommandWithResult(final Class<T> clazz, final RpcRequest rpcRequest, final String path) {
		// The single request is wrapped in a one-item list so both overloads share one path
		// through the code.
		return sendCommandsWithResultInternal(clazz, Collections.singletonList(rpcRequest), path);
	}

	@DispatchGatewayRequiring
	public void setActiveSection(final String sectionId) {
		invokeHandleRequest("project~SetActiveSection", "SectionID", sectionId);
	}

	/**
	 * Устанавливает текст объекта. Возврат ProbableValue
	 */
	@DispatchGatewayRequiring
	public ProbableValue setObjectText(final String module, final String objType, final String text, final String objRef, final boolean textChanged) {
		// ObjType and Flag are always sent; Text and ObjRef are added only when they are non-null,
		// so a null leaves the field out instead of sending an empty value.
		final List<Object> params = new ArrayList<>();
		params.add("ObjType");
		params.add(objType);

		if (text != null) {
			params.add("Text");
			params.add(text);
		}

		if (objRef != null) {
			params.add("ObjRef");
			params.add(objRef);
		}
		params.add("Flag");
		params.add(-1);

		// The raw response node is read with StimateBinaryResponseReader, and its result is
		// converted to ProbableValue.
		return StimateBinaryResponseReader.read(invokeHandleRequestRaw(module + "~SetObjectText", params.toArray()).asNode()).result()
				.to(ProbableValue.class);
	}

	/**
	 * Устанавливает значение свойства параметра. Если не заданы ни objRef, ни value,
	 * оба передаются пустыми строками.
	 */
	@DispatchGatewayRequiring
	public RecordValueFiltered setParamProperty(final String path, final String id, final String value, final String objRef,
			final String groupId, final boolean textChanged, final Integer checkState, final Integer listIndex, final String module) {
		final List<Object> params = new ArrayList<>();
		params.add("Path");
		params.add(path);
		params.add("ID");
		params.add(id);

		if ((objRef == null) && (value == null)) {
			params.add("ObjRef");
			params.add("");
			params.add("Value");
			params.add("");
		} else {
			// When only one of objRef and value is given, only that one is sent and the other is
			// left out.
			if (objRef != null) {
				params.add("ObjRef");
				params.add(objRef);
			}

			if (value != null) {
				params.add("Value");
				params.add(value);
			}
		}

		params.add("TextChanged");
		// The boolean goes out as 1 or 0.
		params.add(textChanged ? 1 : 0);

		// CheckState, ListIndex and groupId are optional and are sent only when they are non-null.
		if (checkState != null) {
			params.add("CheckState");
			params.add(checkState);
		}

		if (listIndex != null) {
			params.add("ListIndex");
			params.add(listIndex);
		}

		if (groupId != null) {
			params.add("groupId");
			params.add(groupId);
		}

		return StimateBinaryResponseReader.read(invokeHandleRequestRaw(module + "~SetParamProperty", params.toArray()).asNode()).result().to(RecordValueFiltered.class);
	}

	/**
	 * Устанавливает переданное значение состояния узла. Возвращается обновленный параметр.
	 * 
	 * @param path - путь к узлу дерева параметров
	 * @param id - id свойства
	 * @param state - значение состояния
	 */
	@DispatchGatewayRequiring
	public RecordValueFiltered setState(final String path, final String id, final int state) {
		// The module is fixed to "programs", ObjRef is sent as the integer 0, and TextChanged is
		// always 0, so only the check state changes.
		final List<Object> params = new ArrayList<>();
		params.add("Path");
		params.add(path);
		params.add("ID");
		params.add(id);
		params.add("ObjRef");
		params.add(0);
		params.add("CheckState");
		params.add(state);
		params.add("TextChanged");
		params.add(0);

		return invokeHandleRequestRaw("programs~SetParamProperty", params.toArray()).readBinary().result().to(RecordValueFiltered.class);
	}

	@DispatchGatewayRequiring
	public void stopProcess(final String path) {
		final List<Object> requestParams = new ArrayList<>();
		requestParams.add("path");
		requestParams.add(path);

		// The response is not read; the method returns as soon as the call returns.
		invokeHandleRequestRaw("programs~StopProcess", requestParams.toArray());
	}

	@DispatchGatewayRequiring
	private StimateAsyncResponse<RecordValueFiltered> endEditParamProperty(final Node node, final StimateAsyncCallContext ctx) {
		// Decodes the whole result as a RecordValueFiltered, the same way setParamProperty decodes
		// its synchronous response.
		return createStimateAsyncResponse(StimateBinaryResponseReader.read(node).result().to(RecordValueFiltered.class));
	}


	@DispatchGatewayRequiring
	private StimateAsyncResponse<RecordValue[]> endSendCommandAsyncReturnRecordValuesFromAttribute(final Node node,
			final StimateAsyncCallContext ctx) {
		// The node path comes from the "path_SARC" entry written by
		// beginSendCommandAsyncReturnRecordValuesFromAttribute.
		return createStimateAsyncResponse(ComGatewayHelper.getRecordValuesFromRawAttributes( StimateBinaryResponseReader.read(node).result(), ctx.getData().get("path_SARC")));
	}

	@DispatchGatewayRequiring
	private StimateAsyncResponse<String> endSendCommandReturnStringFromAttributeAsync(final Node node, final StimateAsyncCallContext ctx) {
		final String path = ctx.getData().get("path_SARC");
		final String attribute = ctx.getData().get("attribute_SARC");

		StimateBinaryResponseObject so = StimateBinaryResponseReader.read(node).result();
		if (!Strings.isNullOrEmpty(path)) {
			so = so.object(path);
		}
		// Both the node and its attribute must exist; otherwise the response carries null.
		if (so.exists() && so.attr(attribute).exists()) {
			return createStimateAsyncResponse(so.attr(attribute).string());
		}

		return createStimateAsyncResponse(null);
	}

	@DispatchGatewayRequiring
	private <T> StimateAsyncResponse<T> endSendCommandWithResultAsync(final Node node, final StimateAsyncCallContext ctx) {
		final String path = ctx.getData().get("path_SARC");
		final String className = ctx.getData().get("className_SARC");

		StimateBinaryResponseObject so = StimateBinaryResponseReader.read(node).result();
		if (!Strings.isNullOrEmpty(path)) {
			so = so.object(path);
		}

		if (so.exists()) {
			try {
				// getName and getCanonicalName are the same for Void, so a begin call made with
				// Void.class matches here and gives a null result without converting anything.
				if (Void.class.getCanonicalName().equals(className)) {
					return createStimateAsyncResponse(null);
				} else {
					// The class is rebuilt from the stored name, and the unchecked cast relies on
					// the begin call having stored the name of T.
					return createStimateAsyncResponse((T) so.to(Class.forName(className)));
				}
			} catch (ClassNotFoundException e) {
				// If the class cannot be loaded, the stack trace is printed and control falls
				// through to the null response below.
				e.printStackTrace();
			}
		}

		return createStimateAsyncResponse(null);
	}

	@DispatchGatewayRequiring
	private StimateAsyncResponse<RecordValueFiltered> endSetParamProperty(final Node node) {
		// Unlike the other end methods, this one takes no context because it needs no stored
		// arguments.
		return createStimateAsyncResponse(StimateBinaryResponseReader.read(node).result().to(RecordValueFiltered.class));
	}

}
