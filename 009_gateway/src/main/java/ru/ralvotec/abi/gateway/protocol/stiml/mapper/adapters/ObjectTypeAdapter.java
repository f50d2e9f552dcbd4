package ru.ralvotec.abi.gateway.protocol.stiml.mapper.adapters;

// just returns value to set
public class ObjectTypeAdapter extends SimpleTypeAdapter<Object> {

}
