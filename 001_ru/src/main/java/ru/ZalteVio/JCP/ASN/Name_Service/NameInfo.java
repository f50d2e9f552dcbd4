/*
 * An ASN.1 CHOICE with a single alternative, SubjectNameInfo, selected by id 1. Decoding reads the
 * next tag only to pick the alternative, then rewinds, and it accepts only a universal constructed
 * SEQUENCE. Encoding dispatches on the stored choice id and throws for an unset or unknown id. The
 * CHOICE adds no tag of its own.
 */
package ru.ZalteVio.JCP.ASN.Name_Service;

import com.objsys.asn1j.runtime.Asn1BerDecodeBuffer;
import com.objsys.asn1j.runtime.Asn1BerEncodeBuffer;
import com.objsys.asn1j.runtime.Asn1Choice;
import com.objsys.asn1j.runtime.Asn1Exception;
import com.objsys.asn1j.runtime.Asn1InvalidChoiceOptionException;
import com.objsys.asn1j.runtime.Asn1Tag;
import com.objsys.asn1j.runtime.Asn1Type;

import java.io.IOException;

public class NameInfo extends Asn1Choice
{
    public NameInfo() {
    }

    public NameInfo (byte id, Asn1Type e) {
        setElement (id, e);
    }

    public String getElemName() {
        // Any id other than 1, an unset choice included, gives UNDEFINED.
        switch (choiceID) {
            case _SUBJECTNAMEINFO:
                return "subjectNameInfo";
            default:
                return "UNDEFINED";
        }
    }

    static public final byte _SUBJECTNAMEINFO                  = 1;

    public void set_subjectNameInfo (SubjectNameInfo o) {
        setElement (_SUBJECTNAMEINFO, o);
    }


    public void decode(Asn1BerDecodeBuffer b, boolean explicit, int len)
            throws Asn1Exception,
            IOException {
        int len_ = len;
        Asn1Tag tag = new Asn1Tag();
        int elmLen;
        // The mark lets the tag read below be undone, since that read only chooses the
        // alternative.
        b.mark (8);
        elmLen = b.decodeTagAndLength (tag);
        // Class 0, constructed flag 32 and number 16 together make a universal SEQUENCE, which is
        // how SubjectNameInfo is encoded.
        if (tag.equals ((short)0,(short)32,(int)16)) {
            // After the rewind the element matches its own SEQUENCE tag by decoding with true. The
            // caller's explicit and len values are not consulted.
            b.reset ();
            setElement (_SUBJECTNAMEINFO, new SubjectNameInfo());
            element.decode (b, true, elmLen);
        } else {
            throw new Asn1InvalidChoiceOptionException (b, tag);
        }
    }


    public int encode (Asn1BerEncodeBuffer b, boolean explicit)
            throws Asn1Exception {
        int totLen = 0;

        switch (choiceID) {
            case _SUBJECTNAMEINFO:
                // With true the element writes its own SEQUENCE header, so totLen includes it, and
                // the explicit argument plays no part.
                totLen += ((SubjectNameInfo)getElement()).encode (b, true);
                break;
            default:
                throw new Asn1InvalidChoiceOptionException();
        }
        return totLen;
    }
}
