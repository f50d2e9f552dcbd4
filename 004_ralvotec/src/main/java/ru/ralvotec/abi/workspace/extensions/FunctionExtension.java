/*
 * Extension that is also a java.util.function.Function from T to R.
 */
package ru.ralvotec.abi.workspace.extensions;

import java.util.function.Function;

public interface FunctionExtension<T, R> extends Extension, Function<T, R> {

}
