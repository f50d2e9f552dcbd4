/*
 * Declares an empty public class with no fields, methods or behavior.
 */
package ru.ralvotec.abi.common.gwt.server.rpc;

public class BaseRpcServiceImpl {
}
