package ru.ralvotec.abi.data.client;

import javax.validation.ConstraintViolationException;

import org.hibernate.validator.internal.engine.ConstraintViolationImpl;
import org.hibernate.validator.internal.engine.path.PathImpl;

import ru.ralvotec.common.gwt.client.rpc.serialization.SerializationPolicyExtender;
import ru.ralvotec.common.gwt.client.rpc.serialization.Whitelist;

/**
 * Adds these validation types, and types under the ru.ralvotec package, to the GWT RPC
 * serialization whitelist.
 */
@Whitelist(include = "ru.ralvotec", value = {ConstraintViolationImpl.class, PathImpl.class,
        ConstraintViolationException.class})
public interface WorkspaceDataSerializationPolicy extends SerializationPolicyExtender {

}
