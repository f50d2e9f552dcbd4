/*
 * Maps a node with the classifier metadata mapper, then turns the groups flag on when the node has
 * a "Groups" attribute.
 */
package ru.ralvotec.abi.gateway.departments.model;

import ru.ralvotec.abi.gateway.core.stiml.ClassifierMetadataMapper;
import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.MappingContext;

public class DepartmentsTableMetadataMapper extends ClassifierMetadataMapper {

	@SuppressWarnings("unchecked")
	@Override
	public <T> T map(MappingContext ctx, Node node, Class<? extends T> cls) {
		// The cast requires the parent mapper to have built a DepartmentsTableMetadata from cls.
		DepartmentsTableMetadata result = (DepartmentsTableMetadata)super.map(ctx, node, cls);
		if (node.hasAttribute("Groups"))
			result.setGroupsEnabled(true);
		return (T)result;
	}
	
}
