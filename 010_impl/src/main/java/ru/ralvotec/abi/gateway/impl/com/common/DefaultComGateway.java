/*
 * Turns RpcRequest objects into calls on the inherited raw-invoke methods. The target is the
 * module and token joined by "~", and the arguments are a flat list of alternating names and JSON
 * values built by getRequestParameters, which converts each value through castTypeJE. The
 * multi-request helpers send requests one after another in list order, and
 * sendCommandsWithResultInternal decodes only the last reply. The field-injected gson serializes
 * RecordSet and StimateIntermediateResponseParameter values during conversion.
 */
package ru.ralvotec.abi.gateway.impl.com.common;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

import ru.ralvotec.abi.gateway.common.model.RpcCommand;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.StimateAsyncResponse;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;
import ru.ralvotec.abi.gateway.impl.com.BaseComGatewayImpl;
import ru.ralvotec.abi.gateway.impl.com.StimateResponse;
import ru.ralvotec.abi.gateway.impl.com.refbook.gson.GsonBean;
import ru.ralvotec.abi.gateway.protocol.stiml.reader.StimateBinaryResponseObject;
import ru.ralvotec.abi.gateway.protocol.stiml.reader.StimateBinaryResponseReader;
import ru.ralvotec.abi.gateway.refbook.model.RecordSet;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.common.gwt.client.rpc.RpcMap;

public class DefaultComGateway extends BaseComGatewayImpl {

	@Autowired
	protected GsonBean gson;

	protected StimateResponse sendCommandInternal(RpcRequest rpcRequest) {
		return invokeHandleRequestRaw(rpcRequest.getModule() + "~" + rpcRequest.getToken(),
				getRequestParameters(rpcRequest));
	}

	/**
	 * Отправка запроса типа async (вызов с помощью
	 * {@link BaseComGatewayImpl#invokeAsyncHandleRequestRaw(String, Map, Object[])}
	 * 
	 * @param contextData доп данные контекста запроса
	 */
	protected <T> StimateAsyncResponse<T> sendCommandInternalAsync(RpcRequest rpcRequest,
			Map<String, String> contextData) {
		// The request's async map is copied so that merging contextData does not change the
		// request. Caller entries replace request entries that have the same key, and an empty
		// merged map is passed on as null.
		Map<String, String> asyncCallContextData = new HashMap<>(rpcRequest.getAsyncCallContextParams());
		if (contextData != null) {
			asyncCallContextData.putAll(contextData);
		}
		// The whole name/value list goes as one element of the Object array.
		return invokeAsyncHandleRequestRaw(rpcRequest.getModule() + "~" + rpcRequest.getToken(),
				asyncCallContextData.isEmpty() ? null : asyncCallContextData,
				new Object[] { getRequestParameters(rpcRequest) });
	}

	/**
	 * Replies of every request except the last are discarded. For an empty list the loop does not
	 * run and get(-1) throws IndexOutOfBoundsException.
	 */
	protected StimateResponse sendCommandsReturnLastResult(List<RpcRequest> rpcRequests) {
		int count = rpcRequests.size();
		for (int i = 0; i < count - 1; i++) {
			sendCommandInternal(rpcRequests.get(i));
		}
		return sendCommandInternal(rpcRequests.get(rpcRequests.size() - 1));
	}

	/**
	 * A null or empty path maps the whole result object. Otherwise the named child object is
	 * mapped, and null is returned when that object does not exist.
	 */
	protected <T> T sendCommandsWithResultInternal(Class<T> clazz, List<RpcRequest> rpcRequests, String path) {
		StimateBinaryResponseObject so = StimateBinaryResponseReader.read(sendCommandsReturnLastResult(rpcRequests).asNode()).result();
		if (!Strings.isNullOrEmpty(path)) {
			so = so.object(path);
		}
		return so.exists() ? so.to(clazz) : null;
	}

	protected void sendListCommandIternal(List<RpcRequest> rpcRequests) {
		for (RpcRequest request : rpcRequests) {
			sendCommandInternal(request);
		}
	}

