/*
 * Contract for registry access: it looks up entry and classifier values by module and path or
 * name, reads and saves raw byte values, returns grid metadata, and exports or imports a node as
 * bytes.
 */
package ru.ralvotec.abi.gateway.registry;

import ru.ralvotec.abi.gateway.core.model.SimpleTableMetadata;
import ru.ralvotec.abi.gateway.registry.exception.RegEntryNotFoundException;

public interface RegistryGateway {

	String getRegEntryValue(String module, String moduleRegistryPath) throws  RegEntryNotFoundException;
	String getClassifierEntryValue(String module, String classifierName, String paramName) throws  RegEntryNotFoundException;
	String getClassifierName(String objType);
	SimpleTableMetadata getRegEntryGridMetadata();
	void saveRegEntryValue(String module, String id, byte[] bytes);
	byte[] getRegEntryRawValue(String module, String id); 
	byte[] exportRegistryNode(String module, String nodeId);
	void importRegistryNode(String module, byte[] bytes);

}
