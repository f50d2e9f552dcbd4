/*
 * Reads metadata for an entity class from annotations on the class and its fields, and grid
 * metadata from a JSON resource whose path comes from that annotation data, caching each result
 * per class in concurrent maps. getEntityGridMetadata goes through getEntityMetadata to find the
 * resource path, loads the text with getResourceAsString, parses it with the injected GsonBean,
 * and then fills enum-typed columns with their value lists. getColumnMetadata and
 * getColumnMetadataFieldNames build a field-name lookup and an ordered name array from the cached
 * grid metadata. No entry is removed from these caches in this class, so each class is read once
 * and later callers get the same shared objects.
 */
package ru.ralvotec.abi.modules.stimate.config.service.impl;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.util.ReflectionUtils;

import ru.ralvotec.abi.gateway.impl.com.StimateResponse;
import ru.ralvotec.abi.gateway.impl.com.refbook.gson.GsonBean;
import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.modules.stimate.config.entity.adapters.property.PropertyValueAdapter;
import ru.ralvotec.abi.modules.stimate.config.entity.dao.EntityDAO;
import ru.ralvotec.abi.modules.stimate.config.entity.factory.EntityFactory;
import ru.ralvotec.abi.modules.stimate.config.entity.recordvaluesdatasources.RecordValuesDatasource;
import ru.ralvotec.abi.modules.stimate.config.gwt.shared.exception.EntityMetadataProviderException;
import ru.ralvotec.abi.modules.stimate.config.gwt.shared.grid.EntitiesGridMetadata;
import ru.ralvotec.abi.modules.stimate.config.gwt.shared.model.Identified;
import ru.ralvotec.abi.modules.stimate.config.service.EntityMetadataProvider;
import ru.ralvotec.abi.modules.stimate.dashboard.gwt.shared.enums.BaseEnumWithNote;
import ru.ralvotec.abi.modules.stimate.entity.annotation.EntityGridMetadata;

@Service
@Lazy
public class EntityMetadataProviderImpl implements EntityMetadataProvider {

	/**
	 * Selects fields that carry the PropertyMetadata annotation, so the callback in
	 * readEntityMetadata can read that annotation without a null check.
	 */
	private static final ReflectionUtils.FieldFilter PROPERTY_METADATA_ANNOTATION_FIELD_FILTER = new ReflectionUtils.FieldFilter() {

		@Override
		public boolean matches(Field field) {
			return field.isAnnotationPresent(ru.ralvotec.abi.modules.stimate.entity.annotation.PropertyMetadata.class);
		}
	};

	private final GsonBean gson;

	/**
	 * Each cache is keyed by entity class and filled lazily on the first request for that class.
	 */
	private final Map<Class<?>, EntityMetadata> entityMetadataCashe = new ConcurrentHashMap<>();
	private final Map<Class<?>, EntitiesGridMetadata> gridMetadataCashe = new ConcurrentHashMap<>();
	private final Map<Class<?>, Map<String, ColumnMetadata>> columnsMetadataCashe = new ConcurrentHashMap<>();
	private final Map<Class<?>, String[]> columnsMetadataFieldNamesCashe = new ConcurrentHashMap<>();
	private ApplicationContext ac;

