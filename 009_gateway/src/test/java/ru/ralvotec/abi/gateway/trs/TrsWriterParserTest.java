/*
 * Writes a record set with TrsWriter into memory and reads it back with TrsParser. It checks
 * column names, types and sizes, the values of a full record, and a record whose columns after id
 * are empty.
 */
package ru.ralvotec.abi.gateway.trs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class TrsWriterParserTest {

	@Test
	void recordSetOfADrxSectionIsReadBackAsWritten() throws IOException {
		// One column of each kind covered: integer, string, short integer, extended float and
		// blob, with the blob given size 0.
		List<TrsColumn> columns = Arrays.asList(column("id", TrsColumnDataTypes.ftInteger, 4),
				column("RussName", TrsColumnDataTypes.ftString, 64), column("Rights", TrsColumnDataTypes.ftShortint, 2),
				column("Sum", TrsColumnDataTypes.ftExtended, 10), column("Photo", TrsColumnDataTypes.ftBlob, 0));
		TrsRecordValue photo = new TrsRecordValue();
		photo.setBinary(new byte[] { 1, 2, 3 });
		// The second record mixes empty TrsRecordValue objects with a Java null for Rights; both
		// are expected to read back as empty values.
		List<TrsRecord> records = Arrays.asList(
				TrsRecord.from(TrsRecordValue.fromInt(1), TrsRecordValue.fromString("Иванов"),
						TrsRecordValue.fromNumber((short) 32), TrsRecordValue.fromNumber(10.5), photo),
				TrsRecord.from(TrsRecordValue.fromInt(2), new TrsRecordValue(), null, new TrsRecordValue(),
						new TrsRecordValue()));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new TrsWriter(out, columns).write(records);
		TrsRecordSet parsed = new TrsParser().parse(new ByteArrayInputStream(out.toByteArray()));

		assertEquals(Arrays.asList("id", "RussName", "Rights", "Sum", "Photo"),
				parsed.getColumns().stream().map(TrsColumn::getName).collect(java.util.stream.Collectors.toList()));
		assertEquals(TrsColumnDataTypes.ftExtended, parsed.getColumns().get(3).getDataType());
		assertEquals(64, parsed.getColumns().get(1).getSize());
		TrsRecord first = parsed.getRecords().get(0);
		assertEquals(1, first.intValue(0));
		assertEquals("Иванов", first.stringValue(1));
		assertEquals(32, first.getValues().get(2).getNumber().intValue());
		// 10.5 has an exact binary form, so exact equality of the double is a fair check after the
		// ftExtended round trip.
		assertEquals(10.5, first.getValues().get(3).getNumber().doubleValue());
		assertArrayEquals(new byte[] { 1, 2, 3 }, first.getValues().get(4).getBinary());
		TrsRecord second = parsed.getRecords().get(1);
		assertEquals(2, second.intValue(0));
		// isNull is called through a method reference, so each parsed value must be a non-null
		// object; a null element would throw NullPointerException here.
		assertTrue(second.getValues().subList(1, 5).stream().allMatch(TrsRecordValue::isNull));
	}

	private static TrsColumn column(String name, TrsColumnDataTypes type, int size) {
		TrsColumn column = new TrsColumn();
		column.setName(name);
		column.setDataType(type);
		column.setSize(size);
		return column;
	}
}
