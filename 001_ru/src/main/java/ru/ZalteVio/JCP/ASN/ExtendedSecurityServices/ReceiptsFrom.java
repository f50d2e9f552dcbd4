/*
 * Models an ASN.1 CHOICE between two alternatives and converts it to and from BER, keeping the
 * chosen alternative in the inherited choiceID and element fields. Decoding reads one tag and
 * length, picks the alternative from the context tag, and lets a fresh element parse the contents
 * with implicit tagging. Encoding writes the element's contents before their tag and length, so
 * the tag ends up in front.
 */
package ru.ZalteVio.JCP.ASN.ExtendedSecurityServices;

import com.objsys.asn1j.runtime.Asn1BerDecodeBuffer;
import com.objsys.asn1j.runtime.Asn1BerEncodeBuffer;
import com.objsys.asn1j.runtime.Asn1Choice;
import com.objsys.asn1j.runtime.Asn1Exception;
import com.objsys.asn1j.runtime.Asn1InvalidChoiceOptionException;
import com.objsys.asn1j.runtime.Asn1Tag;
import com.objsys.asn1j.runtime.Asn1Type;

import java.io.IOException;

public class ReceiptsFrom extends Asn1Choice {
    public static final byte _ALLORFIRSTTIER = 1;

    public static final byte _RECEIPTLIST = 2;

    public ReceiptsFrom() {}

    /**
     * The element must match the class that encode casts to for chosenID, or encoding throws
     * ClassCastException.
     */
    public ReceiptsFrom(byte chosenID, Asn1Type element) {
        setElement(chosenID, element);
    }

    public String getElemName() {
        switch (choiceID) {
            case _ALLORFIRSTTIER:
                return "allOrFirstTier";
            case _RECEIPTLIST:
                return "receiptList";
            default:
                return "UNDEFINED";
        }
    }

    public void set_allOrFirstTier(AllOrFirstTier value) {
        setElement(_ALLORFIRSTTIER, value);
    }

    public void set_receiptList(_SeqOfGeneralNames value) {
        setElement(_RECEIPTLIST, value);
    }

    public void decode(Asn1BerDecodeBuffer buf, boolean expl, int lenx) throws Asn1Exception, IOException {
        Asn1Tag t = new Asn1Tag();
        buf.mark(8);
        // The tag is already consumed here, so the element decodes with expl false and is given
        // only the content length.
        int lenx_save = buf.decodeTagAndLength(t);
        // [0] primitive selects allOrFirstTier, [1] constructed selects receiptList
        if (t.equals((short) 128, (short) 0, 0)) {
            setElement((byte) 1, new AllOrFirstTier());
            element.decode(buf, false, lenx_save);
        } else if (t.equals((short) 128, (short) 32, 1)) {
            setElement((byte) 2, new _SeqOfGeneralNames());
            element.decode(buf, false, lenx_save);
        } else {
            // Any other tag, whether universal or another context number, is rejected instead of
            // being skipped.
            throw new Asn1InvalidChoiceOptionException(buf, t);
        }
    }

    /**
     * Returns the bytes written, for example 5 content bytes plus a 2-byte tag and length gives 7.
     */
    public int encode(Asn1BerEncodeBuffer buf, boolean expl) throws Asn1Exception {
        int total_len = 0;
        int encode_len;
        switch (choiceID) {
            case _ALLORFIRSTTIER:
                total_len += (encode_len = ((AllOrFirstTier) getElement()).encode(
                        buf, false));
                total_len += buf.encodeTagAndLength((short) 128, (short) 0, 0, encode_len);
                return total_len;
            case _RECEIPTLIST:
                total_len += (encode_len = ((_SeqOfGeneralNames) getElement()).encode(
                        buf, false));
                total_len += buf.encodeTagAndLength((short) 128, (short) 32, 1, encode_len);
                return total_len;
        }
        // Reached when no alternative was set, as on a newly built instance.
        throw new Asn1InvalidChoiceOptionException();
    }
}
