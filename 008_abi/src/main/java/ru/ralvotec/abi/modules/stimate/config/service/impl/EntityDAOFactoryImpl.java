/*
 * A DAO bean whose class is named in the entity's metadata takes priority over the repository
 * route. Failures during either lookup surface as EntityDAOCreateException. When neither route
 * gives a DAO, the call throws IllegalArgumentException, so callers never receive null.
 */
package ru.ralvotec.abi.modules.stimate.config.service.impl;

import java.io.Serializable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

import ru.ralvotec.abi.modules.stimate.config.entity.dao.EntityDAO;
import ru.ralvotec.abi.modules.stimate.config.entity.dao.RepositoryEntityDAO;
import ru.ralvotec.abi.modules.stimate.config.gwt.shared.exception.EntityDAOCreateException;
import ru.ralvotec.abi.modules.stimate.config.service.EntityDAOFactory;
import ru.ralvotec.abi.modules.stimate.config.service.EntityMetadataProvider;
import ru.ralvotec.abi.modules.stimate.config.service.RepositoryFactory;

/**
 * Supplies the DAO bean named in an entity's metadata, or else one over the entity's JPA
 * repository.
 */
@Service
@Lazy
public class EntityDAOFactoryImpl implements EntityDAOFactory {

    private final ApplicationContext applicationContext;
    private final EntityMetadataProvider entityMetadataProvider;
    private final RepositoryFactory repositoryFactory;

    @Autowired
    public EntityDAOFactoryImpl(ApplicationContext applicationContext,
                                EntityMetadataProvider entityMetadataProvider,
                                RepositoryFactory repositoryFactory) {
        this.applicationContext = applicationContext;
        this.entityMetadataProvider = entityMetadataProvider;
        this.repositoryFactory = repositoryFactory;
    }

    @Override
    public <T extends Serializable> EntityDAO<T> getDAO(Class<T> entityClass) {
        EntityDAO<T> dao = null;
        try {
            Class<? extends EntityDAO<?>> entityDAOClass = entityMetadataProvider.getEntityMetadata(entityClass).getEntityDAO();

            if (entityDAOClass != null) {
                dao = (EntityDAO<T>) applicationContext.getBean(entityDAOClass);
            } else if (repositoryFactory.getRepository(entityClass) != null) {
                dao = new RepositoryEntityDAO<>(repositoryFactory.getRepository(entityClass));
            }
        } catch (Exception e) {
            // Any exception from the metadata lookup, the bean lookup or the repository factory is
            // wrapped here with the entity class name.
            throw new EntityDAOCreateException("Ошибка создания DAO для сущности [" + entityClass.getName() + "]", e);
        }

        // Neither a DAO class in the metadata nor a repository: reported as an illegal argument
        // rather than returning null.
        if (dao != null) {
            return dao;
        } else {
            throw new IllegalArgumentException("Для класса [" + entityClass.getName() + "] DAO не существует");
        }
    }
}
