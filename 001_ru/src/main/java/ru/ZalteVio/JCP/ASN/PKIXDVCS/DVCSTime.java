/*
 * Holds one of two alternatives, a ContentInfo time-stamp token or a GeneralizedTime, and converts
 * it to and from BER. The setters and the two-argument constructor store the chosen alternative in
 * the inherited choiceID and element fields. decode chooses the alternative by peeking at the next
 * tag, and encode dispatches on choiceID, so an alternative must be set before encoding.
 */
package ru.ZalteVio.JCP.ASN.PKIXDVCS;

import com.objsys.asn1j.runtime.Asn1BerDecodeBuffer;
import com.objsys.asn1j.runtime.Asn1BerEncodeBuffer;
import com.objsys.asn1j.runtime.Asn1Choice;
import com.objsys.asn1j.runtime.Asn1GeneralizedTime;
import com.objsys.asn1j.runtime.Asn1InvalidChoiceOptionException;
import com.objsys.asn1j.runtime.Asn1Tag;
import com.objsys.asn1j.runtime.Asn1Type;

import ru.ZalteVio.JCP.ASN.CryptographicMessageSyntax.ContentInfo;

/**
 * DVCSTime. This is the class corresponding
 * to the "DVCSTime" ASN.1 CHOICE:
 * either a timeStampToken (ContentInfo) or a genTime (GeneralizedTime).
 */
public class DVCSTime extends Asn1Choice {

  /**
   * These choice IDs are stored in choiceID, and getElemName and encode switch on them.
   */
  public static final byte _TIMESTAMPTOKEN = 1; //ContentInfo,
    public static final byte _GENTIME = 2;
    //Конструктора класса

    public DVCSTime() {
    }
    //Конструктор класс

    public DVCSTime(byte which, Asn1Type val) {

        setElement(which, val);
    }
    //Общие методы

    public String getElemName() {
        switch (choiceID) {
            case _TIMESTAMPTOKEN:
                return "timeStampToken";
            case _GENTIME:
                return "genTime";
        }
        // Returned when no alternative, or an unknown ID, has been set.
        return "UNDEFINED";
    }
    //Установить методы

    public void set_timeStampToken(ContentInfo val) {
        this.setElement(_TIMESTAMPTOKEN, val);
    }


    public void set_genTime(Asn1GeneralizedTime val) {
        this.setElement(_GENTIME, val);
    }

    //Метод декодирования

    public void decode(Asn1BerDecodeBuffer pBuf, boolean explicit, int len)
            throws com.objsys.asn1j.runtime.Asn1Exception,
            java.io.IOException {

        int llen = len;
        Asn1Tag lastTag = new Asn1Tag();

        // The mark lets the peeked tag and length be rewound, so the chosen element reads them
        // again itself.
        pBuf.mark(8);
        len = pBuf.decodeTagAndLength(lastTag);

        // Universal class, constructed form, tag number 16 is a SEQUENCE, which is decoded as
        // ContentInfo.
        if (lastTag.equals((short) 0, (short) 32, (byte) 16)) {
            pBuf.reset();
            setElement(_TIMESTAMPTOKEN, new ContentInfo());
            element.decode(pBuf, true, len);
        } else if (lastTag.equals((short) 0, (short) 0, (byte) 24)) {
            pBuf.reset();
            setElement(_GENTIME, new Asn1GeneralizedTime(true));
            element.decode(pBuf, true, len);
        } else
            throw new Asn1InvalidChoiceOptionException(pBuf, lastTag);
    }

    //Метод кодирования

    public int encode(Asn1BerEncodeBuffer pBuf, boolean explicit) 
            throws com.objsys.asn1j.runtime.Asn1Exception {

        int bitcnt = 0;

        // Each element writes its own tag, and the choice adds no wrapper, so the count is only
        // that element's output.
        switch (choiceID) {
            case _TIMESTAMPTOKEN:
                bitcnt += ((ContentInfo) element).encode(pBuf, true);
                break;

            case _GENTIME:
                bitcnt += ((Asn1GeneralizedTime) element).encode(pBuf, true);
                break;

            // Encoding fails here before any setter is called, or when the ID is neither 1 nor 2.
            default:
                throw new Asn1InvalidChoiceOptionException();
        }

        return bitcnt;
    }
}
