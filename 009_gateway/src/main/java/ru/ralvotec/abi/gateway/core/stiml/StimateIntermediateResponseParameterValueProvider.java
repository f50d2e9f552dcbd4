/*
 * Supplies a property value by mapping the given node to a StimateIntermediateResponseParameter
 * through the context's mapping facade, so whatever mapper the facade uses for that type does the
 * work; a null node yields null rather than an empty parameter.
 */
package ru.ralvotec.abi.gateway.core.stiml;

import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;
import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.MappingContext;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.mappers.NodeValueProvider;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.mappers.Property;

public class StimateIntermediateResponseParameterValueProvider implements NodeValueProvider {

    @Override
    public Object get(MappingContext ctx, Node node, Property property) {
        return node != null ? ctx.getMappingFacade().map(node, StimateIntermediateResponseParameter.class) : null;

    }
}
