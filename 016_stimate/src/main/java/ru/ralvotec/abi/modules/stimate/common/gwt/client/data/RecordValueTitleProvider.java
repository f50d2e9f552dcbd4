/*
 * Read-only column provider that shows a record's title instead of a stored field value.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.data;

import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.refbook.model.RecordValueProperties;

public class RecordValueTitleProvider extends RecordValueValueProvider {
	public RecordValueTitleProvider(String path) {
		super(null, path);
	}

	@Override
	public RecordValue getValue(Record object) {
		// A group row shows its record title and any other row shows its title, each wrapped in a
		// value with a null id.
		return new RecordValue((String)null, object.isGroup() ? object.getRecordTitle() : object.getTitle());
	}
	@Override
	public void setValue(Record object, RecordValue value) {
		// Edits are ignored, and getProperties gives null, so the title has no per-field
		// properties.
		return;
	}

	@Override
	public RecordValueProperties getProperties(Record object) {
		return null;
	}

	@Override
	public void setProperties(Record object, RecordValueProperties properties) {
		
	}
}
