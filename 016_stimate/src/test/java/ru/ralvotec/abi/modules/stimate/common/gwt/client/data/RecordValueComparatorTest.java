package ru.ralvotec.abi.modules.stimate.common.gwt.client.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import ru.ralvotec.abi.gateway.refbook.model.RecordValue;

/**
 * An integer column sorts even when a text holds a thousands separator: plain integers keep their
 * numeric order.
 */
class RecordValueComparatorTest {

	@Test
	void integerColumnWithSeparatorSorts() {
		List<RecordValue> values = new ArrayList<>(Arrays.asList(
				new RecordValue("1", "10"), new RecordValue("2", "1 000"), new RecordValue("3", "9")));

		values.sort(new RecordValueComparator(2));

		assertEquals(Arrays.asList("1 000", "9", "10"),
				values.stream().map(RecordValue::getText).collect(Collectors.toList()));
	}
}
