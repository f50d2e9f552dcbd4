/*
 * Wraps a single value of any type so sandbox calls can send a generic type and check that it
 * survives the round trip.
 */
package ru.ralvotec.abi.common.sandbox.client.common;

import java.io.Serializable;

/**
 * Обертка значения для проверки передачи обобщенных типов через REST.
 */
public class TestWrapper<T> implements Serializable {

	private static final long serialVersionUID = 1L;

	private T value;

	public TestWrapper() {
	}

	public TestWrapper(T value) {
		this.value = value;
	}

	public T getValue() {
		return value;
	}

	public void setValue(T value) {
		this.value = value;
	}

	@Override
	public String toString() {
		// Includes the wrapped value's own toString, which makes round-trip results easy to
		// compare.
		return "TestWrapper [value=" + value + "]";
	}
}
