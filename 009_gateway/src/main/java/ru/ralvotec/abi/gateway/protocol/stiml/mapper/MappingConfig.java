package ru.ralvotec.abi.gateway.protocol.stiml.mapper;

import java.util.HashMap;
import java.util.Map;

import ru.ralvotec.abi.gateway.protocol.stiml.mapper.mappers.NodeValueProvider;

/**
 * Per-call overrides of the mapping: a mapper for a whole type, or a value provider for one field
 * of a type. For example {@code MappingConfig.create().whenType(BaseToolMetadata.class).use(mapper)}.
 */
public class MappingConfig {

	private final Map<Class<?>, NodeMapper> typeMappers = new HashMap<>();
	private final Map<String, NodeValueProvider> fieldProviders = new HashMap<>();

	public static MappingConfig create() {
		return new MappingConfig();
	}

	public TypeRule whenType(Class<?> cls) {
		return new TypeRule(cls);
	}

	/**
	 * The field is matched by its name in the given class or any subclass of it.
	 */
	public FieldRule whenField(Class<?> cls, String fieldName) {
		return new FieldRule(cls, fieldName);
	}

	public NodeMapper findMapper(Class<?> cls) {
		return typeMappers.get(cls);
	}

	public NodeValueProvider findValueProvider(Class<?> cls, String fieldName) {
		for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
			NodeValueProvider provider = fieldProviders.get(key(c, fieldName));
			if (provider != null) {
				return provider;
			}
		}
		return null;
	}

	private static String key(Class<?> cls, String fieldName) {
		return cls.getName() + "#" + fieldName;
	}

	public class TypeRule {
		private final Class<?> cls;

		private TypeRule(Class<?> cls) {
			this.cls = cls;
		}

		public MappingConfig use(NodeMapper mapper) {
			typeMappers.put(cls, mapper);
			return MappingConfig.this;
		}
	}

	public class FieldRule {
		private final Class<?> cls;
		private final String fieldName;

		private FieldRule(Class<?> cls, String fieldName) {
			this.cls = cls;
			this.fieldName = fieldName;
		}

		public MappingConfig use(NodeValueProvider provider) {
			fieldProviders.put(key(cls, fieldName), provider);
			return MappingConfig.this;
		}
	}
}
