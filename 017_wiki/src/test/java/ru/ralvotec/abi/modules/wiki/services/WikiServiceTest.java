/*
 * Integration test of the wiki service and its search documents provider over an embedded HSQL
 * database. The nested configuration creates the schema with the module's Liquibase changelog and
 * sets up Hibernate JPA with auditing and the module's repositories. Both beans under test are
 * built from those repositories. The test saves a page, reads it back by parent path plus name,
 * and finds it among the provider's searchable documents. It then checks that an indexing state
 * newer than the page's modification time yields no documents.
 */
package ru.ralvotec.abi.modules.wiki.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import liquibase.integration.spring.SpringLiquibase;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.data.jpa.repository.config.EnableJpaAuditing;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseBuilder;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseType;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;
import org.springframework.transaction.annotation.EnableTransactionManagement;

import ru.ralvotec.abi.modules.search.model.DocumentsProviderStateEntity;
import ru.ralvotec.abi.modules.search.model.SearchableDocument;
import ru.ralvotec.abi.modules.search.services.SearchIndexerContext;
import ru.ralvotec.abi.modules.wiki.dao.WikiFilesRepository;
import ru.ralvotec.abi.modules.wiki.dao.WikiPagesRepository;
import ru.ralvotec.abi.modules.wiki.model.WikiPageEntity;
import ru.ralvotec.abi.modules.wiki.model.WikiPageFormat;
import ru.ralvotec.data.jpa.repositories.SskRepositoryFactoryBean;

/**
 * Loads only the nested Config, so the context is just the embedded database, the repositories and
 * the two beans under test.
 */
@SpringJUnitConfig(WikiServiceTest.Config.class)
class WikiServiceTest {

	@Autowired
	private WikiService wikiService;

	@Autowired
	private WikiSearchableDocumentsProvider documentsProvider;

	@Test
	void savedPageIsReadBackAndFoundByItsText() throws Exception {
		WikiPageEntity page = new WikiPageEntity();
		page.setParentPagePath("/docs");
		page.setName("intro");
		page.setTitle("Введение");
		page.setFormat(WikiPageFormat.Html);
		page.setContent("<p>Порядок закрытия периода</p>");
		wikiService.savePage(page);

		// The path is the parent path /docs joined with the page name intro.
		WikiPageEntity read = wikiService.getPageByPath("/docs/intro");
		assertNotNull(read);
		assertEquals("Введение", read.getTitle());
		assertEquals("<p>Порядок закрытия периода</p>", read.getContent());

		DocumentsProviderStateEntity state = new DocumentsProviderStateEntity();
		state.setType(documentsProvider.getType());
		// The indexer context is created by calling its list-taking constructor through reflection
		// with setAccessible, so the test can supply its own state list.
		Constructor<SearchIndexerContext> constructor = SearchIndexerContext.class.getDeclaredConstructor(List.class);
		constructor.setAccessible(true);
		// The state has no last-indexed time yet; offset 0 and a limit of 10 are expected to cover
		// the single saved page.
		List<SearchableDocument> documents = documentsProvider.getDocuments(constructor.newInstance(Collections.singletonList(state)), 0, 10);
		SearchableDocument found = documents.stream().filter(d -> d.getContent().contains("закрытия периода")).findFirst().orElse(null);
		assertNotNull(found);
		assertEquals("Введение", found.getTitle());
		// The document data is expected to carry the page path as a JSON field.
		assertTrue(found.getData().contains("\"path\":\"/docs/intro\""));

		// The next indexing run offers only pages changed since the last one
		state.setLastIndexed(new Date(read.getModifiedTimestamp().getTime() + 1000));
		// The threshold is one second after the modified timestamp read back from the saved page,
		// so the unchanged page must not be offered.
		assertTrue(documentsProvider.getDocuments(constructor.newInstance(Collections.singletonList(state)), 0, 10).isEmpty());
	}

	@Configuration
	@EnableTransactionManagement
	@EnableJpaAuditing
	@EnableJpaRepositories(basePackageClasses = WikiPagesRepository.class, repositoryFactoryBeanClass = SskRepositoryFactoryBean.class)
	static class Config {

		@Bean
		DataSource dataSource() {
			// A unique name gives each context its own in-memory database, so tables are not
			// shared with other contexts in the same JVM.
			return new EmbeddedDatabaseBuilder().setType(EmbeddedDatabaseType.HSQL).generateUniqueName(true).build();
		}

		@Bean
		@DependsOn("liquibase")
		LocalContainerEntityManagerFactoryBean entityManagerFactory(DataSource dataSource) {
			LocalContainerEntityManagerFactoryBean emf = new LocalContainerEntityManagerFactoryBean();
			emf.setDataSource(dataSource);
			// Only entity classes in the wiki model package are mapped.
			emf.setPackagesToScan(WikiPageEntity.class.getPackage().getName());
			emf.setJpaVendorAdapter(new HibernateJpaVendorAdapter());
			return emf;
		}

		@Bean
		SpringLiquibase liquibase(DataSource dataSource) {
			SpringLiquibase liquibase = new SpringLiquibase();
			liquibase.setDataSource(dataSource);
			liquibase.setChangeLog("classpath:META-INF/workspace/modules/wiki/db/changelog/db.changelog.xml");
			return liquibase;
		}

		@Bean
		JpaTransactionManager transactionManager(EntityManagerFactory emf) {
			return new JpaTransactionManager(emf);
		}

		/**
		 * The third constructor argument is null; the test needs only saving and reading pages.
		 */
		@Bean
		WikiService wikiService(WikiPagesRepository pagesRepo, WikiFilesRepository filesRepo) {
			return new WikiService(pagesRepo, filesRepo, null);
		}

		@Bean
		WikiSearchableDocumentsProvider wikiSearchableDocumentsProvider(WikiPagesRepository pagesRepo) {
			return new WikiSearchableDocumentsProvider(pagesRepo);
		}
	}
}
