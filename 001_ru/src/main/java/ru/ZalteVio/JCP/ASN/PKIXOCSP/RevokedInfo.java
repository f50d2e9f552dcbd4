/*
 * Holds a certificate's revocation details as a SEQUENCE of a required GeneralizedTime and an
 * optional CRL reason wrapped in context tag [0]. Constructors fill the fields directly or from a
 * time string and an integer reason code. decode clears both fields, then reads them in order, and
 * encode writes them back to front into a BER buffer.
 */
package ru.ZalteVio.JCP.ASN.PKIXOCSP;

import com.objsys.asn1j.runtime.Asn1BerDecodeBuffer;
import com.objsys.asn1j.runtime.Asn1BerDecodeContext;
import com.objsys.asn1j.runtime.Asn1BerEncodeBuffer;
import com.objsys.asn1j.runtime.Asn1Exception;
import com.objsys.asn1j.runtime.Asn1GeneralizedTime;
import com.objsys.asn1j.runtime.Asn1MissingRequiredException;
import com.objsys.asn1j.runtime.Asn1SeqOrderException;
import com.objsys.asn1j.runtime.Asn1Tag;
import com.objsys.asn1j.runtime.Asn1Type;
import com.objsys.asn1j.runtime.IntHolder;

import java.io.IOException;

import ru.ZalteVio.JCP.ASN.CertificateExtensions.CRLReason;

/**
 * Поддержка RevokedInfo ASN1-кодирования.
 *
 * Данный класс реализует поддержку RevokedInfo ASN1-кодирования.
 */
public class RevokedInfo extends Asn1Type
{
public Asn1GeneralizedTime revocationTime;
public CRLReason revocationReason;  // optional

public RevokedInfo()
{
}

public RevokedInfo(Asn1GeneralizedTime revocationTime,
                   CRLReason revocationReason)
{
    this.revocationTime = revocationTime;
    this.revocationReason = revocationReason;
}

public RevokedInfo(Asn1GeneralizedTime revocationTime)
{
    this.revocationTime = revocationTime;
}

public RevokedInfo(String revocationTime, int revocationReason)
{
    this.revocationTime = new Asn1GeneralizedTime(revocationTime);
    this.revocationReason = new CRLReason(revocationReason);
}

public RevokedInfo(String revocationTime)
{
    this.revocationTime = new Asn1GeneralizedTime(revocationTime);
}

public void init()
{
    // decode calls this first so that a reused object drops the reason from an earlier message
    // when the new one has none.
    revocationTime = null;
    revocationReason = null;
}

public void decode(Asn1BerDecodeBuffer buf, boolean explicit, int len)
        throws Asn1Exception, IOException
{
    if (explicit)
        len = matchTag(buf, Asn1Tag.SEQUENCE);

    init();

    Asn1BerDecodeContext _aal0 = new Asn1BerDecodeContext(buf, len);
    IntHolder _aal1 = new IntHolder();

    // universal primitive tag 24 is GeneralizedTime
    if (!_aal0.matchElemTag((short) 0, (short) 0, 24, _aal1, false))
        throw new Asn1MissingRequiredException(buf);

    revocationTime = new Asn1GeneralizedTime(true);
    revocationTime.decode(buf, true, _aal1.value);

    // If the next element is not [0], revocationReason keeps the null set by init.
    if (_aal0.matchElemTag((short) 128, (short) 32, 0, _aal1, true))
    {
        revocationReason = new CRLReason();
        revocationReason.decode(buf, true, _aal1.value);
    }

    // Leftover content that starts with another time or another [0] means an element is repeated
    // or out of order; leftover elements with other tags are skipped without error.
    if (!_aal0.expired())
    {
        Asn1Tag tmp = buf.peekTag();
        if (tmp.equals((short) 0, (short) 0, 24) ||
                tmp.equals((short) 128, (short) 32, 0))
            throw new Asn1SeqOrderException();
    }
}

public int encode(Asn1BerEncodeBuffer buf, boolean explicit) throws Asn1Exception
{
    int _aal0 = 0;

    // Because the buffer fills backwards, the reason is written first so that it ends up after the
    // time.
    if (revocationReason != null)
    {
        int _aal1 = revocationReason.encode(buf, true);

        _aal0 += _aal1;

        _aal0 += buf.encodeTagAndLength((short) 128, (short) 32, 0, _aal1);
    }

    // revocationTime must be set before encoding, because it is used here with no null check.
    _aal0 += revocationTime.encode(buf, true);

    if (explicit)
        _aal0 += buf.encodeTagAndLength(Asn1Tag.SEQUENCE, _aal0);

    return _aal0;
}

}
