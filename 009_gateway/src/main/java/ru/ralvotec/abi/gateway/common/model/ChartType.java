/*
 * Lists the two chart styles that are offered: Bar and Lines.
 */
package ru.ralvotec.abi.gateway.common.model;

public enum ChartType {
	Bar, Lines;
}
