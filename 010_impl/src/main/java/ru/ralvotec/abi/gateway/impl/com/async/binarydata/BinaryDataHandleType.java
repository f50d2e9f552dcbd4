package ru.ralvotec.abi.gateway.impl.com.async.binarydata;

/**
 * How the binary node payload of an intermediate response is handed on.
 */
public enum BinaryDataHandleType {
    FILE,//into file
    /**
     * 300 bytes encode to 400 characters.
     */
    STRING_BASE64 //base64 string; base64 is bloating 33%.
}
