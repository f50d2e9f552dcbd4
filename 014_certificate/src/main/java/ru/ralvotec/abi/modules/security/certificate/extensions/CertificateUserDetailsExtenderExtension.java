/*
 * Copies a stored certificate record into a WorkspaceUserDetails as string attributes. It reads
 * the certificate-type id, converts it to an integer, loads the record, and writes serial number,
 * subject, issuer, stamp, formatted validity dates and the enabled flag. It returns without
 * changes when the details are not attached, have no certificate id, the id does not convert, or
 * no record exists. The updater reads back the same attribute names and date format.
 */
package ru.ralvotec.abi.modules.security.certificate.extensions;

import java.text.SimpleDateFormat;

import ru.ralvotec.abi.modules.security.certificate.CertificateSecurityConstants;
import ru.ralvotec.abi.modules.security.certificate.dao.CertificateUserAuthnDetailsRepository;
import ru.ralvotec.abi.modules.security.certificate.model.CertificateUserAuthnDetailsEntity;
import ru.ralvotec.abi.modules.security.context.WorkspaceUserDetails;
import ru.ralvotec.abi.workspace.extensions.ConsumerExtension;
import ru.ralvotec.common.shared.util.SafeUtils;

public class CertificateUserDetailsExtenderExtension implements ConsumerExtension<WorkspaceUserDetails> {

	private CertificateUserAuthnDetailsRepository detailsRepo;

	public CertificateUserDetailsExtenderExtension(CertificateUserAuthnDetailsRepository detailsRepo) {
		this.detailsRepo = detailsRepo;
	}
	
	@Override
	public void consume(WorkspaceUserDetails value) {
		String detailsIdStr = value.getId(CertificateSecurityConstants.PROVIDER_TYPE);
		if (!value.isAttached() || detailsIdStr == null) {
			return;
		}
		// Null is the default given here, and a null result ends the method without touching the
		// details.
		Integer detailsId = SafeUtils.toInteger(detailsIdStr, null);
		if (detailsId == null) {
			return;
		}
		CertificateUserAuthnDetailsEntity detailsEntity = detailsRepo.findOne(detailsId);
		if (detailsEntity == null) {
			return;
		}
		SimpleDateFormat dateFormat = new SimpleDateFormat(CertificateSecurityConstants.DATETIME_FORMAT);

		value.setAttribute(CertificateSecurityConstants.ATTR_SERIAL_NUMBER, detailsEntity.getSerialNumber());
		value.setAttribute(CertificateSecurityConstants.ATTR_SUBJECT, detailsEntity.getSubject());
		value.setAttribute(CertificateSecurityConstants.ATTR_SUBJECT_SHORT, detailsEntity.getSubjectShort());
		value.setAttribute(CertificateSecurityConstants.ATTR_ISSUER, detailsEntity.getIssuer());
		value.setAttribute(CertificateSecurityConstants.ATTR_ISSUER_SHORT, detailsEntity.getIssuerShort());
		// A missing date is written as a null attribute, not an empty string; the updater reads
		// both as no date.
		value.setAttribute(CertificateSecurityConstants.ATTR_NOT_BEFORE,
				detailsEntity.getNotBefore() == null ? null : dateFormat.format(detailsEntity.getNotBefore()));
		value.setAttribute(CertificateSecurityConstants.ATTR_NOT_AFTER,
				detailsEntity.getNotAfter() == null ? null : dateFormat.format(detailsEntity.getNotAfter()));
		value.setAttribute(CertificateSecurityConstants.ATTR_STAMP, detailsEntity.getStamp());
		// Stored as "true" or "false" text, which the updater turns back into the enabled flag.
		value.setAttribute(CertificateSecurityConstants.ATTR_ENABLED, Boolean.toString(detailsEntity.isEnabled()));
	}
}
