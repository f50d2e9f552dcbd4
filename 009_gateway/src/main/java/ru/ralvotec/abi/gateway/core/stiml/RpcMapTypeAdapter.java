/*
 * Converts a string value written in java.util.Properties text form (key=value lines) into an
 * RpcMap for the STIML mapper. canAdapt accepts only strings, and get parses the text and copies
 * each parsed property into a new RpcMap.
 */
package ru.ralvotec.abi.gateway.core.stiml;

import com.google.common.base.Strings;

import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.MappingContext;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.adapters.TypeAdapter;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.mappers.Property;
import ru.ralvotec.common.gwt.client.rpc.RpcMap;

public class RpcMapTypeAdapter implements TypeAdapter<RpcMap> {

    @Override
    public RpcMap get(MappingContext ctx, Node node, Object value, Property property) {
        String propertiesString = (String) value;
        Properties properties = new Properties();
        // A null or empty string skips parsing and yields an empty RpcMap.
        if (!Strings.isNullOrEmpty(propertiesString)) {
            try {
                properties.load(new StringReader(propertiesString));
            } catch (IOException e) {
                // On a read failure the stack trace is printed and mapping continues with whatever
                // entries were loaded.
                e.printStackTrace();
            }
        }
        RpcMap rpcMap = new RpcMap();
        properties.entrySet().forEach(e -> rpcMap.put((String) e.getKey(), e.getValue()));
        return rpcMap;
    }

    @Override
    public boolean canAdapt(Object value) {
        return value instanceof String;
    }

}
