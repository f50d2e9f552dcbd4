/*
 * GXT ValueProvider that reads and writes one named field of a Record. The path given to the
 * constructor is returned separately from that field name. It also reads and writes the field's
 * properties.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.data;

import com.sencha.gxt.core.client.ValueProvider;

import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.refbook.model.RecordValueProperties;

public class RecordValueValueProvider implements ValueProvider<Record, RecordValue> {

	private final String fieldname;
	private final String path;
	public RecordValueValueProvider(final String fieldname, final String path) {
		this.path = path;
		this.fieldname = fieldname;
	}
	
	@Override
	public RecordValue getValue(Record object) {
		return object.get(fieldname);
	}

	@Override
	public void setValue(Record object, RecordValue value) {
		object.set(fieldname, value);
	}

	@Override
	public String getPath() {
		return this.path;
	}

	/**
	 * When the record has no properties container, reads return null and writes are dropped, so
	 * callers need no null check of their own.
	 */
	public RecordValueProperties getProperties(Record object) {
		if (object.getProperties() == null)
			return null;
		return object.getProperty(fieldname);
	};

	public void setProperties(Record object, RecordValueProperties properties) {
		if (object.getProperties() == null)
			return;
		object.setProperty(fieldname, properties);
	};
}
