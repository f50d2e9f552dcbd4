package ru.ralvotec.abi.gateway.protocol.stiml.mapper;

import ru.ralvotec.abi.gateway.protocol.stiml.mapper.adapters.TypeAdapter;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.adapters.TypeAdaptersRegistry;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.annotations.StimlValueProvider;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.mappers.DefaultNodeValueProvider;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.mappers.NodeValueProvider;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.mappers.Property;

/**
 * What a mapper needs while it maps one tree: the engine to map nested nodes with, and the
 * lookup of value providers and type adapters for a property.
 */
public class MappingContext {

	private static final NodeValueProvider DEFAULT_VALUE_PROVIDER = new DefaultNodeValueProvider();

	private final StimlMappingEngine engine;
	private final MappingConfig config;
	private final TypeAdaptersRegistry typeAdapters;

	public MappingContext(StimlMappingEngine engine, MappingConfig config, TypeAdaptersRegistry typeAdapters) {
		this.engine = engine;
		this.config = config;
		this.typeAdapters = typeAdapters;
	}

	public StimlMappingEngine getMappingFacade() {
		return engine;
	}

	/**
	 * In order: a provider set for the field in the mapping config, the provider named by the
	 * field's {@link StimlValueProvider} annotation, the default provider.
	 */
	public NodeValueProvider findValueProvider(Property property) {
		if (config != null && property.getTarget() != null) {
			NodeValueProvider provider = config.findValueProvider(property.getTarget().getClass(), property.getName());
			if (provider != null) {
				return provider;
			}
		}
		StimlValueProvider annotation = property.getAnnotation(StimlValueProvider.class);
		if (annotation != null) {
			return engine.instance(annotation.value());
		}
		return DEFAULT_VALUE_PROVIDER;
	}

	public TypeAdapter<?> findTypeAdapter(Property property, Object value) {
		return typeAdapters.get(property, value);
	}
}
