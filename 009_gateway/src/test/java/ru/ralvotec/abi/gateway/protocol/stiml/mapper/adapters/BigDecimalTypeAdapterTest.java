/*
 * Checks that BigDecimalTypeAdapter converts a 22-digit decimal string and the long 2^53 + 1,
 * which a double cannot hold exactly, without losing a digit.
 */
package ru.ralvotec.abi.gateway.protocol.stiml.mapper.adapters;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

class BigDecimalTypeAdapterTest {

	@Test
	void longDecimalsAndLongsKeepEveryDigit() {
		BigDecimalTypeAdapter adapter = new BigDecimalTypeAdapter();

		assertEquals(new BigDecimal("12345678901234567890.12"), adapter.get(null, null, "12345678901234567890.12", null));
		assertEquals(new BigDecimal("9007199254740993"), adapter.get(null, null, 9007199254740993L, null));
	}
}
