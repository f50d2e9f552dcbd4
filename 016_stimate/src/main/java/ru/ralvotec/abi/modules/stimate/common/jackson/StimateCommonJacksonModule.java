/*
 * Bundles the node JSON serializer and deserializer into one Jackson module. Registering it on an
 * ObjectMapper lets Node values be written and read in the matching layout.
 */
package ru.ralvotec.abi.modules.stimate.common.jackson;

import com.fasterxml.jackson.databind.module.SimpleModule;

import ru.ralvotec.abi.gateway.protocol.stiml.Node;

public class StimateCommonJacksonModule extends SimpleModule {

	private static final long serialVersionUID = 1L;
	
	public StimateCommonJacksonModule(){
		addSerializer(Node.class, new NodeJsonSerializer());
		addDeserializer(Node.class, new NodeJsonDeserializer());
	}
}
