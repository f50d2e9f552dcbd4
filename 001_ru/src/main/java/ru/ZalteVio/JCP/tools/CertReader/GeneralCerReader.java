/*
 * Supplies four processors, for key usage, basic constraints, extended key usage and subject
 * alternative names. Each reads its data through the standard X509Certificate accessors and builds
 * an Extension node named after the extension, with one child per value. ProcessorsReader gets the
 * array through processors() and matches certificate OIDs against each getOID(). Display strings
 * come from the resource bundle names in ExtensionProcessor. Alternative-name values that arrive
 * as DER bytes are turned into text by nameValue.
 */
package ru.ZalteVio.JCP.tools.CertReader;

import java.io.IOException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERString;
import org.bouncycastle.asn1.DERUTF8String;

import ru.ZalteVio.JCP.tools.Array;

/**
 * Расширения, которые разбирает сам X509Certificate: использование ключа, основные ограничения,
 * улучшенный ключ, альтернативное имя субъекта.
 */
public class GeneralCerReader extends ProcessorsReader {

	/**
	 * Shared by every reader; each processor keeps no state and reads only the certificate passed
	 * in.
	 */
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
				// getKeyUsage gives one flag per KeyUsage bit, and only indexes 0 to 8 have labels
				// usage.0 to usage.8, so longer arrays are cut; e.g. {true,false,true} adds
				// usage.0 and usage.2.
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
				// getBasicConstraints returns -1 both for an end entity and when the extension is
				// absent, so presence is checked first.
				if (cert.getExtensionValue(getOID()) == null)
					return null;
				int path = cert.getBasicConstraints();
				Extension ext = new Extension(getName(), new Extension(
					names.getString(path < 0 ? "basic.end" : "basic.ca")));
				// A path length of Integer.MAX_VALUE means no limit, so it gets basic.nopath like
				// an end entity; e.g. 2 is formatted into basic.path.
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
					// A malformed extension is still listed, with the parser message as its only
					// child.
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
					// This local names hides the bundle field for the rest of the method; each
					// entry is a list of type number and value, and get(1) takes the value.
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

	// An otherName, such as a user principal name, comes as DER: its value is the string inside
	// the [0] tag after the type id; anything else is shown in hex.
	private static String nameValue(Object value) {
		if (!(value instanceof byte[]))
			return String.valueOf(value);
		try {
			DEREncodable e = ASN1Object.fromByteArray((byte[])value);
			// Unwraps tags and takes the last element of each non-empty sequence until a leaf
			// remains, so [0]{type id, [0]{UTF8String}} ends at the UTF8String; other leaf types
			// fall through to hex.
			while (e instanceof ASN1TaggedObject || e instanceof ASN1Sequence && ((ASN1Sequence)e).size() > 0)
				e = e instanceof ASN1TaggedObject ? ((ASN1TaggedObject)e).getObject()
					: ((ASN1Sequence)e).getObjectAt(((ASN1Sequence)e).size() - 1);
			if (e instanceof DERUTF8String || e instanceof DERPrintableString || e instanceof DERIA5String)
				return ((DERString)e).getString();
		}
		catch (IOException e) {
		}
		return Array.toHexLowString((byte[])value);
	}
}
