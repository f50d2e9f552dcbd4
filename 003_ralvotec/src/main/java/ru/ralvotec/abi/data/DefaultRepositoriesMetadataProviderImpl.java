/*
 * Indexes Spring Data repository metadata by the fully qualified name of each repository's entity
 * class, so callers can find metadata or repository beans for an entity class or class name. The
 * constructor only stores the repository beans; Spring then calls setApplicationContext and
 * afterPropertiesSet, and afterPropertiesSet fills the index from each bean's directly implemented
 * repository interfaces. Metadata lookups read that index. Repository lookups turn each indexed
 * interface back into a bean through the application context, so both callbacks must have run
 * before any query. The "first" lookups return null when nothing matches.
 */
package ru.ralvotec.abi.data;

import com.google.common.base.Preconditions;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.data.repository.NoRepositoryBean;
import org.springframework.data.repository.Repository;
import org.springframework.data.repository.core.RepositoryMetadata;
import org.springframework.data.repository.core.support.DefaultRepositoryMetadata;

import ru.ralvotec.abi.data.dao.BaseJpaRepository;

public class DefaultRepositoriesMetadataProviderImpl implements RepositoriesMetadataProvider, InitializingBean,
        ApplicationContextAware {

    private List<BaseJpaRepository<?>> repositories;
    private List<RepositoryMetadata> metadatas = new ArrayList<RepositoryMetadata>();
    /**
     * One entity may have several repository interfaces, so values are kept as a list in
     * registration order; get on an unknown name yields an empty list, not null.
     */
    private ListMultimap<String, RepositoryMetadata> typesMap = ArrayListMultimap.create();
    private ApplicationContext applicationContext;

    public DefaultRepositoriesMetadataProviderImpl(List<BaseJpaRepository<?>> repositories) {
        // A null list is swapped for an empty one so afterPropertiesSet can iterate without a null
        // check.
        if (repositories != null) {
            this.repositories = repositories;
        } else {
            this.repositories = new ArrayList<BaseJpaRepository<?>>();
        }
    }

    @Override
    public RepositoryMetadata getFirstRepositoryMetadata(Class<?> entityClass) {
        // findFirst on an empty list gives an empty Optional, which becomes null here.
        return getRepositoryMetadata(entityClass).stream().findFirst().orElse(null);
    }

    @Override
    public RepositoryMetadata getFirstRepositoryMetadata(String entityClassName) {
        return getRepositoryMetadata(entityClassName).stream().findFirst().orElse(null);
    }

    @Override
    public List<RepositoryMetadata> getRepositoryMetadata(Class<?> entityClass) {
        Preconditions.checkNotNull(entityClass);
        return getRepositoryMetadata(entityClass.getName());
    }

    @Override
    public List<RepositoryMetadata> getRepositoryMetadata(String entityClassName) {
        Preconditions.checkNotNull(entityClassName);
        // Keys come from Class.getName of each domain type, so the name must match exactly, for
        // example "com.acme.Order", not a simple name.
        return typesMap.get(entityClassName);
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        for (Repository<?, ?> repository : repositories) {
            Class<?> repositoryClass = repository.getClass();
            // A repository whose runtime class carries NoRepositoryBean contributes no metadata.
            if (repositoryClass.getAnnotation(NoRepositoryBean.class) != null) {
                continue;
            }
            Class<?>[] interfaces = repository.getClass().getInterfaces();
            for (Class<?> intf : interfaces) {
                // Only interfaces the runtime class implements directly are checked; the base
                // Repository interface is excluded because it names no concrete domain type.
                if (Repository.class.isAssignableFrom(intf) && !intf.equals(Repository.class)) {
                    DefaultRepositoryMetadata metadata = new DefaultRepositoryMetadata((Class<? extends Repository<?, ?>>) intf);
                    registerMetadata(metadata);
                }
            }
        }
    }

    @Override
    public <T> BaseJpaRepository<T> getFirstRepository(Class<T> entityClass) {
        return getRepositories(entityClass).stream().findFirst().orElse(null);
    }

    @Override
    public <T> List<BaseJpaRepository<T>> getRepositories(Class<T> entityClass) {
        // An entity with no registered repositories gives an empty result; getBean by interface
        // type throws if no bean, or more than one bean, implements that interface.
        List<RepositoryMetadata> types = typesMap.get(entityClass.getName());
        List<BaseJpaRepository<T>> result = new ArrayList<>();
        for (RepositoryMetadata metadata : types) {
            result.add((BaseJpaRepository<T>) applicationContext.getBean(metadata.getRepositoryInterface()));
        }
        return result;
    }

    private void registerMetadata(DefaultRepositoryMetadata metadata) {
        metadatas.add(metadata);
        Class<?> domainType = metadata.getDomainType();
        // This put is what makes the entity findable by name in every lookup above.
        typesMap.put(domainType.getName(), metadata);
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        // Stored for getRepositories, which resolves beans by repository interface.
        this.applicationContext = applicationContext;
    }

}
