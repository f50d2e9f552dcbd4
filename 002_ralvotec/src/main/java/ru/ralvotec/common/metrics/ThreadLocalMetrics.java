package ru.ralvotec.common.metrics;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Класс для хранения метрик, привязанных к текущему потоку.
 * 
 * Для потока необходимо вызвать install(), который привязывает к нему пустой map. Если map не
 * привязан, метрики не сохраняются и ничего не происходит.
 * 
 */
public class ThreadLocalMetrics {
	private static final Logger log = LoggerFactory.getLogger(ThreadLocalMetrics.class);

	/**
	 * Each thread sees its own map; without install() every operation is a no-op.
	 */
	private final static ThreadLocal<Map<String, Metric>> map = new ThreadLocal<>();

	@SuppressWarnings("unchecked")
	public static <M extends Metric> M get(String name) {
		if (map.get() == null) {
			log.trace("Trying to get metric {}, but {} not installed", name, ThreadLocalMetrics.class.getSimpleName());
			return null;
		}

		// The cast is unchecked; a wrong M fails with ClassCastException at the caller.
		return (M) map.get().get(name);
	}

	public static void put(String name, Metric metric) {
		Preconditions.checkNotNull(metric);
		Preconditions.checkNotNull(name);

		if (map.get() == null) {
			log.trace("Trying to register metric {}, but {} not installed", name, ThreadLocalMetrics.class.getSimpleName());
			return;
		}

		map.get().put(name, metric);
	}

	public static void uninstall() {
		// Call when the thread's work ends, since pooled threads otherwise keep the map and its
		// metrics for the next task.
		map.remove();
	}

	public static void install() {
		// LinkedHashMap keeps registration order, so getNames lists metrics in the order put;
		// reinstalling discards existing metrics.
		map.set(new LinkedHashMap<String, Metric>());
	}

	/**
	 * Установлен ли ThreadLocalMetrics для текущего потока.
	 */
	public static boolean isAvailable() {
		return map.get() != null;
	}

	/**
	 * Returns the metric itself when stored, so a caller can write m = putIfAvailable(n, new
	 * IntervalMetric()); returns null when not installed.
	 */
	public static <M extends Metric> M putIfAvailable(String name, M metric) {
		Preconditions.checkNotNull(metric);
		if (!isAvailable())
			return null;

		put(name, metric);
		return metric;
	}

	public static List<String> getNames() {
		if (!isAvailable()) return Collections.emptyList();
		// A copy, so later puts do not change the returned list.
		return new ArrayList<>(map.get().keySet());
	}

}
