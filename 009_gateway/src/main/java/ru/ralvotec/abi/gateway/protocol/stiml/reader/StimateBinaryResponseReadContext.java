/*
 * Holds the root node of one parsed response and one mapping engine, which is created with the
 * context and returned by every getStimlMapper call.
 */
package ru.ralvotec.abi.gateway.protocol.stiml.reader;

import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.MappingConfig;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.StimlMappingEngine;

public class StimateBinaryResponseReadContext
{
    private final Node root;
    private StimlMappingEngine mapperDecorator;
    
    public StimateBinaryResponseReadContext(Node root)
    {
        mapperDecorator = new StimlMappingEngine();
        this.root = root;
    }
    
    public Node getRoot()
    {
        return root;
    }

    public StimlMappingEngine getStimlMapper(MappingConfig mapperConfig)
    {
        // Overwrites the shared engine's config on each call, so the config from the most recent
        // call is the one in effect.
        mapperDecorator.setConfig(mapperConfig);
        return mapperDecorator;
    }
}
