/*
 * Extension that may supply an R for an argument A, with null meaning no answer.
 */
package ru.ralvotec.abi.workspace.extensions;

public interface ProviderExtension<R, A> extends Extension {

    R get(A a);

}
