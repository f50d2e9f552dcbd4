/*
 * Writes certificate attributes from WorkspaceUserDetails back to storage. Details without the
 * certificate type are skipped. If the certificate id converts to -1, a new record is linked to
 * the user with the details' main id, saved and refreshed, and its new id is stored back under the
 * certificate type. Otherwise the existing record is loaded, overwritten and saved.
 * mapToCertificateAuthDetails reads the same attributes and date pattern the extender writes, so a
 * round trip keeps the values.
 */
package ru.ralvotec.abi.modules.security.certificate.extensions;

import com.google.common.base.Strings;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import ru.ralvotec.abi.modules.security.certificate.CertificateSecurityConstants;
import ru.ralvotec.abi.modules.security.certificate.dao.CertificateUserAuthnDetailsRepository;
import ru.ralvotec.abi.modules.security.certificate.model.CertificateUserAuthnDetailsEntity;
import ru.ralvotec.abi.modules.security.context.WorkspaceUserDetails;
import ru.ralvotec.abi.modules.security.dao.UserRepository;
import ru.ralvotec.abi.modules.security.model.UserEntity;
import ru.ralvotec.abi.workspace.extensions.ConsumerExtension;
import ru.ralvotec.common.shared.util.SafeUtils;

public class CertificateUserDetailsUpdaterExtension implements ConsumerExtension<WorkspaceUserDetails> {

	private final CertificateUserAuthnDetailsRepository certificateUsersRepository;
	private final UserRepository userRepository;

	public CertificateUserDetailsUpdaterExtension(CertificateUserAuthnDetailsRepository certificateUsersRepository,
			UserRepository userRepository) {
		this.certificateUsersRepository = certificateUsersRepository;
		this.userRepository = userRepository;
	}

	@Override
	public void consume(WorkspaceUserDetails userDetails) {
		if (!userDetails.hasType(CertificateSecurityConstants.PROVIDER_TYPE)) {
			return;
		}
		// -1 is the default given to toInteger and marks the case where no record is known yet.
		int authnId = SafeUtils.toInteger(userDetails.getId(CertificateSecurityConstants.PROVIDER_TYPE), -1);
		if (authnId == -1) {
			CertificateUserAuthnDetailsEntity details = new CertificateUserAuthnDetailsEntity();
			UserEntity user = userRepository.getOne(userDetails.getId());
			// The mapping below sets the enabled flag again from ATTR_ENABLED, so this value is
			// replaced.
			details.setEnabled(true);
			details.setUser(user);
			mapToCertificateAuthDetails(userDetails, details);
			// The returned entity supplies the id stored in the details, so a later call with the
			// same details takes the update branch.
			details = certificateUsersRepository.saveAndRefresh(details);
			userDetails.setId(CertificateSecurityConstants.PROVIDER_TYPE, details.getId().toString());
		} else {
			CertificateUserAuthnDetailsEntity details = certificateUsersRepository.findOne(authnId);
			mapToCertificateAuthDetails(userDetails, details);
			// Existing records are saved with plain save; only the create branch needs the
			// refreshed entity for its id.
			details = certificateUsersRepository.save(details);
		}

	}

	/**
	 * Overwrites every certificate field of dst from src attributes and returns the same instance,
	 * so absent attributes clear the stored values.
	 */
	private CertificateUserAuthnDetailsEntity mapToCertificateAuthDetails(WorkspaceUserDetails src,
			CertificateUserAuthnDetailsEntity dst) {
		SimpleDateFormat dateFormat = new SimpleDateFormat(CertificateSecurityConstants.DATETIME_FORMAT);
		// If the enabled attribute resolves to the false default, the record is stored disabled,
		// and isUsable rejects it at login.
		dst.setEnabled(
				SafeUtils.toBoolean(src.getAttribute(CertificateSecurityConstants.ATTR_ENABLED), false));
		dst.setSerialNumber(src.getAttribute(CertificateSecurityConstants.ATTR_SERIAL_NUMBER));
		dst.setSubject(src.getAttribute(CertificateSecurityConstants.ATTR_SUBJECT));
		dst.setSubjectShort(src.getAttribute(CertificateSecurityConstants.ATTR_SUBJECT_SHORT));
		dst.setIssuer(src.getAttribute(CertificateSecurityConstants.ATTR_ISSUER));
		dst.setIssuerShort(src.getAttribute(CertificateSecurityConstants.ATTR_ISSUER_SHORT));
		try {
			// Empty or missing dates become null. Text not matching dd.MM.yyyy HH:mm:ss throws
			// ParseException, rethrown unchecked before the caller saves anything.
			dst.setNotBefore(
					Strings.isNullOrEmpty(src.getAttribute(CertificateSecurityConstants.ATTR_NOT_BEFORE)) ? null : dateFormat
							.parse(src.getAttribute(CertificateSecurityConstants.ATTR_NOT_BEFORE)));
			dst.setNotAfter(
					Strings.isNullOrEmpty(src.getAttribute(CertificateSecurityConstants.ATTR_NOT_AFTER)) ? null : dateFormat
							.parse(src.getAttribute(CertificateSecurityConstants.ATTR_NOT_AFTER)));
		} catch (ParseException e) {
			throw new RuntimeException("Неизвесный формат даты", e);
		}
		dst.setStamp(src.getAttribute(CertificateSecurityConstants.ATTR_STAMP));
		return dst;
	}
}
