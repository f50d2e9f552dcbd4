/*
 * Extension that is also a java.util.function.Supplier of T.
 */
package ru.ralvotec.abi.workspace.extensions;

import java.util.function.Supplier;

public interface SupplierExtension<T> extends Extension, Supplier<T> {

}
