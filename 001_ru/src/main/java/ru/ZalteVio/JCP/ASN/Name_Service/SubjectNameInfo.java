package ru.ZalteVio.JCP.ASN.Name_Service;

import com.objsys.asn1j.runtime.Asn1OpenType;

/**
 * The subjectNameInfo alternative of NameInfo, a SEQUENCE. No code reads its fields, so it is
 * kept as its whole encoding (tag included) and written back unchanged.
 */
public class SubjectNameInfo extends Asn1OpenType {

    public SubjectNameInfo() {
        super();
    }

    public SubjectNameInfo(byte[] encoding) {
        super(encoding);
    }
}
