/*
 * Extension that takes one value and returns nothing.
 */
package ru.ralvotec.abi.workspace.extensions;

public interface ConsumerExtension<T> extends Extension {


    void consume(T t);

}
