package ru.ralvotec.abi.common.gwt.client.util;

import java.util.Comparator;

/**
 * Интерфейс для элементов с поддержкой сортировки через целое число
 * 
 *
 */
public interface Orderable {
	int getOrder();

	public static final Comparator<Orderable> COMPARATOR = new Comparator<Orderable>() {
		@Override
		public int compare(Orderable o1, Orderable o2) {
			// A null element counts as order 0. Orders are compared directly rather than
			// subtracted.
			return Integer.compare(o1 != null ? o1.getOrder() : 0, o2 != null ? o2.getOrder() : 0);
		}
	};

}
