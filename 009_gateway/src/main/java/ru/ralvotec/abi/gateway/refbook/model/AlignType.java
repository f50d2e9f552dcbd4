package ru.ralvotec.abi.gateway.refbook.model;

/**
 * Выравнивание текста.
 *
 */
public enum AlignType {

    /** К левому краю. */
    LEFT, 
    /** К центру. */
    CENTER, 
    /** К правому краю. */
    RIGHT
}
