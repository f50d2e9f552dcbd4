/*
 * Checks that RecordUtils.isLockedCell reports a cell as locked when its value properties say
 * inherit and the record carries the noEdit lock.
 */
package ru.ralvotec.abi.gateway.shared;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import ru.ralvotec.abi.gateway.core.model.StimateFieldMetadata;
import ru.ralvotec.abi.gateway.refbook.model.LockStatus;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordValueProperties;

class RecordUtilsTest {

	@Test
	void inheritingCellOfNoEditRecordIsLocked() {
		Record record = new Record().setAttributes(new String[] { "ID", "Name" });
		// Properties run parallel to the attributes, with none for ID and inherit for Name.
		record.setProperties(new RecordValueProperties[] { null,
				new RecordValueProperties(LockStatus.RecordValue.inherit.ordinal()) });
		// Lock status is a bit mask indexed by enum ordinal; only the noEdit bit is set.
		record.setLockStatus(1 << LockStatus.Record.noEdit.ordinal());
		StimateFieldMetadata name = new StimateFieldMetadata();
		name.setFieldName("Name");

		assertTrue(RecordUtils.isLockedCell(record, name));
	}
}
