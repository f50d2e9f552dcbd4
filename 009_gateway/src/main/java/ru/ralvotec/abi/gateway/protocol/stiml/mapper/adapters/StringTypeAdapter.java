/*
 * Passes values through as String; canAdapt accepts only null or strings.
 */
package ru.ralvotec.abi.gateway.protocol.stiml.mapper.adapters;

class StringTypeAdapter extends SimpleTypeAdapter<String> {

}
