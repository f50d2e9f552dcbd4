/*
 * Authenticates a user from a SAML response. The response consumer processes the token's message
 * context and yields a credential. The IdP entity ID, NameID format and NameID value from that
 * credential are looked up in the repository. A found row marks the user attached under its
 * workspace user ID. Otherwise the user is marked for interactive account linkage under a
 * provisional SAML ID. In both cases the IdP identity and the SAML attributes are copied into the
 * returned UserInfo; AuthenticationException passes through and any other error becomes
 * AuthenticationServiceException.
 */
package ru.ralvotec.abi.modules.security.saml.extensions;

import java.net.URLEncoder;
import java.util.Map;

import org.opensaml.saml2.core.Attribute;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.saml.SAMLAuthenticationToken;
import org.springframework.security.saml.SAMLCredential;
import org.springframework.security.saml.websso.WebSSOProfileConsumer;

import ru.ralvotec.abi.modules.security.extensions.AbstractAuthenticationExtension;
import ru.ralvotec.abi.modules.security.model.UserInfo;
import ru.ralvotec.abi.modules.security.saml.SamlSecurityConstants;
import ru.ralvotec.abi.modules.security.saml.dao.SamlAuthDetailsRepository;
import ru.ralvotec.abi.modules.security.saml.model.SamlAuthDetailsEntity;
import ru.ralvotec.abi.modules.security.services.impl.WorkspaceWebAuthenticationDetails;

public class SamlAuthenticationExtension extends AbstractAuthenticationExtension {
	private static final Logger log = LoggerFactory.getLogger(SamlAuthenticationExtension.class);
	
	private SamlAuthDetailsRepository detailsRepo;
	private WebSSOProfileConsumer consumer;
	
	
	public SamlAuthenticationExtension(SamlAuthDetailsRepository detailsRepo, WebSSOProfileConsumer consumer) {
		this.detailsRepo = detailsRepo;
		this.consumer = consumer;
	}
	
	
	/**
	 * "saml" equals SamlSecurityConstants.PROVIDER_TYPE, so the provisional ID set under getKey()
	 * is the one the other SAML extensions read.
	 */
	@Override
	public String getKey() { return "saml"; }
	
	@Override
	public UserInfo authenticate(Authentication authentication, WorkspaceWebAuthenticationDetails details, boolean fromRememberMe) {
		log.debug("Authenticating user through SAML IdP...");
		
		try {
			// Any Authentication that is not a SAMLAuthenticationToken throws ClassCastException
			// here, and the generic catch below wraps it.
			SAMLAuthenticationToken authnToken = (SAMLAuthenticationToken) authentication;
			SAMLCredential credential = consumer.processAuthenticationResponse(authnToken.getCredentials());
			String principal = credential.getNameID().getValue();
			String idp = credential.getRemoteEntityID();
			String nameIdFormat = credential.getNameID().getFormat();
			
			log.debug("User authenticated by IdP={}, principal={}, nameFormat={}", idp, principal, nameIdFormat);
			// Null when this IdP identity has not yet been linked to a workspace user.
			SamlAuthDetailsEntity dbDetails = detailsRepo.findByIdpAndSubjectIdentity(idp, nameIdFormat, principal);
			
			UserInfo userInfo = new UserInfo();
			details.setParameter("username", principal);
			if(dbDetails != null) {
				log.debug("SAML user account ALREADY ATTACHED to workspace: {}", dbDetails);
				userInfo.setAttached(true);
				// The attached user's ID comes from the linked workspace user, not from the SAML
				// subject.
				userInfo.setId(dbDetails.getUser().getId());
				userInfo.setAttribute("db.username", principal);
				userInfo.setAttribute("db.id", Integer.toString(dbDetails.getId()));
			}
			else {
				log.debug("SAML user account NOT YET ATTACHED to workspace: {}", dbDetails);
				userInfo.setUseInteractiveAccountLinkage(true);
				
				// Joins IdP, format and value with ';' and URL-encodes them, so idp "idp1", format
				// "fmt" and principal "a b" give "idp1%3Bfmt%3Ba+b". This text is not numeric, so
				// the updater later creates a link row for it.
				userInfo.setId(getKey(), URLEncoder.encode(idp + ";" + nameIdFormat + ";" + principal, "UTF-8"));
				userInfo.setName(principal);
			}
			
			populateAttributesFromSamlCredentials(userInfo, credential);
			
			log.debug("SAML UserInfo={}", userInfo);
			return userInfo;
		}
		catch(AuthenticationException ex) {
			throw ex;
		}
		catch(Exception ex) {
			// Wraps any other failure, such as the cast or the encoding, while keeping the cause
			// and its message.
			throw new AuthenticationServiceException("Ошибка аутентификации: " + ex.getMessage(), ex);
		}
	}

	@Override
	public boolean checkCredentials(Map<String, String> credentials) {
		// credentials are embedded in authentication object, therefore there is nothing to check, return false by default
		return false;
	}
	
	
	/**
	 * Stores the IdP identity under the saml.* keys that the auth-details creator and the updater
	 * read back, plus the email and each SAML attribute.
	 */
	private void populateAttributesFromSamlCredentials(UserInfo userInfo, SAMLCredential credential) {
		String principal = credential.getNameID().getValue();
		String idp = credential.getRemoteEntityID();
		String nameIdFormat = credential.getNameID().getFormat();
		
		userInfo.setAttribute(SamlSecurityConstants.ATTR_IDP, idp);
		userInfo.setAttribute(SamlSecurityConstants.ATTR_NAME_FORMAT, nameIdFormat);
		userInfo.setAttribute(SamlSecurityConstants.ATTR_NAME_VALUE, principal);
		
		// Only the SAML 1.1 emailAddress NameID format sets the email; other formats leave it
		// unset.
		if("urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress".equals(nameIdFormat))
			userInfo.setEmail(principal);
		
		// Each attribute is stored as "saml.attribute." plus its name, with its value fetched
		// again by name through getAttributeAsString.
		for(Attribute attribute : credential.getAttributes())
			userInfo.setAttribute("saml.attribute." + attribute.getName(), credential.getAttributeAsString(attribute.getName()));
	}

}
