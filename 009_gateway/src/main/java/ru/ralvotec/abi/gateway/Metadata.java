/*
 * Serializable holder for one string, one date, one int and a map from string keys to string
 * lists. The constructor sets all four, there are no setters, and toString prints every field.
 */
package ru.ralvotec.abi.gateway;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class Metadata implements Serializable {
    private static final long serialVersionUID = 1L;
    private String stringData;
    private Date dateData;
    private int intData;
    private Map<String, List<String>> complexData;

    /**
     * Keeps the given references as they are, so the caller and this object share the same Date
     * and Map, and the getters return those same objects.
     */
    public Metadata(String stringData, Date dateData, int intData, Map<String, List<String>> complexData) {
        super();
        this.stringData = stringData;
        this.dateData = dateData;
        this.intData = intData;
        this.complexData = complexData;
    }

    public String getStringData() {
        return stringData;
    }

    public Date getDateData() {
        return dateData;
    }

    public int getIntData() {
        return intData;
    }

    public Map<String, List<String>> getComplexData() {
        return complexData;
    }

    @Override
    public String toString() {
        return "Metadata [stringData=" + stringData + ", dateData=" + dateData + ", intData=" + intData
                + ", complexData=" + complexData + "]";
    }
}