	/**
	 * Check order decides the JSON shape. A String[] is matched before Object[], so {"a","b"}
	 * becomes the single string "a,b", while other arrays and lists become JSON arrays converted
	 * element by element. Map and RpcMap entries with null values are left out, and any unmatched
	 * type falls back to toString().
	 */
	private JsonElement castTypeJE(Object o) {
		if (o instanceof Boolean)
			return new JsonPrimitive((Boolean) o);
		if (o instanceof Number)
			return new JsonPrimitive((Number) o);
		if (o instanceof Character)
			return new JsonPrimitive((Character) o);
		if (o instanceof JsonElement)
			return (JsonElement) o;
		if (o instanceof RecordSet) {
			return gson.toJsonTree((RecordSet) o);
		}
		if (o instanceof RecordValue) {
			RecordValue recordValue = (RecordValue) o;
			// A RecordValue without an id becomes its text alone, and a null text becomes "". With
			// an id it becomes an object with "id" and "text" members.
			if (Strings.isNullOrEmpty(recordValue.getId())) {
				return new JsonPrimitive(recordValue.getText() != null ? recordValue.getText() : "");
			} else {
				JsonObject jsonObject = new JsonObject();
				jsonObject.add("id", new JsonPrimitive(recordValue.getId()));
				jsonObject.add("text", new JsonPrimitive(recordValue.getText() != null ? recordValue.getText() : ""));
				return jsonObject;
			}
		}
		if (o instanceof String[])
			return new JsonPrimitive(Joiner.on(",").join((String[]) o));
		if (o instanceof List) {
			return castTypeJE(((List<?>) o).toArray());
		}
		if (o instanceof Object[]) {
			JsonArray ar = new JsonArray();
			for (Object oo : (Object[]) o) {
				ar.add(castTypeJE(oo));
			}
			return ar;
		}
		if (o instanceof Map) {
			JsonObject c = new JsonObject();
			for (Map.Entry<String, Object> e : ((Map<String, Object>) o).entrySet()) {
				if (e.getValue() != null)
					c.add(e.getKey(), castTypeJE(e.getValue()));
			}
			return c;
		}
		if (o instanceof RpcMap) {
			JsonObject c = new JsonObject();
			for (Map.Entry<String, Object> e : ((RpcMap) o).entrySet()) {
				if (e.getValue() != null)
					c.add(e.getKey(), castTypeJE(e.getValue()));
			}
			return c;
		}
		if (o instanceof StimateIntermediateResponseParameter) {
			return gson.toJsonTree((StimateIntermediateResponseParameter) o);
		}

		return new JsonPrimitive(o.toString());
	}

	/**
	 * Builds [name1, value1, name2, value2, ..., "CONTENT", {...}], and a parameter whose value is
	 * null is dropped together with its name. For example, ObjType=5 with command GetFields gives
	 * ["ObjType", 5, "CONTENT", {"command":"GetFields"}].
	 */
	private List<Object> getRequestParameters(RpcRequest rpcRequest) {
		List<Object> requestParams = new ArrayList<>(0);
		if (rpcRequest.getParameters() != null) {
			for (Map.Entry<String, Object> p : rpcRequest.getParameters().entrySet()) {
				if (p.getValue() != null) {
					requestParams.add(p.getKey());
					requestParams.add(castTypeJE(p.getValue()));
				}
			}
		}

		if (rpcRequest.getCommand() != null) {
			RpcCommand command = rpcRequest.getCommand();
			JsonObject content = new JsonObject();
			// "command" is written first, so a content entry with the same key replaces it,
			// because JsonObject.add overwrites existing members.
			if (!Strings.isNullOrEmpty(command.getCommandName())) {
				content.add("command", new JsonPrimitive(command.getCommandName()));
			}
			for (Map.Entry<String, Object> cc : command.getCommandContent().entrySet()) {
				if (cc.getValue() != null) {
					content.add(cc.getKey(), castTypeJE(cc.getValue()));
				}
			}
			requestParams.add("CONTENT");
			requestParams.add(content);
		}

		return requestParams;
	}
}
