/*
 * Object identifier held as an array of non-negative int components. String parsing and toString
 * both use the dotted form, and equality and hashing compare the component arrays.
 */
package ru.ZalteVio.JCP.params;

import java.util.Arrays;

/**
 * Идентификатор объекта (OID) в виде массива чисел.
 */
public final class OID implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    /** Компоненты идентификатора. */
    public final int[] value;

    public OID(int[] value) {
        // Cloned so that later changes to the caller's array do not alter this OID.
        this.value = value.clone();
    }

    /**
     * @param oid строка вида "1.2.643.2.2.9"
     * @throws IllegalArgumentException если строка не является OID.
     */
    public OID(String oid) {
        // At least two components are required: "1" fails and "1.2" passes. split drops a trailing
        // empty part, so "1.2." parses as 1.2. Inner empty parts as in "1..2", or components above
        // Integer.MAX_VALUE, fail in parseInt and surface as IllegalArgumentException.
        String[] parts = oid.trim().split("\\.");
        if (parts.length < 2) {
            throw new IllegalArgumentException("Invalid OID: " + oid);
        }
        value = new int[parts.length];
        try {
            for (int i = 0; i < parts.length; i++) {
                value[i] = Integer.parseInt(parts[i]);
                // Rejects the minus sign that parseInt would accept, as in "1.-2".
                if (value[i] < 0) {
                    throw new IllegalArgumentException("Invalid OID: " + oid);
                }
            }
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid OID: " + oid, e);
        }
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof OID && Arrays.equals(value, ((OID) obj).value);
    }

    /** Совпадает ли идентификатор с заданным массивом компонентов. */
    public boolean eq(int[] other) {
        return Arrays.equals(value, other);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < value.length; i++) {
            // No leading dot: components 1, 2, 643 print as 1.2.643.
            sb.append(i == 0 ? "" : ".").append(value[i]);
        }
        return sb.toString();
    }
}
