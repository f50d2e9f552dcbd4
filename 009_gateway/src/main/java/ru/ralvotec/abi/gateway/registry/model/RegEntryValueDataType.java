/*
 * convertInfoToString picks these constants by ordinal from numeric codes, so reordering them
 * changes the meaning of stored codes.
 */
package ru.ralvotec.abi.gateway.registry.model;

public enum RegEntryValueDataType {
	Unknown, Integer, Double, String, Logical, Binary, Table, Programm, Icon;
}
