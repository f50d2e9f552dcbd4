/*
 * Builds by hand a GWT RPC payload for TableRpc.sendCommandReturnRecordSetWrapperAsync and decodes
 * it with RPC.decodeRequest, using a permissive serialization policy. It then checks that the
 * decoded RpcRequest keeps its module, token and the String[] Selection parameter.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gwt.user.client.rpc.SerializationException;
import com.google.gwt.user.server.rpc.RPC;
import com.google.gwt.user.server.rpc.SerializationPolicy;
import com.google.gwt.user.server.rpc.impl.SerializabilityUtil;

import org.junit.jupiter.api.Test;

import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.TableRpc;
import ru.ralvotec.common.gwt.client.rpc.RpcMap;

/**
 * A grid's tool button request, as the browser writes it, reaches the server with its name and the
 * selected ids (a String[] parameter).
 */
class TableRpcRequestDecodingTest {

	/**
	 * Serializes and deserializes the fields of every class except Object, and its validate
	 * methods accept every class. This lets decoding go ahead without a generated policy file.
	 */
	private static final SerializationPolicy POLICY = new SerializationPolicy() {
		@Override
		public boolean shouldDeserializeFields(Class<?> clazz) {
			return clazz != null && clazz != Object.class;
		}

		@Override
		public boolean shouldSerializeFields(Class<?> clazz) {
			return shouldDeserializeFields(clazz);
		}

		@Override
		public void validateDeserialize(Class<?> clazz) {
		}

		@Override
		public void validateSerialize(Class<?> clazz) {
		}
	};

	/**
	 * GWT RPC names a type as the class name, a slash and a signature computed from its
	 * serializable fields under a policy. The same POLICY is used here and in decoding, so the
	 * signatures match.
	 */
	private static String type(Class<?> clazz) {
		return clazz.getName() + "/" + SerializabilityUtil.getSerializationSignature(clazz, POLICY);
	}

	@Test
	void toolButtonRequestKeepsItsNameAndSelection() throws SerializationException {
		// The string table, then the call: TableRpc.sendCommandReturnRecordSetWrapperAsync(request)
		// with request = RpcRequest("documents", "HandleToolButton") holding Selection = {"7"}.
		String payload = String.join("|", "7", "0", "12", "http://localhost/app/", "policy", TableRpc.class.getName(),
				"sendCommandReturnRecordSetWrapperAsync", type(RpcRequest.class), "documents", type(RpcMap.class),
				type(String.class), "Selection", type(String[].class), "7", "HandleToolButton",
				"1", "2", "3", "4", "1", "5", "5", "0", "0", "6", "7", "1", "8", "9", "10", "1", "11", "12", "");

		// The payload is the protocol version 7, flags 0, a table of 12 strings, and then
		// references to those strings by 1-based index, where 0 stands for null. The trailing
		// empty element ends the text with a separator. The resolver lambda returns POLICY for any
		// module URL and policy name.
		RpcRequest request = (RpcRequest) RPC.decodeRequest(payload, TableRpc.class, (url, name) -> POLICY).getParameters()[0];

		// Joining module and token gives one assertion that checks both fields together.
		assertEquals("documents~HandleToolButton", request.getModule() + "~" + request.getToken());
		assertArrayEquals(new String[] { "7" }, (String[]) request.getParameters().get("Selection"));
	}
}
