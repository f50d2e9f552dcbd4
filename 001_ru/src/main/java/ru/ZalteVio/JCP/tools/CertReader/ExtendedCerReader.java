/*
 * Supplies two extension processors to ProcessorsReader, one for the subject key identifier and
 * one for certificate policies. Each fetches the raw extension value, unwraps it with
 * X509ExtensionUtil, and returns null when the certificate lacks the extension; a parse error
 * becomes an extension whose child holds the error message.
 */
package ru.ZalteVio.JCP.tools.CertReader;

import java.io.IOException;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.x509.extension.X509ExtensionUtil;

import ru.ZalteVio.JCP.tools.Array;

/**
 * Расширения, разбираемые по ASN.1: идентификатор ключа субъекта, политики сертификата.
 */
public class ExtendedCerReader extends ProcessorsReader {

	private static ASN1Object value(X509Certificate cert, String oid) throws IOException {
		byte[] encoded = cert.getExtensionValue(oid);
		return encoded == null ? null : X509ExtensionUtil.fromExtensionValue(encoded);
	}

	private static final ExtensionProcessor[] PROCESSORS = {
		new ExtensionProcessor() {
			public String getOID() {
				return "2.5.29.14";
			}

			public Extension getExtension(X509Certificate cert) {
				try {
					ASN1Object v = value(cert, getOID());
					if (v == null)
						return null;
					byte[] id = SubjectKeyIdentifier.getInstance(v).getKeyIdentifier();
					// The key identifier becomes one child in lower-case hex; for example, bytes
					// 0x0A and 0xFF give "0aff".
					return new Extension(getName(), new Extension(Array.toHexLowString(id)));
				}
				catch (IOException e) {
					return new Extension(getName(), new Extension(e.getMessage()));
				}
			}
		},
		new ExtensionProcessor() {
			public String getOID() {
				return "2.5.29.32";
			}

			public Extension getExtension(X509Certificate cert) {
				try {
					ASN1Object v = value(cert, getOID());
					if (v == null)
						return null;
					ASN1Sequence policies = ASN1Sequence.getInstance(v);
					// The policies extension has no value of its own; each policy OID becomes one
					// child, so getRowValue lists them separated by commas.
					Extension ext = new Extension(getName(), (String)null);
					for (int i = 0; i < policies.size(); i++)
						ext.add(new Extension(PolicyInformation.getInstance(policies.getObjectAt(i))
							.getPolicyIdentifier().getId()));
					return ext;
				}
				catch (IOException e) {
					return new Extension(getName(), new Extension(e.getMessage()));
				}
			}
		}
	};

	protected ExtensionProcessor[] processors() {
		return PROCESSORS;
	}
}
