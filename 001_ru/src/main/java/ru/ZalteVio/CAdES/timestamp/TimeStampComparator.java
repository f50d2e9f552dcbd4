/*
 * Orders TimeStampToken objects by generation time, earliest first, by comparing the genTime in
 * each token's info. An argument of any other type fails the cast with ClassCastException.
 */
package ru.ZalteVio.CAdES.timestamp;

import java.util.Comparator;

import org.bouncycastle.tsp.TimeStampToken;

// Сравнивает штампы времени по времени их создания.
final class TimeStampComparator implements Comparator {
    @Override
    public final int compare(Object t1, Object t2) {

        TimeStampToken tst1 = (org.bouncycastle.tsp.TimeStampToken) t1;
        TimeStampToken tst2 = (org.bouncycastle.tsp.TimeStampToken) t2;

        return tst1.getTimeStampInfo().getGenTime().
                compareTo(tst2.getTimeStampInfo().getGenTime());
    }
}
