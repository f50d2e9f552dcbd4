/*
 * Builds the SAML metadata manager by hand from the configuration's factory methods and checks the
 * IdP list the REST layer derives from it. Each test gets its own temp directory for metadata
 * files, emptied and removed afterwards. The expected description comes from the metadata's
 * organization display name, and the logout address from the settings.
 */
package ru.ralvotec.abi.modules.security.saml.rest.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.opensaml.xml.parse.StaticBasicParserPool;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.security.saml.metadata.CachingMetadataManager;
import org.springframework.test.util.ReflectionTestUtils;

import ru.ralvotec.abi.modules.security.saml.config.WorkspaceSecuritySamlConfig;
import ru.ralvotec.abi.modules.security.saml.config.WorkspaceSecuritySamlProperties;
import ru.ralvotec.abi.modules.security.saml.model.IdpConfig;

class SamlRestImplTest {

	private Path dir;

	@BeforeEach
	void createDir() throws Exception {
		dir = Files.createTempDirectory("saml-idp");
	}

	@AfterEach
	void deleteDir() throws Exception {
		// Files.delete fails on a non-empty directory, so the files go first and the directory
		// last.
		try (DirectoryStream<Path> files = Files.newDirectoryStream(dir)) {
			for (Path file : files) {
				Files.delete(file);
			}
		}
		Files.delete(dir);
	}

	@Test
	void idpListIsBuiltFromSamlSettings() throws Exception {
		WorkspaceSecuritySamlProperties properties = new WorkspaceSecuritySamlProperties();
		// IdP a has an organization and a logout address; IdP b has neither, covering both
		// fallbacks.
		properties.setIdps(Arrays.asList(
				idp(writeMetadata("a.xml", "https://idp-a.test/idp", "<md:Organization>"
						+ "<md:OrganizationName xml:lang=\"ru\">a</md:OrganizationName>"
						+ "<md:OrganizationDisplayName xml:lang=\"ru\">Тестовый IdP</md:OrganizationDisplayName>"
						+ "<md:OrganizationURL xml:lang=\"ru\">https://idp-a.test/</md:OrganizationURL>"
						+ "</md:Organization>"), "https://idp-a.test/logout"),
				idp(writeMetadata("b.xml", "https://idp-b.test/idp", ""), null)));

		WorkspaceSecuritySamlConfig config = new WorkspaceSecuritySamlConfig();
		// Runs before any metadata is built, as a context runs bean factory post-processors before
		// creating other beans.
		WorkspaceSecuritySamlConfig.samlBootstrap().postProcessBeanFactory(null);
		StaticBasicParserPool parserPool = config.samlParserPool();
		// The parser pool must be initialised before it can parse the metadata files.
		parserPool.initialize();
		CachingMetadataManager metadata = config.metadata(properties, parserPool, config.samlExtendedMetadata(), Collections.emptyList());
		metadata.setKeyManager(config.samlKeyManager(properties, new DefaultResourceLoader()));
		// Called last, once the key manager is set, as a container would call it after injection.
		metadata.afterPropertiesSet();

		SamlRestImpl rest = new SamlRestImpl();
		// Stands in for the injection the container would do into the private field.
		ReflectionTestUtils.setField(rest, "metadata", metadata);
		// Sorting by entity id fixes idp-a at index 0 and idp-b at index 1, whatever order the
		// list comes back in.
		List<IdpConfig> idps = rest.getConfig().get().getIdps().stream()
				.sorted(Comparator.comparing(IdpConfig::getEntityId)).collect(Collectors.toList());

		assertEquals(2, idps.size());
		assertEquals("https://idp-a.test/idp", idps.get(0).getEntityId());
		assertEquals("Тестовый IdP", idps.get(0).getDescription());
		assertEquals("https://idp-a.test/logout", idps.get(0).getLogoutServiceUrl());
		// Without an organization the entity id is shown
		assertEquals("https://idp-b.test/idp", idps.get(1).getDescription());
		assertNull(idps.get(1).getLogoutServiceUrl());
	}

	private static WorkspaceSecuritySamlProperties.Idp idp(String metadata, String logoutServiceUrl) {
		WorkspaceSecuritySamlProperties.Idp idp = new WorkspaceSecuritySamlProperties.Idp();
		idp.setMetadata(metadata);
		idp.setLogoutServiceUrl(logoutServiceUrl);
		return idp;
	}

	private String writeMetadata(String name, String entityId, String organization) throws Exception {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<md:EntityDescriptor xmlns:md=\"urn:oasis:names:tc:SAML:2.0:metadata\" entityID=\"" + entityId + "\">"
				+ "<md:IDPSSODescriptor protocolSupportEnumeration=\"urn:oasis:names:tc:SAML:2.0:protocol\">"
				+ "<md:SingleSignOnService Binding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect\" Location=\""
				+ entityId + "/sso\"/>"
				+ "</md:IDPSSODescriptor>"
				+ organization
				+ "</md:EntityDescriptor>";
		Path file = dir.resolve(name);
		Files.write(file, xml.getBytes(StandardCharsets.UTF_8));
		return file.toString();
	}
}
