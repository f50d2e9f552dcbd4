/*
 * Integration tests that run the certificate extensions against an embedded HSQL database, with
 * the security and certificate Liquibase change logs applied before JPA starts. The first test
 * saves a user, stores certificate attributes through the updater extension, and reads them back
 * through the extender extension. The second test stores one current and one expired certificate
 * and checks that login by stamp succeeds only for the current one. Each repository call runs
 * inside a TransactionTemplate, since the extensions are called here directly and not through a
 * transactional service.
 */
package ru.ralvotec.abi.modules.security.certificate.extensions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import liquibase.integration.spring.SpringLiquibase;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseBuilder;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseType;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

import ru.ralvotec.abi.modules.security.certificate.CertificateAuthenticationToken;
import ru.ralvotec.abi.modules.security.certificate.CertificateSecurityConstants;
import ru.ralvotec.abi.modules.security.certificate.dao.CertificateUserAuthnDetailsRepository;
import ru.ralvotec.abi.modules.security.certificate.model.CertificateUserAuthnDetailsEntity;
import ru.ralvotec.abi.modules.security.context.WorkspaceUserDetails;
import ru.ralvotec.abi.modules.security.dao.UserRepository;
import ru.ralvotec.abi.modules.security.model.UserEntity;
import ru.ralvotec.abi.modules.security.model.UserInfo;
import ru.ralvotec.abi.modules.security.services.impl.WorkspaceWebAuthenticationDetails;
import ru.ralvotec.data.jpa.repositories.SskRepositoryFactoryBean;

@SpringJUnitConfig(CertificateExtensionsTest.Config.class)
class CertificateExtensionsTest {

	@Autowired
	private CertificateUserAuthnDetailsRepository certificateRepository;

	@Autowired
	private UserRepository userRepository;

	@Autowired
	private PlatformTransactionManager transactionManager;

	@Test
	void certificateAttributesAreStoredOnUserAndReadBack() {
		TransactionTemplate tx = new TransactionTemplate(transactionManager);
		UserEntity user = new UserEntity();
		user.setName("ivanov");
		user.setEnabled(true);
		// The user must be saved first, because the certificate details hold a reference to it and
		// need its generated id.
		Integer userId = tx.execute(s -> userRepository.save(user).getId());

		// As the admin editor sends it: a new certificate, its end date left empty
		WorkspaceUserDetails edited = new WorkspaceUserDetails();
		edited.setId(userId);
		edited.setAttached(true);
		// The id "-1" stands for a certificate record that has no row yet; after consume, the test
		// expects it to be replaced with the saved row's id.
		edited.setId(CertificateSecurityConstants.PROVIDER_TYPE, "-1");
		edited.setAttribute(CertificateSecurityConstants.ATTR_SERIAL_NUMBER, "0a1b");
		edited.setAttribute(CertificateSecurityConstants.ATTR_SUBJECT, "CN=Иванов И.И.,O=Test");
		edited.setAttribute(CertificateSecurityConstants.ATTR_SUBJECT_SHORT, "Иванов И.И.");
		edited.setAttribute(CertificateSecurityConstants.ATTR_ISSUER, "CN=Test CA,O=Test");
		edited.setAttribute(CertificateSecurityConstants.ATTR_ISSUER_SHORT, "Test CA");
		edited.setAttribute(CertificateSecurityConstants.ATTR_NOT_BEFORE, "01.02.2024 10:00:00");
		// An empty end date is sent as the editor sends it; the read-back below expects it to come
		// out as null, not as an empty string.
		edited.setAttribute(CertificateSecurityConstants.ATTR_NOT_AFTER, "");
		edited.setAttribute(CertificateSecurityConstants.ATTR_STAMP, "3f2a");
		edited.setAttribute(CertificateSecurityConstants.ATTR_ENABLED, "true");
		tx.execute(s -> {
			// The updater needs the user repository as well as the certificate repository, because
			// it must link the new details row to the user saved above.
			new CertificateUserDetailsUpdaterExtension(certificateRepository, userRepository).consume(edited);
			return null;
		});
		String detailsId = edited.getId(CertificateSecurityConstants.PROVIDER_TYPE);
		// The updater writes the generated id back into the same details object, so its provider
		// id no longer holds "-1".
		assertNotEquals("-1", detailsId);

		WorkspaceUserDetails loaded = new WorkspaceUserDetails();
		loaded.setId(userId);
		loaded.setAttached(true);
		// Only the user id and the details id are set here, so every attribute asserted below must
		// come from the database through the extender.
		loaded.setId(CertificateSecurityConstants.PROVIDER_TYPE, detailsId);
		tx.execute(s -> {
			new CertificateUserDetailsExtenderExtension(certificateRepository).consume(loaded);
			return null;
		});

		assertEquals("0a1b", loaded.getAttribute(CertificateSecurityConstants.ATTR_SERIAL_NUMBER));
		assertEquals("CN=Иванов И.И.,O=Test", loaded.getAttribute(CertificateSecurityConstants.ATTR_SUBJECT));
		assertEquals("Иванов И.И.", loaded.getAttribute(CertificateSecurityConstants.ATTR_SUBJECT_SHORT));
		assertEquals("CN=Test CA,O=Test", loaded.getAttribute(CertificateSecurityConstants.ATTR_ISSUER));
		assertEquals("Test CA", loaded.getAttribute(CertificateSecurityConstants.ATTR_ISSUER_SHORT));
		// The start date comes back in the same day.month.year hour:minute:second format it was
		// sent in, seconds included, which relies on the TIMESTAMP column.
		assertEquals("01.02.2024 10:00:00", loaded.getAttribute(CertificateSecurityConstants.ATTR_NOT_BEFORE));
		assertNull(loaded.getAttribute(CertificateSecurityConstants.ATTR_NOT_AFTER));
		assertEquals("3f2a", loaded.getAttribute(CertificateSecurityConstants.ATTR_STAMP));
		assertEquals("true", loaded.getAttribute(CertificateSecurityConstants.ATTR_ENABLED));

		// Checks the stamp lookup that login uses: the row it finds first must be the one the
		// updater created.
		CertificateUserAuthnDetailsEntity stored = tx.execute(s -> certificateRepository.findByCertificateStamp("3f2a").get(0));
		assertEquals(Integer.valueOf(detailsId), stored.getId());
	}

