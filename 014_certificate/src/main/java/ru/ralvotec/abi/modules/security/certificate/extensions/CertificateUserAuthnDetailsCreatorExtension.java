/*
 * Builds a new, enabled certificate record from a UserInfo that has a certificate-type id, copying
 * serial number, subject, issuer, stamp and validity dates from its attributes. It returns null
 * when that id is absent. The id is only checked, not copied, and no user is set on the record.
 */
package ru.ralvotec.abi.modules.security.certificate.extensions;

import com.google.common.base.Strings;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import ru.ralvotec.abi.modules.security.certificate.CertificateSecurityConstants;
import ru.ralvotec.abi.modules.security.certificate.model.CertificateUserAuthnDetailsEntity;
import ru.ralvotec.abi.modules.security.model.UserAuthnDetailsEntity;
import ru.ralvotec.abi.modules.security.model.UserInfo;
import ru.ralvotec.abi.workspace.extensions.FunctionExtension;

public class CertificateUserAuthnDetailsCreatorExtension implements FunctionExtension<UserInfo, UserAuthnDetailsEntity> {

	@Override
	public UserAuthnDetailsEntity apply(UserInfo userInfo) {
		String id = userInfo.getId(CertificateSecurityConstants.PROVIDER_TYPE);
		if (id == null) {
			return null;
		}

		// SimpleDateFormat is not thread-safe, so each call makes its own instance.
		SimpleDateFormat dateFormat = new SimpleDateFormat(CertificateSecurityConstants.DATETIME_FORMAT);

		CertificateUserAuthnDetailsEntity result = new CertificateUserAuthnDetailsEntity();
		// New records start enabled whatever the attributes say; ATTR_ENABLED is not read here.
		result.setEnabled(true);
		result.setSerialNumber(userInfo.getAttribute(CertificateSecurityConstants.ATTR_SERIAL_NUMBER));
		result.setSubject(userInfo.getAttribute(CertificateSecurityConstants.ATTR_SUBJECT));
		result.setSubjectShort(userInfo.getAttribute(CertificateSecurityConstants.ATTR_SUBJECT_SHORT));
		result.setIssuer(userInfo.getAttribute(CertificateSecurityConstants.ATTR_ISSUER));
		result.setIssuerShort(userInfo.getAttribute(CertificateSecurityConstants.ATTR_ISSUER_SHORT));
		try {
			// A missing or empty date attribute becomes null, which isUsable treats as an open
			// bound. Text not in dd.MM.yyyy HH:mm:ss form throws ParseException, which is rethrown
			// unchecked and aborts the whole build.
			result.setNotBefore(
					Strings.isNullOrEmpty(userInfo.getAttribute(CertificateSecurityConstants.ATTR_NOT_BEFORE)) ? null : dateFormat
							.parse(userInfo.getAttribute(CertificateSecurityConstants.ATTR_NOT_BEFORE)));
			result.setNotAfter(
					Strings.isNullOrEmpty(userInfo.getAttribute(CertificateSecurityConstants.ATTR_NOT_AFTER)) ? null : dateFormat
							.parse(userInfo.getAttribute(CertificateSecurityConstants.ATTR_NOT_AFTER)));
		} catch (ParseException e) {
			throw new RuntimeException("Неизвесный формат даты", e);
		}
		result.setStamp(userInfo.getAttribute(CertificateSecurityConstants.ATTR_STAMP));
		return result;
	}
}
