/*
 * Declares lookups of per-class entity metadata, grid metadata and column metadata, and defines
 * three holders that carry the entity metadata. EntityMetadata bundles the entity class with the
 * classes of its DAO, factory and record-values datasource, plus a path string and a map of
 * PropertyMetadata. EntityAdapterMetadata adds a title and an adapter class. The holders store
 * Class objects, not instances. Every field is final and set only in a constructor, and no holder
 * has setters.
 */
package ru.ralvotec.abi.modules.stimate.config.service;

import java.io.Serializable;
import java.util.Map;

import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.modules.stimate.config.entity.adapters.EntityAdapter;
import ru.ralvotec.abi.modules.stimate.config.entity.adapters.property.PropertyValueAdapter;
import ru.ralvotec.abi.modules.stimate.config.entity.dao.EntityDAO;
import ru.ralvotec.abi.modules.stimate.config.entity.factory.EntityFactory;
import ru.ralvotec.abi.modules.stimate.config.entity.recordvaluesdatasources.RecordValuesDatasource;
import ru.ralvotec.abi.modules.stimate.config.gwt.shared.grid.EntitiesGridMetadata;
import ru.ralvotec.abi.modules.stimate.config.gwt.shared.model.Identified;

public interface EntityMetadataProvider {
    EntityMetadata getEntityMetadata(Class<?> entityClass);

    <T extends Identified> EntitiesGridMetadata getEntityGridMetadata(Class<T> entityClass);

    Map<String, ColumnMetadata> getColumnMetadata(Class<? extends Identified> entityClass);

    /**
     * Both column lookups accept only Identified subclasses, while getEntityMetadata accepts any
     * Class.
     */
    String[] getColumnMetadataFieldNames(Class<? extends Identified> entityClass);

    /**
     * Every getter returns the stored reference unchanged, so callers share the exact objects
     * passed to the constructor.
     */
    class EntityMetadata {
        private final Class<? extends Serializable> entityClass;
        private final String fieldsMetadataPath;
        private final Class<? extends EntityFactory<?>> entityFactory;
        private final Map<String, PropertyMetadata> propertyMetadata;
        private final Class<? extends RecordValuesDatasource> recordValuesDatasource;
        private final Class<? extends EntityDAO<?>> entityDAO;
        private final EntityAdapterMetadata entityAdapterMetadata;

        /**
         * The parameter order differs from the field order, with the DAO second and the factory
         * sixth, so positional arguments must follow this signature and not the field list.
         */
        public EntityMetadata(Class<? extends Serializable> entityClass,
                              Class<? extends EntityDAO<?>> entityDAO,
                              String fieldsMetadataPath,
                              Class<? extends RecordValuesDatasource> recordValuesDatasource,
                              EntityAdapterMetadata entityAdapterMetadata,
                              Class<? extends EntityFactory<?>> entityFactory,
                              Map<String, PropertyMetadata> propertyMetadata) {
            this.entityClass = entityClass;
            this.entityDAO = entityDAO;
            this.fieldsMetadataPath = fieldsMetadataPath;
            this.entityFactory = entityFactory;
            this.entityAdapterMetadata = entityAdapterMetadata;
            // Stores the caller's map without copying, so later changes to that map show through
            // getPropertyMetadata.
            this.propertyMetadata = propertyMetadata;
            this.recordValuesDatasource = recordValuesDatasource;
        }

        public Class<? extends Serializable> getEntityClass() {
            return entityClass;
        }

        public Class<? extends EntityDAO<?>> getEntityDAO() {
            return entityDAO;
        }

        public String getFieldsMetadataPath() {
            return fieldsMetadataPath;
        }

        public Class<? extends EntityFactory<?>> getEntityFactory() {
            return entityFactory;
        }

        public Map<String, PropertyMetadata> getPropertyMetadata() {
            return propertyMetadata;
        }

        public Class<? extends RecordValuesDatasource> getRecordValuesDatasource() {
            return recordValuesDatasource;
        }

        public EntityAdapterMetadata getEntityAdapterMetadata() {
            return entityAdapterMetadata;
        }
    }

    /**
     * Pairs a record title string with the class of an EntityAdapter, both fixed at construction.
     */
    class EntityAdapterMetadata {
        private final String recordTitle;
        private final Class<? extends EntityAdapter<?>> entityAdapter;

        public EntityAdapterMetadata(String recordTitle, Class<? extends EntityAdapter<?>> entityAdapter) {
            this.recordTitle = recordTitle;
            this.entityAdapter = entityAdapter;
        }

        public String getRecordTitle() {
            return recordTitle;
        }

        public Class<? extends EntityAdapter<?>> getEntityAdapter() {
            return entityAdapter;
        }
    }

    /**
     * Describes one property: a string id, the PropertyValueAdapter class for its values, and a
     * flag read through isConvertNullEnabled.
     */
    class PropertyMetadata {
        private final String propertyId;
        private final Class<? extends PropertyValueAdapter> valueAdapter;
        private final boolean convertNullEnabled;

        public PropertyMetadata(String propertyId, Class<? extends PropertyValueAdapter> valueAdapter, boolean convertNullEnabled) {
            this.propertyId = propertyId;
            this.valueAdapter = valueAdapter;
            this.convertNullEnabled = convertNullEnabled;
        }

        public String getPropertyId() {
            return propertyId;
        }

        public Class<? extends PropertyValueAdapter> getValueAdapter() {
            return valueAdapter;
        }

        public boolean isConvertNullEnabled() {
            return convertNullEnabled;
        }
    }
}