	@Autowired
	public EntityMetadataProviderImpl(GsonBean gson) {
		this.gson = gson;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * ru.ralvotec.abi.modules.stimate.config.service.EntityMetadataProvider#getEntityMetadata
	 * (java.lang.Class)
	 */
	@Override
	public EntityMetadata getEntityMetadata(Class<?> entityClass) {
		// readEntityMetadata always returns a new object, even for a class with no annotations, so
		// the get below finds an entry.
		if (!entityMetadataCashe.containsKey(entityClass)) {
			entityMetadataCashe.put(entityClass, readEntityMetadata(entityClass));
		}

		return entityMetadataCashe.get(entityClass);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * ru.ralvotec.abi.modules.stimate.config.service.EntityMetadataProvider#getEntityGridMetadata
	 * (java.lang.Class)
	 */
	@Override
	public <T extends Identified> EntitiesGridMetadata getEntityGridMetadata(Class<T> entityClass) {
		// On the first request the resource is read and parsed, and prepareEnumValues fills in
		// enum values on that same object before it is cached. Later callers therefore share one
		// mutable instance.
		if (!gridMetadataCashe.containsKey(entityClass)) {
			gridMetadataCashe.put(entityClass, prepareEnumValues(entityClass, readEntityGridMetadata(entityClass)));
		}
		EntitiesGridMetadata entityGridMetadata = gridMetadataCashe.get(entityClass);
		if (entityGridMetadata == null) {
			throw new EntityMetadataProviderException(String.format("Для сущности %s не заданы метаданные", entityClass));
		}
		return entityGridMetadata;
	}

	/**
	 * Columns are grouped by field name first, because several columns may point at one field and
	 * each needs the values. ReflectionUtils.doWithFields then walks the class and its
	 * superclasses. The filter passes only enum fields that some column names, so cmList is never
	 * null in the callback. Example: two columns with fieldName "status" on an enum field with
	 * constants A and B both get [("0","A"), ("1","B")].
	 */
	private EntitiesGridMetadata prepareEnumValues(final Class<?> entityClass, EntitiesGridMetadata entityGridMetadata) {
		final Map<String, List<ColumnMetadata>> fieldNames = new HashMap<>();
		for (ColumnMetadata cm : entityGridMetadata.getColumns()) {
			if (!fieldNames.containsKey(cm.getFieldName()))
				fieldNames.put(cm.getFieldName(), new ArrayList<ColumnMetadata>());
			fieldNames.get(cm.getFieldName()).add(cm);
		}

		ReflectionUtils.doWithFields(entityClass, new ReflectionUtils.FieldCallback() {
			@SuppressWarnings({ "unchecked", "rawtypes" })
			@Override
			public void doWith(Field field) throws IllegalArgumentException, IllegalAccessException {
				List<ColumnMetadata> cmList = fieldNames.get(field.getName());

				for (ColumnMetadata cm : cmList) {
					// ENUM
					cm.setValues(createEnumValues((Class) field.getType()));
				}
			}
		}, new ReflectionUtils.FieldFilter() {
			@Override
			public boolean matches(Field field) {
				return fieldNames.containsKey(field.getName()) && field.getType().isEnum();
			}
		});

		return entityGridMetadata;
	}

	/**
	 * Builds one RecordValue per constant, in declaration order. The key is the ordinal as a
	 * string, and the text is note() for BaseEnumWithNote constants, otherwise name(). Example: a
	 * third constant named X without a note becomes ("2", "X").
	 */
	protected RecordValue[] createEnumValues(Class<Enum<?>> type) {
		RecordValue[] result = new RecordValue[type.getEnumConstants().length];

		for (int i = 0; i < result.length; i++) {
			Enum<?> enumValue = type.getEnumConstants()[i];

			String text;
			if (enumValue instanceof BaseEnumWithNote) {
				text = ((BaseEnumWithNote) enumValue).note();
			} else {
				text = enumValue.name();
			}

			result[i] = new RecordValue(String.valueOf(enumValue.ordinal()), text);
		}

		return result;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private EntityMetadata readEntityMetadata(Class<?> entityClass) {
		String metadataPath = null;
		Class<? extends EntityFactory<?>> entityFactory = null;
		Class<? extends RecordValuesDatasource> recordValuesDatasource = null;
		Class<? extends EntityDAO<?>> entityDAOClass = null;
		EntityAdapterMetadata entityAdapterMetadata = null;
		final Map<String, PropertyMetadata> propertyMetadatas = new HashMap<>();

		if (entityClass.isAnnotationPresent(ru.ralvotec.abi.modules.stimate.entity.annotation.EntityFactory.class)) {
			entityFactory = entityClass.getAnnotation(ru.ralvotec.abi.modules.stimate.entity.annotation.EntityFactory.class).value();
		}
		
		if (entityClass.isAnnotationPresent(EntityGridMetadata.class)) {
			EntityGridMetadata annotation = entityClass.getAnnotation(EntityGridMetadata.class);
			metadataPath = annotation.metadataPath();
			recordValuesDatasource = annotation.recordValuesDatasource();
			entityAdapterMetadata = new EntityAdapterMetadata(annotation.entityAdapter().recordTitle(), (Class) annotation
					.entityAdapter().value());
		}

		if (entityClass.isAnnotationPresent(ru.ralvotec.abi.modules.stimate.entity.annotation.EntityDAO.class)) {
			entityDAOClass = entityClass.getAnnotation(ru.ralvotec.abi.modules.stimate.entity.annotation.EntityDAO.class).value();
		}

		// The walk visits the class's own fields before those of its superclasses. A later field
		// whose property id repeats an earlier one replaces it in the map.
		ReflectionUtils.doWithFields(entityClass, new ReflectionUtils.FieldCallback() {
			@Override
			public void doWith(Field field) throws IllegalArgumentException, IllegalAccessException {
				ru.ralvotec.abi.modules.stimate.entity.annotation.PropertyMetadata annotation = field
						.getAnnotation(ru.ralvotec.abi.modules.stimate.entity.annotation.PropertyMetadata.class);
				Class<? extends PropertyValueAdapter> valueAdapter = annotation.valueAdapter();
				EntityMetadataProvider.PropertyMetadata pm = new EntityMetadataProvider.PropertyMetadata(field.getName(),
																										valueAdapter,
																										annotation.convertNullEnabled());
				propertyMetadatas.put(pm.getPropertyId(), pm);
			}
		}, PROPERTY_METADATA_ANNOTATION_FIELD_FILTER);

		EntityMetadata entityMetadata = new EntityMetadata((Class) entityClass, entityDAOClass, metadataPath,
															recordValuesDatasource, entityAdapterMetadata, entityFactory,
															propertyMetadatas);
		return entityMetadata;
	}

	/**
	 * Fails with EntityMetadataProviderException when no metadata path is set or the resource
	 * cannot be found. Otherwise the JSON is wrapped in a StimateResponse and its result is
	 * converted to EntitiesGridMetadata.
	 */
	private <T extends Identified> EntitiesGridMetadata readEntityGridMetadata(Class<T> entityClass) {
		String resourceName = getEntityMetadata(entityClass).getFieldsMetadataPath();
		if (Strings.isNullOrEmpty(resourceName)) {
			throw new EntityMetadataProviderException("Не заданы метаданные построения грида для сущности ["
					+ entityClass.getName() + "]");
		}

		// Class.getResourceAsStream resolves a relative name against the entity class's package,
		// and a name starting with "/" from the classpath root.
		String resourceAsString = getResourceAsString(entityClass, resourceName);

		if (resourceAsString == null) {
			throw new EntityMetadataProviderException("Не найдены метаданные [" + resourceName + "]");
		}
		return gson.read(new StimateResponse(resourceAsString)).result().to(EntitiesGridMetadata.class);
	}

	/**
	 * Returns null for a missing resource. It reads the whole stream as UTF-8, wraps an
	 * IOException in a RuntimeException, and closes the stream in every case. A null class fails
	 * the Preconditions check with NullPointerException.
	 */
	public static String getResourceAsString(Class<?> cls, String resourceName) {
		Preconditions.checkNotNull(cls);

		InputStream in = (cls.getResourceAsStream(resourceName));
		if (in == null) {
			return null;
		}
		try {
			return IOUtils.toString(in, "utf-8");
		} catch (IOException e) {
			throw new RuntimeException(
					"Error while getting resource [" + resourceName + "] for class [" + cls.getName() + "]", e);
		} finally {
			IOUtils.closeQuietly(in);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * ru.ralvotec.abi.modules.stimate.config.service.EntityMetadataProvider#getColumnMetadata
	 * (java.lang.Class)
	 */
	@Override
	public Map<String, ColumnMetadata> getColumnMetadata(Class<? extends Identified> entityClass) {
		// When two columns share a field name, the later column in the array wins here, unlike
		// prepareEnumValues, which updates every one of them.
		if (!columnsMetadataCashe.containsKey(entityClass)) {
			EntitiesGridMetadata gridMetadata = getEntityGridMetadata(entityClass);
			ColumnMetadata[] columnMetadatas = gridMetadata.getColumns();

			Map<String, ColumnMetadata> result = new HashMap<>();
			for (ColumnMetadata columnMetadata : columnMetadatas) {
				result.put(columnMetadata.getFieldName(), columnMetadata);
			}

			columnsMetadataCashe.put(entityClass, result);
		}

		return columnsMetadataCashe.get(entityClass);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * ru.ralvotec.abi.modules.stimate.config.service.EntityMetadataProvider#getColumnMetadataFieldNames
	 * (java.lang.Class)
	 */
	@Override
	public String[] getColumnMetadataFieldNames(Class<? extends Identified> entityClass) {
		// The array keeps column order and any repeated names, so index i matches getColumns()[i].
		if (!columnsMetadataFieldNamesCashe.containsKey(entityClass)) {
			EntitiesGridMetadata gridMetadata = getEntityGridMetadata(entityClass);
			ColumnMetadata[] columnMetadatas = gridMetadata.getColumns();

			String[] fieldNames = new String[columnMetadatas.length];
			for (int i = 0; i < columnMetadatas.length; i++) {
				ColumnMetadata columnMetadata = columnMetadatas[i];
				fieldNames[i] = columnMetadata.getFieldName();
			}

			columnsMetadataFieldNamesCashe.put(entityClass, fieldNames);
		}
		return columnsMetadataFieldNamesCashe.get(entityClass);
	}
}
