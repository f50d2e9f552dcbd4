package ru.ralvotec.abi.gateway.protocol.stiml.mapper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.adapters.TypeAdaptersRegistry;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.annotations.StimlNodeMapper;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.mappers.DefaultNodeMapper;

/**
 * Maps STIML nodes to model objects. The mapper of a class is, in order: the one set for it in
 * the current {@link MappingConfig}, the one named by its {@link StimlNodeMapper} annotation, the
 * {@link DefaultNodeMapper} (fields by name from attributes and child nodes).
 */
public class StimlMappingEngine {

	private static final NodeMapper DEFAULT_MAPPER = new DefaultNodeMapper();

	private final TypeAdaptersRegistry typeAdapters = new TypeAdaptersRegistry();
	private final Map<Class<?>, Object> instances = new ConcurrentHashMap<>();
	private MappingConfig config;

	public MappingConfig getConfig() {
		return config;
	}

	public void setConfig(MappingConfig config) {
		this.config = config;
	}

	@SuppressWarnings("unchecked")
	public <T> T map(Node node, Class<? extends T> cls) {
		if (node == null) {
			return null;
		}
		if (cls.isAssignableFrom(Node.class)) {
			return (T) node;
		}
		if (cls == String.class) {
			// a string item of an array: the node's content, or its name when it has none
			return (T) (node.getContent() != null ? node.getContent() : node.getName());
		}
		return findMapper(cls).map(new MappingContext(this, config, typeAdapters), node, cls);
	}

	private NodeMapper findMapper(Class<?> cls) {
		NodeMapper mapper = config != null ? config.findMapper(cls) : null;
		if (mapper != null) {
			return mapper;
		}
		StimlNodeMapper annotation = cls.getAnnotation(StimlNodeMapper.class);
		if (annotation != null) {
			// a fresh mapper per call, as NodeMapperTypeAdapter does
			return newInstance(annotation.value());
		}
		return DEFAULT_MAPPER;
	}

	/**
	 * A shared instance of a stateless helper class (value provider).
	 */
	@SuppressWarnings("unchecked")
	<T> T instance(Class<T> cls) {
		return (T) instances.computeIfAbsent(cls, StimlMappingEngine::newInstance);
	}

	private static <T> T newInstance(Class<T> cls) {
		try {
			java.lang.reflect.Constructor<T> constructor = cls.getDeclaredConstructor();
			constructor.setAccessible(true);
			return constructor.newInstance();
		} catch (ReflectiveOperationException e) {
			throw new StimlMapperException(String.format("Can not create instance of [%s]", cls.getName()), e);
		}
	}
}
