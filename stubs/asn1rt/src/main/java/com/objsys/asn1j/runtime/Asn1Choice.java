/*
 * Stand-in for the ASN.1 BER/DER runtime (com.objsys.asn1j.runtime) that the generated
 * ASN classes of 001_ru call. Written from those callers: only the members they use.
 */
package com.objsys.asn1j.runtime;

/** A CHOICE: the chosen option's number and its value. */
public abstract class Asn1Choice extends Asn1Type {

    public int choiceID;
    public Asn1Type element;

    public void setElement(int choiceID, Asn1Type element) {
        this.choiceID = choiceID;
        this.element = element;
    }

    public Asn1Type getElement() {
        return element;
    }

    public int getChoiceID() {
        return choiceID;
    }

    public abstract String getElemName();

    @Override
    public String toString() {
        return getElemName() + ": " + element;
    }
}
