/*
 * Extension that maps a list of T to a list of subtype M.
 */
package ru.ralvotec.abi.workspace.extensions;

import java.util.List;

public interface ListTransformExtension<T, M extends T> extends Extension {

    List<M> transform(List<T> original);

}
