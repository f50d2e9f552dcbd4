/*
 * Adds the stored IdP identity to an attached user's details. The SAML ID is read as the numeric
 * key of a link row, that row is loaded, and its IdP, format and value become saml.* attributes.
 * Any missing step returns without change.
 */
package ru.ralvotec.abi.modules.security.saml.extensions;

import com.google.common.primitives.Ints;

import ru.ralvotec.abi.modules.security.context.WorkspaceUserDetails;
import ru.ralvotec.abi.modules.security.saml.SamlSecurityConstants;
import ru.ralvotec.abi.modules.security.saml.dao.SamlAuthDetailsRepository;
import ru.ralvotec.abi.modules.security.saml.model.SamlAuthDetailsEntity;
import ru.ralvotec.abi.workspace.extensions.ConsumerExtension;

public class SamlUserDetailsExtenderExtension implements ConsumerExtension<WorkspaceUserDetails> {

	private SamlAuthDetailsRepository detailsRepo;

	public SamlUserDetailsExtenderExtension(SamlAuthDetailsRepository detailsRepo) {
		this.detailsRepo = detailsRepo;
	}

	@Override
	public void consume(WorkspaceUserDetails value) {
		String detailsIdStr = value.getId(SamlSecurityConstants.PROVIDER_TYPE);
		// Unattached users hold the authenticator's provisional encoded ID, not a row key, so they
		// are skipped.
		if(!value.isAttached() || detailsIdStr == null)
			return;

		// tryParse returns null instead of throwing on non-numeric text: "42" gives 42, but
		// "idp1%3Bfmt%3Ba+b" gives null.
		Integer detailsId = Ints.tryParse(detailsIdStr);
		if(detailsId == null)
			return;

		// A key with no matching row, for example a deleted link, leaves the details unchanged.
		SamlAuthDetailsEntity detailsEntity = detailsRepo.findOne(detailsId);
		if(detailsEntity == null)
			return;

		value.setAttribute(SamlSecurityConstants.ATTR_IDP, detailsEntity.getIdp());
		value.setAttribute(SamlSecurityConstants.ATTR_NAME_FORMAT, detailsEntity.getSubjectNameFormat());
		value.setAttribute(SamlSecurityConstants.ATTR_NAME_VALUE, detailsEntity.getSubjectNameValue());
	}
}
