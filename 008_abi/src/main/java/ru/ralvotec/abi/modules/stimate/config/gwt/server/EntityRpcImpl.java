/*
 * Server side of the generic entity RPC. Every call receives the entity class as a fully qualified
 * name, resolves it with Class.forName, then obtains that class's DAO, metadata, factory or
 * combo-box datasource from the injected services. Reads go from the DAO to
 * EntityConvertService.convertToRecordSet. Creation builds an instance through a Spring-managed
 * EntityFactory, copies the first record onto it, saves it and converts it back. Updates load by
 * integer id, copy the listed attributes and save. Failures in class lookup, metadata, factory or
 * datasource are rethrown as EntityRpcException with a descriptive message.
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.server;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordSet;
import ru.ralvotec.abi.gateway.refbook.model.RecordSetPageInfo;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.modules.stimate.config.entity.dao.EntityDAO;
import ru.ralvotec.abi.modules.stimate.config.entity.factory.DefaultEntityFactory;
import ru.ralvotec.abi.modules.stimate.config.entity.factory.EntityFactory;
import ru.ralvotec.abi.modules.stimate.config.entity.recordvaluesdatasources.RecordValuesDatasource;
import ru.ralvotec.abi.modules.stimate.config.gwt.client.rpc.EntityRpc;
import ru.ralvotec.abi.modules.stimate.config.gwt.shared.exception.EntityInstanceNotFoundException;
import ru.ralvotec.abi.modules.stimate.config.gwt.shared.exception.EntityRpcException;
import ru.ralvotec.abi.modules.stimate.config.gwt.shared.grid.EntitiesGridMetadata;
import ru.ralvotec.abi.modules.stimate.config.gwt.shared.model.Filter;
import ru.ralvotec.abi.modules.stimate.config.service.EntityConvertService;
import ru.ralvotec.abi.modules.stimate.config.service.EntityDAOFactory;
import ru.ralvotec.abi.modules.stimate.config.service.EntityMetadataProvider;
import ru.ralvotec.abi.modules.stimate.config.service.RecordValuesDatasourceService;

@Service
@Lazy
public class EntityRpcImpl implements EntityRpc {

	/**
	 * Factory bean class used when an entity's metadata names no factory.
	 */
	private static final Class<DefaultEntityFactory> DEFAULT_ENTITY_FACTORY_CLASS = DefaultEntityFactory.class;

	/**
	 * Used only to look up the entity factory bean by its class at creation time.
	 */
	private final ApplicationContext applicationContext;

	private final EntityMetadataProvider entityMetadataProvider;

	private final EntityConvertService entityConvertService;
	private final EntityDAOFactory entityDaoFactory;
	private final RecordValuesDatasourceService recordValuesDatasourceService;

	@Autowired
	public EntityRpcImpl(ApplicationContext applicationContext, EntityMetadataProvider entityMetadataProvider, //
			EntityConvertService entityService, EntityDAOFactory repositoryFactory, //
			RecordValuesDatasourceService recordValuesDatasourceService) {
		this.applicationContext = applicationContext;
		this.entityMetadataProvider = entityMetadataProvider;
		this.entityConvertService = entityService;
		this.entityDaoFactory = repositoryFactory;
		this.recordValuesDatasourceService = recordValuesDatasourceService;
	}

	@Override
	public EntitiesGridMetadata getGridMetadata(String entityClass) {
		return entityMetadataProvider.getEntityGridMetadata(getEntityClass(entityClass));
	}

	@Override
	public RecordValue[] getComboBoxRecordValues(String entityClass, Integer id, String fieldName, String query) {
		// The datasource is chosen per entity class, not per field; id, fieldName and query are
		// only passed on to it.
		RecordValuesDatasource recordValuesDatasource = recordValuesDatasourceService.getRecordValuesDatasource(getEntityClass(entityClass));
		if (recordValuesDatasource != null) {
			try {
				return recordValuesDatasource.getRecordValues(id, fieldName, query);
			} catch (Exception e) {
				throw new EntityRpcException(
						(String.format(
								"Невозможно получить значения для выпадающего списка поля %s сущности %s из указанного источника %s",
								fieldName,
								entityClass,
								recordValuesDatasource.getClass().getName())),
						e);
			}
		}
		// Reached only when the entity class has no datasource.
		throw new EntityRpcException(
				(String.format(
						"Невозможно получить значения для выпадающего списка. Для поля %s сущности %s не задан источник значений %s",
						fieldName,
						entityClass,
						RecordValuesDatasource.class.getSimpleName())));
	}

	@Override
	public RecordSet getAll(String entityClass, RecordSetPageInfo pageInfo, Filter filter) throws EntityRpcException {
		EntityDAO<? extends Serializable> dao = getDAO(getEntityClass(entityClass));
		List<? extends Serializable> entities;
		try {
			// Only EntityInstanceNotFoundException is turned into an EntityRpcException carrying
			// its message; other exceptions from the DAO propagate unchanged.
			entities = dao.findByFilter(pageInfo, filter);
		} catch (EntityInstanceNotFoundException e) {
			throw new EntityRpcException(e.getMessage(), e);
		}
		return convertToRecordSet(entities);
	}

	@Override
	public RecordSet prepare(String entityClassName, Filter filter, String parentId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public RecordSet put(String entityClassName, Filter filter, String siblingId, boolean isChild, RecordSet recordSet) {
		// Creation through this RPC always persists, passing save as true.
		return createNewEntityAndConvertToRecordSet(entityClassName, filter, siblingId, isChild, recordSet, true);
	}

	private RecordSet createNewEntityAndConvertToRecordSet(String entityClassName, Filter filter, String siblingId, //
			boolean isChild, RecordSet recordSet, boolean save) {
		Class<Serializable> entityClass = getEntityClass(entityClassName);
		Serializable entity = createEntity(entityClass, filter, siblingId, isChild);
		if (recordSet != null) {
			// Only the first record is copied, limited to the record set's attributes, so the
			// record array must hold at least one record. Without a record set, the factory's
			// entity is saved as created.
			entityConvertService.convertToEntity(recordSet.getRecords()[0], entity, recordSet.getAttributes());
		}
		if (entity == null)
			throw new EntityRpcException("Невозможно создать запись");
		// With save true, the instance returned by the DAO replaces the built one, so the result
		// reflects what saveItem returned.
		if (save)
			entity = getDAO(entityClass).saveItem(entity);
		return convertToRecordSet(Arrays.asList(entity));
	}

	@Override
	@SuppressWarnings("unchecked")
	public RecordSet update(String entityClassName, String id, RecordSet recordSet) {
		// Exactly one record is accepted; an empty or multi-record set raises
		// IllegalArgumentException. The id must parse as an integer, otherwise Integer.valueOf
		// throws NumberFormatException.
		if (recordSet.getRecords().length == 1) {
			return saveEntity(getEntityClass(entityClassName), recordSet.getRecords()[0], Integer.valueOf(id), recordSet.getAttributes());
		}
		throw new IllegalArgumentException();
	}

	@Override
	public void delete(String entityClass, String[] ids) {
		// The DAO deletes by Integer ids, so the string ids are parsed first.
		getDAO(getEntityClass(entityClass)).delete(convertToIntegerArray(ids));
	}

	@Override
	public RecordSet getByIds(String entityClass, String[] ids) {
		// Unlike delete, the string ids are passed to findByIds without parsing.
		return convertToRecordSet(getDAO(getEntityClass(entityClass)).findByIds(ids));
	}

	private <T extends Serializable> EntityDAO<T> getDAO(Class<T> entityClass) {
		return entityDaoFactory.getDAO(entityClass);
	}

	private <T extends Serializable> RecordSet convertToRecordSet(List<T> list) {
		return entityConvertService.convertToRecordSet(list);
	}

	@SuppressWarnings("unchecked")
	private <T extends Serializable> T createEntity(Class<T> entityClass, //
			Filter filter, String siblingId, boolean isChild) {

		// A missing metadata entry fails in getEntityMetadata before any factory lookup; metadata
		// that names no factory falls back to DefaultEntityFactory.
		Class<? extends EntityFactory<?>> entityFactoryClass = getEntityMetadata(entityClass).getEntityFactory();
		if (entityFactoryClass == null)
			entityFactoryClass = DEFAULT_ENTITY_FACTORY_CLASS;

		EntityFactory<T> entityFactory = null;
		try {
			// Looked up by type, so Spring must find a single bean of the factory class; any
			// lookup failure becomes an EntityRpcException naming the annotation to check.
			entityFactory = (EntityFactory<T>) applicationContext.getBean(entityFactoryClass);
		} catch (Exception e) {
			throw new EntityRpcException(String.format("Невозможно создать фабрику сущностей для сущности %s."
							+ " Проверьте наличие корректной аннотации %s для класса сущности",
					entityClass.getName(),
					ru.ralvotec.abi.modules.stimate.entity.annotation.EntityFactory.class.getName()), e);
		}

		// siblingId is parsed to an Integer, for example "5" gives 5, or passed as null when
		// absent.
		return entityFactory.createEntity(entityClass, filter, siblingId != null ? Integer.valueOf(siblingId) : null, isChild);
	}

	private <T extends Serializable> RecordSet saveEntity(Class<T> entityClass, Record record, Integer id, String[] attributes) {
		// The entity must already exist; a missing id raises EntityInstanceNotFoundException,
		// which update does not wrap.
		T entity = getDAO(entityClass).findOne(id);
		if (entity == null)
			throw new EntityInstanceNotFoundException(id, entityClass);
		// Copies only the given attributes onto the loaded entity, then saves it and converts the
		// instance the DAO returns.
		entityConvertService.convertToEntity(record, entity, attributes);
		entity = getDAO(entityClass).saveItem(entity);
		return convertToRecordSet(Arrays.asList(entity));
	}

	private Integer[] convertToIntegerArray(String[] ids) {
		// Parses position by position, so {"3", "17"} becomes {3, 17}. An empty array gives an
		// empty array, and a non-numeric id throws NumberFormatException.
		Integer[] result = new Integer[ids.length];
		for (int i = 0; i < ids.length; i++) {
			result[i] = Integer.valueOf(ids[i]);
		}
		return result;
	}

	private EntityMetadataProvider.EntityMetadata getEntityMetadata(Class<?> entityClass){
		EntityMetadataProvider.EntityMetadata entityMetadata = entityMetadataProvider.getEntityMetadata(entityClass);
		if (entityMetadata != null)
			return entityMetadata;
		// Metadata is required for creation because it names the entity factory.
		throw new EntityRpcException(String.format("Для сущности %s не заданы метаданные", entityClass));
	}

	@SuppressWarnings("unchecked")
	private <T extends Serializable> Class<T> getEntityClass(String entityClass) {
		try {
			// Any failure of Class.forName, such as an unknown class name, becomes an
			// EntityRpcException; the cast itself is unchecked.
			return (Class<T>) Class.forName(entityClass);
		} catch (Exception e) {
			throw new EntityRpcException(String.format("Сущность %s не определена", entityClass), e);
		}
	}

}
