/*
 * Declares no members, so nothing in it can be called.
 */
package ru.ralvotec.common.gwt.shared.future.util;

public class FunctionUtils {

}
