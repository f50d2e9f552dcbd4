/*
 * Declares two ways to fetch object groups: by module, section, object type and filter text, or
 * from a request template.
 */
package ru.ralvotec.abi.gateway.common;

import ru.ralvotec.abi.gateway.common.model.ObjectGroups;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;

public interface ObjectGroupsGateway {
	public ObjectGroups getFilteredObjectGroups(String module, String sectionId, String objType, String filter);

	public ObjectGroups getGroupTree(RpcRequest requestTemplate);
}
