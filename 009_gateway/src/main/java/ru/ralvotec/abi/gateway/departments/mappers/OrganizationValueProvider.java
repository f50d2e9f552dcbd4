/*
 * Supplies a property value from a mapped node by pairing the node's first "OrgTypeCls" and
 * "OrgTypeClsName" attribute values into one RecordValue.
 */
package ru.ralvotec.abi.gateway.departments.mappers;

import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.MappingContext;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.mappers.NodeValueProvider;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.mappers.Property;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;

public class OrganizationValueProvider implements NodeValueProvider {

	@Override
	public Object get(MappingContext ctx, Node node, Property property) {
		// A missing node gives null rather than an empty RecordValue, so no value is set for the
		// property.
		if (node == null)
			return null;
		return new RecordValue(node.getAttributeFirstValue("OrgTypeCls"), node.getAttributeFirstValue("OrgTypeClsName"));
	}

}