	@Test
	void certificateLoginFindsTheUserByStampOnlyWhileTheCertificateIsValid() {
		TransactionTemplate tx = new TransactionTemplate(transactionManager);
		Date now = new Date();
		Integer userId = tx.execute(s -> {
			UserEntity user = new UserEntity();
			user.setName("petrov");
			user.setEnabled(true);
			user = userRepository.save(user);
			// 3600_000L milliseconds is one hour, so this certificate is valid from an hour before
			// now to an hour after it.
			certificateRepository.save(certificate(user, "c0ffee", new Date(now.getTime() - 3600_000L), new Date(now.getTime() + 3600_000L)));
			// This one ran from two hours before now to one hour before now, so it has already
			// expired when the login is tried.
			certificateRepository.save(certificate(user, "dead01", new Date(now.getTime() - 7200_000L), new Date(now.getTime() - 3600_000L)));
			return user.getId();
		});
		CertificateAuthenticationExtension authenticator = new CertificateAuthenticationExtension(certificateRepository);
		// A mock request is enough to build the web authentication details that the authenticate
		// call requires.
		WorkspaceWebAuthenticationDetails details = new WorkspaceWebAuthenticationDetails(new MockHttpServletRequest());

		UserInfo userInfo = tx.execute(s -> authenticator.authenticate(new CertificateAuthenticationToken("c0ffee"), details, false));
		assertEquals(userId, userInfo.getId());
		// Login must return the user attached, not only its id.
		assertTrue(userInfo.isAttached());

		// An expired certificate no longer logs in
		assertThrows(BadCredentialsException.class,
				() -> tx.execute(s -> authenticator.authenticate(new CertificateAuthenticationToken("dead01"), details, false)));
	}

	/**
	 * Sets only the fields that login reads: user, enabled flag, stamp and the two validity dates.
	 */
	private static CertificateUserAuthnDetailsEntity certificate(UserEntity user, String stamp, Date notBefore, Date notAfter) {
		CertificateUserAuthnDetailsEntity certificate = new CertificateUserAuthnDetailsEntity();
		certificate.setUser(user);
		certificate.setEnabled(true);
		certificate.setStamp(stamp);
		certificate.setNotBefore(notBefore);
		certificate.setNotAfter(notAfter);
		return certificate;
	}

	@Configuration
	@EnableJpaRepositories(basePackageClasses = { CertificateUserAuthnDetailsRepository.class, UserRepository.class },
			repositoryFactoryBeanClass = SskRepositoryFactoryBean.class)
	static class Config {

		@Bean
		DataSource dataSource() {
			// generateUniqueName gives each context its own in-memory database, so data from
			// another test context cannot leak in.
			return new EmbeddedDatabaseBuilder().setType(EmbeddedDatabaseType.HSQL).generateUniqueName(true).build();
		}

		// The entity manager factory waits for the certificate change log, which in turn waits for
		// the security change log, so the tables exist before Hibernate starts.
		@Bean
		@DependsOn("certificateLiquibase")
		LocalContainerEntityManagerFactoryBean entityManagerFactory(DataSource dataSource) {
			LocalContainerEntityManagerFactoryBean emf = new LocalContainerEntityManagerFactoryBean();
			emf.setDataSource(dataSource);
			// Both entity packages are scanned, because the certificate details entity extends and
			// refers to the security module's user entities.
			emf.setPackagesToScan(UserEntity.class.getPackage().getName(), CertificateUserAuthnDetailsEntity.class.getPackage().getName());
			emf.setJpaVendorAdapter(new HibernateJpaVendorAdapter());
			return emf;
		}

		@Bean
		SpringLiquibase securityLiquibase(DataSource dataSource) {
			return liquibase(dataSource, "security");
		}

		@Bean
		@DependsOn("securityLiquibase")
		SpringLiquibase certificateLiquibase(DataSource dataSource) {
			return liquibase(dataSource, CertificateSecurityConstants.MODULE_ID);
		}

		private static SpringLiquibase liquibase(DataSource dataSource, String moduleId) {
			SpringLiquibase liquibase = new SpringLiquibase();
			liquibase.setDataSource(dataSource);
			// Each module keeps its change log under the same classpath layout, keyed only by the
			// module id.
			liquibase.setChangeLog("classpath:META-INF/workspace/modules/" + moduleId + "/db/changelog/db.changelog.xml");
			return liquibase;
		}

		@Bean
		JpaTransactionManager transactionManager(EntityManagerFactory emf) {
			return new JpaTransactionManager(emf);
		}
	}
}
