/*
 * Pairs one reflected field with the object that owns it, so mappers can read the field's declared
 * type and annotations and store a mapped value in that object. Type queries look at the declared
 * field type, not at any runtime value. setValue opens access and writes directly; it skips static
 * fields and turns access or type errors into StimlMapperException.
 */
package ru.ralvotec.abi.gateway.protocol.stiml.mapper.mappers;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import ru.ralvotec.abi.gateway.protocol.stiml.mapper.StimlMapperException;

/**
 * A field of the object being mapped, together with that object.
 */
public class Property {

	private final Field field;
	/**
	 * May be null; MappingContext then skips the config lookup, which is keyed by the target's
	 * runtime class.
	 */
	private final Object target;

	public Property(Field field, Object target) {
		this.field = field;
		this.target = target;
	}

	public Object getTarget() {
		return target;
	}

	public String getName() {
		return field.getName();
	}

	/**
	 * Declaring class and field name, e.g. "ru.x.Section.id".
	 */
	public String getQualifiedName() {
		// Uses the class that declares the field, so an inherited field is named after its base
		// class.
		return field.getDeclaringClass().getName() + "." + field.getName();
	}

	public Class<?> getType() {
		return field.getType();
	}

	public Class<?> getComponentType() {
		// Null when the field is not an array.
		return field.getType().getComponentType();
	}

	public boolean isArray() {
		return field.getType().isArray();
	}

	public boolean isEnum() {
		return field.getType().isEnum();
	}

	public boolean isPrimitive() {
		return field.getType().isPrimitive();
	}

	public <A extends Annotation> A getAnnotation(Class<A> annotationClass) {
		return field.getAnnotation(annotationClass);
	}

	@SafeVarargs
	public final boolean hasAnyAnnotation(Class<? extends Annotation>... annotationClasses) {
		// Stops at the first annotation found; with no arguments the result is false.
		for (Class<? extends Annotation> a : annotationClasses) {
			if (field.isAnnotationPresent(a)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Writes the value into the target's field. Static fields (constants) are never written.
	 */
	public void setValue(Object value) {
		if (Modifier.isStatic(field.getModifiers())) {
			return;
		}
		try {
			// Lets private fields be written through reflection.
			field.setAccessible(true);
			field.set(target, value);
		} catch (IllegalAccessException | IllegalArgumentException e) {
			// IllegalArgumentException here means the value does not fit the field, for example
			// null into an int field.
			throw new StimlMapperException(String.format("Can not set value [%s] to property [%s]", value, getQualifiedName()), e);
		}
	}

	@Override
	public String toString() {
		return getQualifiedName();
	}
}
