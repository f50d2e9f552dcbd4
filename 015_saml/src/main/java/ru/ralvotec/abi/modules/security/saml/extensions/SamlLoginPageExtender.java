/*
 * Runs on each login page render with the page's ModelAndView and can replace its view with a
 * redirect to SAML login, depending on the loaded IdP metadata, the SAML properties and the
 * current request.
 */
package ru.ralvotec.abi.modules.security.saml.extensions;

import javax.servlet.http.HttpServletRequest;

import org.springframework.security.saml.metadata.MetadataManager;
import org.springframework.web.servlet.ModelAndView;

import ru.ralvotec.abi.modules.security.saml.config.WorkspaceSecuritySamlProperties;
import ru.ralvotec.abi.workspace.extensions.ConsumerExtension;

/**
 * Extender that redirects the login page to the default SAML IdP when the login form is hidden.
 *
 */
public class SamlLoginPageExtender implements ConsumerExtension<ModelAndView> {
	
	public static final String PARAM_SHOW_LOGIN_FORM = "showLoginForm";
	
	
	private HttpServletRequest request;
	private WorkspaceSecuritySamlProperties samlProperties;
	private MetadataManager metadataManager;
	
	
	public SamlLoginPageExtender(HttpServletRequest request, WorkspaceSecuritySamlProperties samlProperties, MetadataManager metadataManager) {
		this.request = request;
		this.samlProperties = samlProperties;
		this.metadataManager = metadataManager;
	}

	@Override
	public void consume(ModelAndView value) {
		// With no IdP in metadata the page is left as it is, even when hideLoginForm is true.
		if(metadataManager.getIDPEntityNames().isEmpty())
			return;

		if(samlProperties.isHideLoginForm()) {
			// Only the exact value "1" keeps the form; for example, with hideLoginForm true,
			// defaultIdp "corp" and no parameter, the view becomes redirect:/saml/login?idp=corp.
			if(!"1".equals(request.getParameter(PARAM_SHOW_LOGIN_FORM)))
				value.setViewName("redirect:/saml/login?idp=" + samlProperties.getDefaultIdp());
		}
	}
}
