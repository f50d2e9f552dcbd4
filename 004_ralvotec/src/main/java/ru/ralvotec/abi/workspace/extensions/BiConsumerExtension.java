/*
 * Extension that takes two arguments and returns nothing.
 */
package ru.ralvotec.abi.workspace.extensions;

public interface BiConsumerExtension<T1, T2> extends Extension {

    void consume(T1 arg1, T2 arg2);

}
