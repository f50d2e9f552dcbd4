package ru.ralvotec.common.gwt.client.rpc.serialization;

/**
 * Implemented by class, which should define it self with @Whitelist annotation to add include or
 * whitelist of classes to client-server rpc.
 */
public interface SerializationPolicyExtender {

}
