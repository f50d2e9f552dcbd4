/*
 * Lists the two protocol kinds, Json and Binary.
 */
package ru.ralvotec.abi.gateway.protocol;

public enum StimateProtocols {
    Json, Binary
}
