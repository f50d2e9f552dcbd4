/*
 * Reports whether binary data for a module and token pair goes to a file or a base64 string.
 */
package ru.ralvotec.abi.gateway.impl.com.async.binarydata;

public interface StimateBinaryDataHandleTypeService {
    BinaryDataHandleType getHandleType(final String module, final String token);
}
