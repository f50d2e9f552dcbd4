/*
 * Models a choice between a public-key certificate and an attribute certificate, each wrapped in
 * its own context tag, [0] or [1]. The choice ID chosen by the constructor or a setter decides
 * which wrapper encode writes, and decode sets that ID from the tag it reads.
 */
package ru.ZalteVio.JCP.ASN.PKIXOCSP;

import com.objsys.asn1j.runtime.Asn1BerDecodeBuffer;
import com.objsys.asn1j.runtime.Asn1BerEncodeBuffer;
import com.objsys.asn1j.runtime.Asn1Choice;
import com.objsys.asn1j.runtime.Asn1Exception;
import com.objsys.asn1j.runtime.Asn1InvalidChoiceOptionException;
import com.objsys.asn1j.runtime.Asn1Tag;
import com.objsys.asn1j.runtime.Asn1Type;

import java.io.IOException;

import ru.ZalteVio.JCP.ASN.CryptographicMessageSyntax.AttributeCertificate;
import ru.ZalteVio.JCP.ASN.PKIX1Explicit88.Certificate;

/**
 * Поддержка FullCertificate ASN1-кодирования.
 *
 * Данный класс реализует поддержку FullCertificate ASN1-кодирования.
 */
public class FullCertificate extends Asn1Choice
{
/**
 * Choice IDs that encode and getElemName switch on; decode maps wrapper tag [0] to 1 and [1] to 2.
 */
public static final byte _CERTIFICATE = 1;
public static final byte _ATTRIBUTECERT = 2;

public FullCertificate()
{
}

public FullCertificate(byte choiceID, Asn1Type element)
{
    setElement(choiceID, element);
}

public String getElemName()
{
    switch (choiceID)
    {
        case _CERTIFICATE:
            return "certificate";

        case _ATTRIBUTECERT:
            return "attributeCert";
    }
    return "UNDEFINED";
}

public void set_certificate(Certificate value)
{
    setElement(_CERTIFICATE, value);
}

public void set_attributeCert(AttributeCertificate value)
{
    setElement(_ATTRIBUTECERT, value);
}

public void decode(Asn1BerDecodeBuffer buf, boolean explicit, int len)
        throws Asn1Exception, IOException
{
    Asn1Tag tag = new Asn1Tag();

    buf.mark(8);

    // The incoming len and explicit flag are not consulted: the choice has no tag of its own, so
    // the wrapper tag read here both picks the alternative and gives the content length.
    len = buf.decodeTagAndLength(tag);

    // [0] and [1] are context-specific constructed tags
    if (tag.equals((short) 128, (short) 32, 0))
    {
        setElement(_CERTIFICATE, (Asn1Type)(new Certificate()));
        // Passing explicit as true makes the inner type match its own outer tag inside the [0]
        // wrapper.
        element.decode(buf, true, len);
    }
    else if (tag.equals((short) 128, (short) 32, 1))
    {
        setElement(_ATTRIBUTECERT, (Asn1Type)(new AttributeCertificate()));
        element.decode(buf, true, len);
    }
    else
    {
        throw new Asn1InvalidChoiceOptionException(buf, tag);
    }
}

public int encode(Asn1BerEncodeBuffer buf, boolean explicit) throws Asn1Exception
{
    int _aal1 = 0;

    switch (choiceID)
    {
        case _CERTIFICATE:
        {
            // The encode buffer fills from the end, so the element goes in first and its header is
            // prepended; a 300-byte certificate gets tag 0xA0 plus a three-byte long-form length,
            // giving 304.
            int _aal2 = ((Certificate)element).encode(buf, true);

            _aal1 += _aal2;

            _aal1 += buf.encodeTagAndLength((short) 128, (short) 32, 0, _aal2);
            break;
        }

        case _ATTRIBUTECERT:
        {
            int _aal2 = ((AttributeCertificate)element).encode(buf, true);

            _aal1 += _aal2;

            _aal1 += buf.encodeTagAndLength((short) 128, (short) 32, 1, _aal2);
            break;
        }

        default:
            throw new Asn1InvalidChoiceOptionException();
    }
    return _aal1;
}

}//FullCertificate
