/*
 * Measures the nanoseconds that pass from construction to stop() and reports the difference as its
 * value.
 */
package ru.ralvotec.common.metrics;

public class IntervalMetric implements Metric {
	private static final long serialVersionUID = 1L;

	private long start;
	private long end;
	private long interval = -1;

	public IntervalMetric() {
		this.start = System.nanoTime();
	}

	public long getStart() {
		return start;
	}

	public long getEnd() {
		return end;
	}

	public long stop() {
		this.end = System.nanoTime();
		return getInterval();
	}

	public long getInterval() {
		// A value of -1 means the interval is not yet computed; the first call stores end - start,
		// and later calls return that stored value.
		if (interval == -1)
			interval = end - start;
		return interval;
	}

	@Override
	public String getValue() {
		return Long.toString(getInterval());
	}

	@Override
	public String toString() {
		return "IntervalMetric [interval=" + interval + ", start=" + start + ", end=" + end + "]";
	}

}
