/*
 * Stores a SAML link for a user who has a workspace user ID. When the user details hold a SAML ID
 * that is not a number, a new enabled link row is built from the saml.* attributes, tied to the
 * user and saved. The SAML ID is then replaced by the row's numeric key. Users whose SAML ID
 * already parses as a number are left unchanged.
 */
package ru.ralvotec.abi.modules.security.saml.extensions;

import com.google.common.primitives.Ints;

import ru.ralvotec.abi.modules.security.context.WorkspaceUserDetails;
import ru.ralvotec.abi.modules.security.dao.UserRepository;
import ru.ralvotec.abi.modules.security.saml.SamlSecurityConstants;
import ru.ralvotec.abi.modules.security.saml.dao.SamlAuthDetailsRepository;
import ru.ralvotec.abi.modules.security.saml.model.SamlAuthDetailsEntity;
import ru.ralvotec.abi.workspace.extensions.ConsumerExtension;

public class SamlUserDetailsUpdaterExtension implements ConsumerExtension<WorkspaceUserDetails> {
	
	private final SamlAuthDetailsRepository authDetailsRepo;
	private final UserRepository userRepository;
	
	

	
	public SamlUserDetailsUpdaterExtension(SamlAuthDetailsRepository authDetailsRepo, UserRepository userRepository) {
		this.authDetailsRepo = authDetailsRepo;
		this.userRepository = userRepository;
	}



	@Override
	public void consume(WorkspaceUserDetails userDetails) {
		if(!userDetails.hasType(SamlSecurityConstants.PROVIDER_TYPE))
			return;
		
		String authnIdStr = userDetails.getId(SamlSecurityConstants.PROVIDER_TYPE);
		// The authenticator's provisional ID is encoded text, so tryParse returns null and a row
		// is created; afterwards the ID is the row key, for example "17", so later calls skip
		// creation.
		Integer authnId = Ints.tryParse(authnIdStr);
		if(authnId == null) {
			// need to create
			SamlAuthDetailsEntity authnDetails = new SamlAuthDetailsEntity();
			authnDetails.setEnabled(true);
			authnDetails.setIdp(userDetails.getAttribute(SamlSecurityConstants.ATTR_IDP));
			authnDetails.setSubjectNameFormat(userDetails.getAttribute(SamlSecurityConstants.ATTR_NAME_FORMAT));
			authnDetails.setSubjectNameValue(userDetails.getAttribute(SamlSecurityConstants.ATTR_NAME_VALUE));
			// JPA getOne returns a reference to the user by ID without loading the row.
			authnDetails.setUser(userRepository.getOne(userDetails.getId()));
			
			// The returned entity is used because its generated ID is read on the next line.
			authnDetails = authDetailsRepo.saveAndRefresh(authnDetails);
			
			// Replacing the provisional ID lets the details extender find this row on later loads.
			userDetails.setId(SamlSecurityConstants.PROVIDER_TYPE, authnDetails.getId().toString());
		}
	}

}
