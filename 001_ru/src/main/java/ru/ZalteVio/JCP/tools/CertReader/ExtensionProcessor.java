package ru.ZalteVio.JCP.tools.CertReader;

import java.security.cert.X509Certificate;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Разбор одного расширения сертификата по его OID.
 */
public abstract class ExtensionProcessor {
	static final ResourceBundle names =
		ResourceBundle.getBundle("ru.ZalteVio.JCP.tools.CertReader.resources.ext");

	public abstract String getOID();

	/** Расширение сертификата или null, если его нет. */
	public abstract Extension getExtension(X509Certificate x509certificate);

	/** Имя расширения по OID; OID, если имя неизвестно. */
	public String getName() {
		try {
			return names.getString(getOID().replace('.', '_'));
		}
		catch (MissingResourceException e) {
			return getOID();
		}
	}
}
