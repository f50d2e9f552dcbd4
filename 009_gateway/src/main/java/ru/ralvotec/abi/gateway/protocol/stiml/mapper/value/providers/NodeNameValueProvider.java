package ru.ralvotec.abi.gateway.protocol.stiml.mapper.value.providers;

import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.MappingContext;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.mappers.NodeValueProvider;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.mappers.Property;

/**
 * Провайдер для получения (маппинга) в значение свойства или аргумента
 * наименования узла STIML 
 */
public class NodeNameValueProvider implements NodeValueProvider 
{
    // единственный экземпляр
    private static NodeNameValueProvider instance = new NodeNameValueProvider(); 
    
    /**
     * Возвращает наименование узла
     */
    @Override
    public Object get(MappingContext ctx, Node node, Property property) 
    {
        // A null node maps to null instead of failing, so a missing STIML node leaves the property
        // or argument empty.
        return node != null ? node.getName() : null;
    }
    
    /**
     * Возвращает экземпляр провайдера значения
     * @return
     */
    public static NodeNameValueProvider get() 
    {
        // The provider keeps no state, so one shared instance serves every mapping.
        return instance;
    }
}
