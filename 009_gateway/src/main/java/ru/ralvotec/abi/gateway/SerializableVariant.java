/*
 * Empty class with no fields or methods; it supplies only a type.
 */
package ru.ralvotec.abi.gateway;

public class SerializableVariant {
}
