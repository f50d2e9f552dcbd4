/*
 * Converts between entity objects and RecordSet/Record rows by choosing, for each entity class,
 * the adapter class named in its metadata and fetching that adapter as a Spring bean. A list
 * becomes a RecordSet whose attributes are the class's column field names and whose records come
 * from the adapter. A single record is written into an existing entity through the same kind of
 * adapter lookup.
 */
package ru.ralvotec.abi.modules.stimate.config.service.impl;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordSet;
import ru.ralvotec.abi.modules.stimate.config.entity.adapters.EntityAdapter;
import ru.ralvotec.abi.modules.stimate.config.gwt.shared.exception.EntityConvertingException;
import ru.ralvotec.abi.modules.stimate.config.gwt.shared.model.Identified;
import ru.ralvotec.abi.modules.stimate.config.service.EntityConvertService;
import ru.ralvotec.abi.modules.stimate.config.service.EntityMetadataProvider;

@Service
@Lazy
public class EntityConvertServiceImpl<T extends Identified> implements EntityConvertService<T> {

    /**
     * Supplies both the column field names and the adapter class for an entity class.
     */
    private final EntityMetadataProvider entityMetadataService;
    /**
     * Adapters are fetched from here by class, so each adapter has to be a registered bean.
     */
    private final ApplicationContext applicationContext;

    @Autowired
    public EntityConvertServiceImpl(
            ApplicationContext applicationContext,
            EntityMetadataProvider entityMetadataService) {

        this.applicationContext = applicationContext;
        this.entityMetadataService = entityMetadataService;
    }

    @Override
    public RecordSet convertToRecordSet(List<T> entities) {
        RecordSet rs = new RecordSet();
        Record[] records;
        // For an empty list no entity class is known, so the result has empty attributes and no
        // records.
        if (!entities.isEmpty()) {
            // Only the first element's runtime class is used, so every entity in the list is
            // converted with that class's attributes and adapter.
            Class<T> entityClass = (Class<T>) entities.get(0).getClass();
            rs.setAttributes(entityMetadataService.getColumnMetadataFieldNames(entityClass));
            EntityAdapter<T> entityAdapter = getEntityAdapter(entityClass);
            records = convertToRecords(entities, entityAdapter);
        } else {
            records = new Record[0];
            rs.setAttributes(new String[]{});
        }

        rs.setRecords(records);
        return rs;
    }

    private Record[] convertToRecords(List<T> entities, EntityAdapter<T> entityAdapter) {
        return entityAdapter.convertToRecords(entities);
    }

    private EntityAdapter<T> getEntityAdapter(Class<T> entityClass) {
        // Reads the adapter class from the entity's metadata and asks the context for a bean of
        // that type. Any lookup failure becomes an EntityConvertingException naming both the
        // adapter and the entity class.
        Class<? extends EntityAdapter<?>> entityAdapterClass = entityMetadataService.getEntityMetadata(entityClass).getEntityAdapterMetadata().getEntityAdapter();
        try {
            @SuppressWarnings("unchecked")
            EntityAdapter<T> entityAdapter = (EntityAdapter<T>) applicationContext.getBean(entityAdapterClass);
            return entityAdapter;
        } catch (Exception e) {
            throw new EntityConvertingException(String.format("Ошибка при создании адаптера(%s) для сущности %s", entityAdapterClass.getName(), entityClass.getName()), e);
        }
    }

    @Override
    public void convertToEntity(Record record, T entity, String attributes[]) {
        // The adapter is chosen by the entity's runtime class. Only the given attributes are
        // passed on, in the adapter's order of attributes, record and then entity.
        EntityAdapter<T> entityAdapter = getEntityAdapter((Class<T>) entity.getClass());
        entityAdapter.convertToEntity(attributes, record, entity);
    }

}
