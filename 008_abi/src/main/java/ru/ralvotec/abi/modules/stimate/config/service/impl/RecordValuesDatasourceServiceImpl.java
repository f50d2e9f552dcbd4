/*
 * Finds the Spring bean that supplies record values for an entity class. The datasource class
 * comes from the entity's metadata, and null or the EmptyRecordValuesDatasource marker both mean
 * there is no datasource, so null is returned. Otherwise the bean is fetched from the application
 * context by type.
 */
package ru.ralvotec.abi.modules.stimate.config.service.impl;

import java.io.Serializable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

import ru.ralvotec.abi.modules.stimate.config.entity.recordvaluesdatasources.EmptyRecordValuesDatasource;
import ru.ralvotec.abi.modules.stimate.config.entity.recordvaluesdatasources.RecordValuesDatasource;
import ru.ralvotec.abi.modules.stimate.config.service.EntityMetadataProvider;
import ru.ralvotec.abi.modules.stimate.config.service.RecordValuesDatasourceService;

@Service
@Lazy
public class RecordValuesDatasourceServiceImpl implements RecordValuesDatasourceService {

    /**
     * Для вытаскивания информации о сущности
     */
    private final EntityMetadataProvider entityMetadataProvider;

    /**
     * Для достученья до бинов
     */
    private final ApplicationContext applicationContext;

    @Autowired
    public RecordValuesDatasourceServiceImpl(ApplicationContext applicationContext,
                                             EntityMetadataProvider entityMetadataProvider) {
        this.entityMetadataProvider = entityMetadataProvider;
        this.applicationContext = applicationContext;
    }


    /**
     * Получим источник записей
     *
     * @param entityClass класс сущности
     * @return бин с источником данных или null если нет
     */
    @Override
    public RecordValuesDatasource getRecordValuesDatasource(Class<? extends Serializable> entityClass) {
        Class<? extends RecordValuesDatasource> datasourceClass = entityMetadataProvider.getEntityMetadata(entityClass)
                .getRecordValuesDatasource();

        // Callers must handle null, because both the missing class and the empty marker class mean
        // that no datasource is configured.
        if (datasourceClass == null || datasourceClass == EmptyRecordValuesDatasource.class)
            return null;
        else
            try {
                // getBean by type fails if there is no bean of that type or more than one. Any
                // failure is rethrown together with the datasource and entity class names.
                return applicationContext.getBean(datasourceClass);
            } catch (Exception e) {
                throw new RuntimeException(String.format("Невозможно получить источник записей [%s] для выпадающего списка сущности [%s]", datasourceClass.getName(), entityClass.getName()), e);
            }
    }
}
