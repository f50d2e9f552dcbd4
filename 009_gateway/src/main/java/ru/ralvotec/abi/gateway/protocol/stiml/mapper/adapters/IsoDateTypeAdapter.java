/*
 * Produces a yyyy-MM-dd string rather than a Date. The value is first converted by its own
 * DateTypeAdapter, so it accepts the same inputs, and the resulting date is then formatted, with
 * null staying null.
 */
package ru.ralvotec.abi.gateway.protocol.stiml.mapper.adapters;

import java.util.Date;

import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.MappingContext;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.mappers.Property;
import ru.ralvotec.common.util.DateUtils;

public class IsoDateTypeAdapter implements TypeAdapter<String> {
	
	private DateTypeAdapter delegate = new DateTypeAdapter();
	
	@Override
	public String get(MappingContext ctx, Node node, Object value, Property property) {
		Date date = delegate.get(ctx, node, value, property);
		return date != null ? DateUtils.format(date, "yyyy-MM-dd") : null;
	}

	@Override
	public boolean canAdapt(Object value) {
		return delegate.canAdapt(value);
	}
}
