package ru.ZalteVio.JCP.tools.CertReader;

import java.nio.charset.Charset;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Расширения, которые разбирает сам X509Certificate: использование ключа, основные ограничения,
 * улучшенный ключ, альтернативное имя субъекта.
 */
public class GeneralCerReader extends ProcessorsReader {

	private static final ExtensionProcessor[] PROCESSORS = {
		new ExtensionProcessor() {
			public String getOID() {
				return "2.5.29.15";
			}

			public Extension getExtension(X509Certificate cert) {
				boolean[] usage = cert.getKeyUsage();
				if (usage == null)
					return null;
				Extension ext = new Extension(getName(), (String)null);
				for (int i = 0; i < usage.length && i < 9; i++)
					if (usage[i])
						ext.add(new Extension(names.getString("usage." + i)));
				return ext;
			}
		},
		new ExtensionProcessor() {
			public String getOID() {
				return "2.5.29.19";
			}

			public Extension getExtension(X509Certificate cert) {
				if (cert.getExtensionValue(getOID()) == null)
					return null;
				int path = cert.getBasicConstraints();
				Extension ext = new Extension(getName(), new Extension(
					names.getString(path < 0 ? "basic.end" : "basic.ca")));
				ext.add(new Extension(path < 0 || path == Integer.MAX_VALUE
					? names.getString("basic.nopath")
					: MessageFormat.format(names.getString("basic.path"), new Object[]{Integer.valueOf(path)})));
				return ext;
			}
		},
		new ExtensionProcessor() {
			public String getOID() {
				return "2.5.29.37";
			}

			public Extension getExtension(X509Certificate cert) {
				try {
					List oids = cert.getExtendedKeyUsage();
					if (oids == null)
						return null;
					Extension ext = new Extension(getName(), (String)null);
					for (Iterator i = oids.iterator(); i.hasNext();)
						ext.add(new Extension((String)i.next()));
					return ext;
				}
				catch (CertificateParsingException e) {
					return new Extension(getName(), new Extension(e.getMessage()));
				}
			}
		},
		new ExtensionProcessor() {
			public String getOID() {
				return "2.5.29.17";
			}

			public Extension getExtension(X509Certificate cert) {
				try {
					Collection names = cert.getSubjectAlternativeNames();
					if (names == null)
						return null;
					Extension ext = new Extension(getName(), (String)null);
					for (Iterator i = names.iterator(); i.hasNext();)
						ext.add(new Extension(nameValue(((List)i.next()).get(1))));
					return ext;
				}
				catch (CertificateParsingException e) {
					return new Extension(getName(), new Extension(e.getMessage()));
				}
			}
		}
	};

	protected ExtensionProcessor[] processors() {
		return PROCESSORS;
	}

	private static String nameValue(Object value) {
		if (!(value instanceof byte[]))
			return String.valueOf(value);
		byte[] der = (byte[])value;
		int p = 0;
		while (p + 1 < der.length) {
			int tag = der[p++] & 0xFF;
			int len = der[p++] & 0xFF;
			if (len > 0x80) {
				int n = len & 0x7F;
				len = 0;
				while (n-- > 0 && p < der.length)
					len = (len << 8) | (der[p++] & 0xFF);
			}
			if (len < 0 || len > der.length - p)
				break;
			if (tag == 0x0C || tag == 0x13 || tag == 0x16)
				return new String(der, p, len, Charset.forName("UTF-8"));
			if ((tag & 0x20) == 0)
				p += len;
		}
		StringBuffer hex = new StringBuffer();
		for (int i = 0; i < der.length; i++)
			hex.append(Integer.toHexString((der[i] & 0xFF) | 0x100).substring(1));
		return hex.toString();
	}
}
