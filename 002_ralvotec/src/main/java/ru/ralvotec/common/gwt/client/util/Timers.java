/*
 * Wraps a Runnable in a GWT Timer that is either left unscheduled or already scheduled once or
 * repeatedly. Callers can cancel it through the returned Timer.
 */
package ru.ralvotec.common.gwt.client.util;

import com.google.gwt.user.client.Timer;

public class Timers {
	public static Timer schedule(int delayMillis, final Runnable runnable) {
		Timer timer = of(runnable);
		timer.schedule(delayMillis);
		return timer;
	}

	public static Timer scheduleRepeating(int periodMillis, final Runnable runnable) {
		Timer timer = of(runnable);
		timer.scheduleRepeating(periodMillis);
		return timer;
	}

	public static Timer of(final Runnable runnable) {
		return new Timer() {
			@Override
			public void run() {
				runnable.run();
			}
		};
	}
}
