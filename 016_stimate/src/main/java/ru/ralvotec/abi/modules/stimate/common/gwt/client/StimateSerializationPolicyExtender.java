/*
 * Marker interface whose @Whitelist extends the client RPC serialization policy with three
 * exception classes and the types under the ru.ralvotec.abi.modules.stimate package.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client;

import ru.ralvotec.abi.common.gwt.client.RpcException;
import ru.ralvotec.abi.gateway.shared.GatewayException;
import ru.ralvotec.common.gwt.client.rpc.serialization.SerializationPolicyExtender;
import ru.ralvotec.common.gwt.client.rpc.serialization.Whitelist;

@Whitelist(value = { GatewayException.class, RpcException.class,
		ru.ralvotec.abi.modules.security.SecurityException.class }, include = "ru.ralvotec.abi.modules.stimate")
public interface StimateSerializationPolicyExtender extends SerializationPolicyExtender {

}
