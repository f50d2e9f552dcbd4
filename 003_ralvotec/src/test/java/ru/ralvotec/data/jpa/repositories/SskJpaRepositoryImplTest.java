/*
 * Builds a JPA setup on an in-memory HSQLDB for each test and checks that saveAndRefresh writes
 * the changes of a detached entity and returns an entity holding them. The entity is saved and
 * detached first, then changed outside the persistence context and saved through the repository.
 * Finally it is read back from the database after the context is cleared.
 */
package ru.ralvotec.data.jpa.repositories;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.querydsl.core.types.EntityPath;
import com.querydsl.core.types.dsl.PathBuilder;

import java.util.Properties;

import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hsqldb.jdbc.JDBCDataSource;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.data.jpa.repository.support.JpaEntityInformation;
import org.springframework.data.jpa.repository.support.JpaEntityInformationSupport;
import org.springframework.data.querydsl.EntityPathResolver;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter;

/**
 * saveAndRefresh with a changed detached entity, on an in-memory database.
 */
class SskJpaRepositoryImplTest {

  /**
   * Found by scanning the test's own package.
   */
  @Entity
  @Table(name = "saved_item")
  public static class SavedItem {
    @Id
    Long id;
    String name;
  }

  private LocalContainerEntityManagerFactoryBean emfBean;
  private EntityManagerFactory emf;

  /**
   * The factory bean is configured by hand and started with afterPropertiesSet, since no Spring
   * context runs; create-drop builds the saved_item table from the entity.
   */
  @BeforeEach
  void start() {
    JDBCDataSource dataSource = new JDBCDataSource();
    dataSource.setUrl("jdbc:hsqldb:mem:sskjparepositorytest");
    dataSource.setUser("SA");
    dataSource.setPassword("");
    Properties properties = new Properties();
    properties.setProperty("hibernate.hbm2ddl.auto", "create-drop");
    emfBean = new LocalContainerEntityManagerFactoryBean();
    emfBean.setDataSource(dataSource);
    emfBean.setPersistenceUnitName("sskjparepositorytest");
    emfBean.setPackagesToScan(SskJpaRepositoryImplTest.class.getPackage().getName());
    emfBean.setJpaVendorAdapter(new HibernateJpaVendorAdapter());
    emfBean.setJpaProperties(properties);
    emfBean.afterPropertiesSet();
    emf = emfBean.getObject();
  }

  @AfterEach
  void stop() {
    // Closes the factory; with create-drop the schema is dropped, so the next test starts from an
    // empty database.
    emfBean.destroy();
  }

  @Test
  void saveAndRefreshKeepsChangesOfDetachedEntity() {
    EntityManager em = emf.createEntityManager();
    em.getTransaction().begin();
    SavedItem item = new SavedItem();
    item.id = 1L;
    item.name = "old";
    em.persist(item);
    em.getTransaction().commit();
    // Clearing detaches item, so the later save starts from a detached instance.
    em.clear();

    @SuppressWarnings("unchecked")
    JpaEntityInformation<SavedItem, Long> information =
        (JpaEntityInformation<SavedItem, Long>) JpaEntityInformationSupport.getEntityInformation(SavedItem.class, em);
    // The path resolver builds a PathBuilder with alias "e" for any class, so no generated query
    // type is needed.
    SskJpaRepositoryImpl<SavedItem, Long> repository = new SskJpaRepositoryImpl<>(information, em,
        new EntityPathResolver() {
          @Override
          public <T> EntityPath<T> createPath(Class<T> domainClass) {
            return new PathBuilder<>(domainClass, "e");
          }
        });
    em.getTransaction().begin();
    // The entity is changed while detached, so the context holds no copy that would track the
    // change.
    item.name = "new";
    SavedItem saved = repository.saveAndRefresh(item);
    em.getTransaction().commit();

    assertEquals("new", saved.name);
    // Clearing again makes find read the row from the database instead of returning a cached
    // instance.
    em.clear();
    assertEquals("new", em.find(SavedItem.class, 1L).name);
    em.close();
  }
}
