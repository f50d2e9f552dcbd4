/*
 * Checks point arithmetic on a named GOST R 34.10-2001 curve taken from BouncyCastle. The base
 * point must lie on the curve and its swapped coordinates must not. The windowed path and the
 * doubling-table path must both equal BouncyCastle's k·G.
 */
package ru.ZalteVio.JCP.math;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;

import org.bouncycastle.asn1.cryptopro.ECGOST3410NamedCurves;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;
import org.junit.jupiter.api.Test;

class EllipticPointTest {

    /**
     * Splits a value into eight 32-bit words, least significant first, which is 256 bits; any
     * higher bits are dropped.
     */
    private static BigIntr words(BigInteger v) {
        int[] w = new int[8];
        for (int i = 0; i < 8; i++) {
            w[i] = v.intValue();
            v = v.shiftRight(32);
        }
        return new BigIntr(w);
    }

    @Test
    void scalarMultipleOnTheGostCurveMatchesBouncyCastle() {
        ECDomainParameters d = ECGOST3410NamedCurves.getByName("GostR3410-2001-CryptoPro-A");
        ECCurve.Fp fp = (ECCurve.Fp) d.getCurve();
        // The curve is rebuilt from BouncyCastle's a, b and field prime q, so both libraries
        // compute on the same curve.
        EllipticCurve curve = new EllipticCurve(words(fp.getA().toBigInteger()),
            words(fp.getB().toBigInteger()), words(fp.getQ()));
        ECPoint g = d.getG();
        BigInteger k = new BigInteger("7A929ADE789BB9BE10ED359DD39A72C11B60961F49397EEE1D19CE9891EC3B28", 16);
        ECPoint expected = g.multiply(k);

        EllipticPoint base = new EllipticPoint(words(g.getX().toBigInteger()), words(g.getY().toBigInteger()));
        assertTrue(base.onCurve(curve));
        // The swapped point fails the curve equation, which shows onCurve can also reject points.
        assertFalse(new EllipticPoint(base.getY(), base.getX()).onCurve(curve));

        // windowed evaluation, and the doubling table
        EllipticPoint windowed = base.powerHEX(words(k), curve);
        // The table is built on a new point made from base's coordinates, not on base itself.
        EllipticPoint tabled = new EllipticPoint(base.getX(), base.getY()).generateTable(curve).powerTAB(words(k), curve);
        for (EllipticPoint r : new EllipticPoint[] {windowed, tabled}) {
            // The comparison relies on BigIntr equality over the eight words.
            assertEquals(words(expected.getX().toBigInteger()), r.getX());
            assertEquals(words(expected.getY().toBigInteger()), r.getY());
        }
    }
}
