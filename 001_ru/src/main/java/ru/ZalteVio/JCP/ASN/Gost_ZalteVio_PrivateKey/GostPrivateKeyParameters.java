/*
 * BER codec for a SEQUENCE with two optional components: a key-attribute BIT STRING and an
 * algorithm identifier under context tag [0] in constructed form. Decoding reads the components in
 * that order and leaves an absent one null. It rejects a known tag that turns up after its slot.
 * Encoding handles the components in reverse order because the encode buffer is filled from the
 * end, so the output still has the attributes first.
 */
package ru.ZalteVio.JCP.ASN.Gost_ZalteVio_PrivateKey;

import com.objsys.asn1j.runtime.Asn1BerDecodeBuffer;
import com.objsys.asn1j.runtime.Asn1BerDecodeContext;
import com.objsys.asn1j.runtime.Asn1BerEncodeBuffer;
import com.objsys.asn1j.runtime.Asn1Exception;
import com.objsys.asn1j.runtime.Asn1SeqOrderException;
import com.objsys.asn1j.runtime.Asn1Tag;
import com.objsys.asn1j.runtime.Asn1Type;
import com.objsys.asn1j.runtime.IntHolder;

import java.io.IOException;

import ru.ZalteVio.JCP.ASN.PKIX1Explicit88.AlgorithmIdentifier;

public class GostPrivateKeyParameters extends Asn1Type
{

    public GostPrivateKeyAttributes attributes;
    public AlgorithmIdentifier privateKeyAlgorithm;

    public GostPrivateKeyParameters () {}

    public GostPrivateKeyParameters (
            GostPrivateKeyAttributes attributes,
            AlgorithmIdentifier privateKeyAlgorithm) {
        this.attributes = attributes;
        this.privateKeyAlgorithm = privateKeyAlgorithm;
    }

    public void init () {
        attributes = null;
        privateKeyAlgorithm = null;
    }

    public void decode(Asn1BerDecodeBuffer aBuf, boolean atag,
                       int alen)
            throws Asn1Exception, IOException {
        // When atag is true, the outer SEQUENCE tag is matched and its length is used. Otherwise
        // the caller has already read the tag and alen is the length of the contents.
        int dl = atag ? matchTag(aBuf, Asn1Tag.SEQUENCE) : alen;
        // Both fields are cleared first so that a reused object never keeps a component that this
        // input lacks.
        init();
        Asn1BerDecodeContext dc = new Asn1BerDecodeContext(aBuf, dl);
        IntHolder elemLen = new IntHolder();

        // Universal tag 3 is BIT STRING. With false the tag stays in the buffer, so
        // attributes.decode is called with true to match it itself.
        if (dc.matchElemTag((short)0, (short)0, 3, elemLen, false)) {
            attributes = new GostPrivateKeyAttributes();
            attributes.decode(aBuf, true, elemLen.value);
        }

        // Context-specific constructed [0]: with true the tag is consumed, so AlgorithmIdentifier
        // reads only contents of elemLen bytes, with no SEQUENCE tag of its own.
        if (dc.matchElemTag((short)128, (short)32, 0, elemLen, true)) {
            privateKeyAlgorithm = new AlgorithmIdentifier();
            privateKeyAlgorithm.decode(aBuf, false, elemLen.value);
        }

        // If content is left over and starts with one of the two handled tags, the order is wrong,
        // for example [0] followed by a BIT STRING. Any other leftover tag is not checked here.
        if (!dc.expired()) {
            Asn1Tag _tag = aBuf.peekTag();
            if (_tag.equals((short)0, (short)0, 3) ||
                    _tag.equals((short)128, (short)32, 0)) {
                throw new Asn1SeqOrderException();
            }
        }
    }

    public int encode (Asn1BerEncodeBuffer aBuf, boolean atag)
            throws Asn1Exception {
        int elemLen = 0;
        int datalen = 0;
        int total_len = 0;
        if (privateKeyAlgorithm != null) {
            datalen = privateKeyAlgorithm.encode(aBuf, false);
            // The [0] header replaces the SEQUENCE tag, which was left out by passing false, and
            // its length counts only the datalen content bytes.
            elemLen = aBuf.encodeTagAndLength((short)128,(short)32,(int)0,
                    datalen);
            total_len += datalen + elemLen;
        }

        if (attributes != null) {
            // The attributes write their own BIT STRING tag, so the returned length already
            // includes that header.
            datalen = attributes.encode(aBuf, true);
            total_len += datalen;
        }

        if (atag) {
            // Up to here total_len is the content length, and adding the header size makes the
            // return value the full encoded length.
            total_len += aBuf.encodeTagAndLength(Asn1Tag.SEQUENCE, total_len);
        }
        return total_len;
    }
}
