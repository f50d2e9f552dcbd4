/*
 * Holds process-wide settings that FutureImpl reads: the strategy used by mask, which defaults to
 * dimming the page body, and an optional handler for failures that no future handled.
 */
package ru.ralvotec.common.gwt.shared.future;

public class FutureConfiguration {

	private static MaskStrategy maskStrategy = new RootPanelSimpleMaskStrategy();

	private static FutureErrorHandler errorHandler = null;

	public static MaskStrategy getMaskStrategy() {
		return maskStrategy;
	}

	public static void setMaskStrategy(final MaskStrategy maskStrategy) {
		FutureConfiguration.maskStrategy = maskStrategy;
	}

	public static FutureErrorHandler getErrorHandler() {
		return errorHandler;
	}

	public static void setErrorHandler(final FutureErrorHandler errorHandler) {
		FutureConfiguration.errorHandler = errorHandler;
	}

}
