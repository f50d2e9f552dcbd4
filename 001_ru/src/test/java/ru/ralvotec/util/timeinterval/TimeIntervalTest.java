/*
 * Checks that TimeInterval reads interval text into seconds under a given element notation,
 * including a fractional seconds element.
 */
package ru.ralvotec.util.timeinterval;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class TimeIntervalTest {

    @Test
    void fractionalSecondsAreRead() {
        assertEquals(61, new TimeInterval("1M 1.5S", new TimeIntervalElementNotationLatin()).toSec());
    }

    @Test
    void aWeekIsSevenDaysInTheRussianNotation() {
        TimeIntervalElementNotation notation = new TimeIntervalElementNotationLatinRus();
        // Expects 8 days, that is 8 × 86400 = 691200 seconds, so W counts as 7 days and D as one.
        assertEquals(8 * 24 * 3600, new TimeInterval("1W 1D", notation).toSec());
    }
}
