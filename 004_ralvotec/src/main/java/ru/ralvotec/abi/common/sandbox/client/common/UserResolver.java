/*
 * Maps type ids to the two user classes for polymorphic JSON. It serves RestyGWT's code generation
 * through getIdClassMap and Jackson at runtime through the TypeIdResolver methods. Both sides use
 * the same two ids, "manager" and "user".
 */
package ru.ralvotec.abi.common.sandbox.client.common;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.DatabindContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.jsontype.TypeIdResolver;
import com.fasterxml.jackson.databind.type.SimpleType;

import java.util.HashMap;
import java.util.Map;

import org.fusesource.restygwt.rebind.RestyJsonTypeIdResolver;

public class UserResolver implements RestyJsonTypeIdResolver, TypeIdResolver {

	@Override
	public Class<? extends TypeIdResolver> getTypeIdResolverClass() {
		return UserResolver.class;
	}

	@Override
	public Map<String, Class<?>> getIdClassMap() {
		Map<String, Class<?>> map = new HashMap<>();
		map.put("manager", TestManager.class);
		map.put("user", TestUser.class);
		return map;
	}

	@Override
	public void init(JavaType baseType) {
	}

	@Override
	public String idFromValue(Object value) {
		// TestManager has to be checked first because a manager is also a TestUser; with the
		// checks in the other order, managers would be tagged "user".
		if (value instanceof TestManager) {
			return "manager";
		}
		if (value instanceof TestUser) {
			return "user";
		}
		// Also reached for null, since null is an instance of neither class.
		throw new IllegalArgumentException("Unknown type: " + value);
	}

	@Override
	public String idFromValueAndType(Object value, Class<?> suggestedType) {
		return idFromValue(value);
	}

	@Override
	public String idFromBaseType() {
		throw new UnsupportedOperationException();
	}

	@Override
	public JsonTypeInfo.Id getMechanism() {
		return JsonTypeInfo.Id.NAME;
	}

	@Override
	public JavaType typeFromId(DatabindContext context, String id) {
		// A null id throws NullPointerException from the switch itself, before the error below is
		// reached.
		switch (id) {
		case "manager":
			return SimpleType.construct(TestManager.class);
		case "user":
			return SimpleType.construct(TestUser.class);
		}
		throw new IllegalArgumentException("Unknown id: " + id);
	}

	@Override
	public String getDescForKnownTypeIds() {
		return null;
	}
}
