package ru.ralvotec.abi.modules.debug.gwt.client;

public final class StatisticUtils {
	private StatisticUtils() {
	}

	/**
	 * Formats epoch milliseconds with the browser Intl API in Russian locale, including three
	 * fractional-second digits.
	 */
	public static native String formatDate(double date) /*-{
		var dtf = $wnd.Intl.DateTimeFormat('ru', {
			year : 'numeric',
			month : 'long',
			day : 'numeric',
			hour : 'numeric',
			minute : 'numeric',
			second : 'numeric',
			fractionalSecondDigits : 3,
		});
		return dtf.format(date);
	}-*/;
}
