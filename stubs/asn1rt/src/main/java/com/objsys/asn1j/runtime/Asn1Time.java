/*
 * Stand-in for the ASN.1 BER/DER runtime (com.objsys.asn1j.runtime) that the generated
 * ASN classes of 001_ru call. Written from those callers: only the members they use.
 */
package com.objsys.asn1j.runtime;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/** Base of UTCTime and GeneralizedTime: the time text in UTC ("Z") form. */
public abstract class Asn1Time extends Asn1CharString {

    private final transient String pattern;

    protected Asn1Time(String value, int tagNumber, String pattern) {
        super(value, tagNumber, StandardCharsets.US_ASCII);
        this.pattern = pattern;
    }

    private SimpleDateFormat format(String p) {
        SimpleDateFormat f = new SimpleDateFormat(p);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    public Calendar getTime() throws Asn1Exception {
        String text = value == null ? "" : value.trim();
        if (text.endsWith("Z")) {
            text = text.substring(0, text.length() - 1);
        }
        int dot = text.indexOf('.');
        if (dot >= 0) {
            text = text.substring(0, dot);
        }
        String p = pattern;
        if (text.length() == p.length() - 2) {
            p = p.substring(0, p.length() - 2);
        }
        try {
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            c.setTime(format(p).parse(text));
            return c;
        } catch (ParseException e) {
            throw new Asn1Exception("bad time value " + value, e);
        }
    }

    public void setTime(Calendar time) {
        setTime(time.getTime());
    }

    public void setTime(Date time) {
        value = format(pattern).format(time) + "Z";
    }
}
