/*
 * Serves SAML metadata for one identity provider, rebuilt on each fetch from the SSO settings read
 * through the config gateway. The constructor loads two XML templates from the classpath once, so
 * a missing template fails bean creation. The OpenSAML reloading base class calls fetchMetadata,
 * which fills the entity template by ${...} substitution and places the result inside the entities
 * template. With no SSO service location configured, the wrapper is returned with no entity
 * descriptor in it.
 */
package ru.ralvotec.abi.modules.stimate.security.sso;

import com.google.common.base.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.text.StrSubstitutor;
import org.opensaml.saml2.metadata.provider.AbstractReloadingMetadataProvider;
import org.opensaml.saml2.metadata.provider.MetadataProviderException;
import org.opensaml.xml.parse.BasicParserPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import ru.ralvotec.abi.gateway.StimateSessionManager;
import ru.ralvotec.abi.gateway.config.ConfigGateway;
import ru.ralvotec.abi.gateway.config.model.SsoConfig;

@Service
public class KristaSsoSamlMetadataProvider extends AbstractReloadingMetadataProvider {
	
	private final static Logger log = LoggerFactory.getLogger(KristaSsoSamlMetadataProvider.class);

	private ConfigGateway configGateway;

	private String entitiesDescriptorTemplate;
	private String entityDescriptorTemplate;
	
	public KristaSsoSamlMetadataProvider(ConfigGateway configGateway) {
		
		this.configGateway = configGateway;
		this.entitiesDescriptorTemplate = loadTemplate("EntitiesDescriptor.tmpl.xml");
		this.entityDescriptorTemplate = loadTemplate("EntityDescriptor.tmpl.xml");
		// The base class parses the bytes returned from fetchMetadata with this pool, so it must
		// be set before the first refresh.
		setParserPool(new BasicParserPool());
	}

	@Override
	protected String getMetadataIdentifier() {
		return "krista.sso";
	}

	@Override
	protected byte[] fetchMetadata()
			throws MetadataProviderException {
		// The settings are read through invokeInSession, so the gateway call runs inside that
		// session wrapper.
		SsoConfig idp = StimateSessionManager.invokeInSession(configGateway::getSsoConfig);
		String idpEntitydescriptor = "";
		// The service location decides whether any IdP descriptor is produced; if it is empty,
		// idpEntitydescriptor stays "".
		if (!Strings.isNullOrEmpty(idp.getSsoServiceLocation())) {
			if (Strings.isNullOrEmpty(idp.getEntityId())) {
				// Once a location is set, the entity id and certificate are required; a missing
				// one throws MetadataProviderException and the refresh fails.
				throw new MetadataProviderException("EntityID не задан в настройках ЕТВ файла подключений");
			}
			if (Strings.isNullOrEmpty(idp.getCertificate())) {
				throw new MetadataProviderException("Сертификат не задан в настройках ЕТВ файла подключений");
			}

			// The keys match the ${entityID}, ${Certificate} and ${SSOServiceLocation}
			// placeholders in the entity template.
			Map<String, String> values = new HashMap<>();

			values.put("entityID", idp.getEntityId());
			if (!Strings.isNullOrEmpty(idp.getCertificate())) {
				// The bare Base64 certificate is wrapped in KeyDescriptor, KeyInfo and X509Data
				// elements.
				values.put("Certificate", "<KeyDescriptor>\n" + "      <ds:KeyInfo xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\">\n" + "        <ds:X509Data>\n" + "          <ds:X509Certificate>\n"
					+ idp.getCertificate() + "\n" + "          </ds:X509Certificate>\n" + "        </ds:X509Data>\n" + "      </ds:KeyInfo>\n" + "    </KeyDescriptor>");
			} else {
				log.warn("Не задан сертификат IdP единой точки входа [{}]. "
					+ "Проверьте поле 'Сертификат IdP' в документе 'Перечень ЕТВ'"
					+ " - это поле обязательно должно содержать сертификат"
					+ " в формате Base64 без тэгов начала и конца сертификата.", idp.getEntityId());
				values.put("Certificate", "");
			}
			values.put("SSOServiceLocation", idp.getSsoServiceLocation());

			// The leading newline puts the descriptor on its own line inside the wrapper.
			idpEntitydescriptor = "\n" + StrSubstitutor.replace(entityDescriptorTemplate, values);
		}

		// A plain replace changes only the ${descriptors} token; with no location configured, the
		// token is simply removed.
		String entitiesDescriptor = entitiesDescriptorTemplate.replace("${descriptors}", idpEntitydescriptor);

		return entitiesDescriptor.getBytes(StandardCharsets.UTF_8);
	}

	private String loadTemplate(String templateName) {
		// The thread context class loader is used to find the templates, not this class's own
		// loader.
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		// The templates are looked up next to this class, e.g.
		// ru/ralvotec/abi/modules/stimate/security/sso/EntityDescriptor.tmpl.xml.
		InputStream in = classLoader.getResourceAsStream(this.getClass().getPackage().getName().replaceAll("\\.", "/") + "/" + templateName);
		if (in == null) {
			throw new IllegalStateException(templateName + " template not found in classpath");
		}

		try {
			// IOUtils.toString without a charset decodes with the platform default charset.
			return IOUtils.toString(in);
		} catch (IOException e) {
			throw new IllegalStateException(templateName + " template loading error", e);
		} finally {
			// The stream is closed whether reading succeeded or threw.
			IOUtils.closeQuietly(in);
		}
	}
}
