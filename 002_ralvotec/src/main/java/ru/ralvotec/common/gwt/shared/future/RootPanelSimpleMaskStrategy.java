/*
 * Default mask strategy: dims the whole page body to opacity 0.1 and restores it to 1, ignoring
 * target and message.
 */
package ru.ralvotec.common.gwt.shared.future;

import com.google.gwt.user.client.ui.RootPanel;

public class RootPanelSimpleMaskStrategy implements MaskStrategy {

	@Override
	public void mask() {
		RootPanel.getBodyElement().getStyle().setOpacity(0.1);
	}

	@Override
	public void mask(final String message) {
		mask();
	}

	@Override
	public void mask(final Object target) {
		mask();
	}

	@Override
	public void mask(final Object target, final String message) {
		mask();
	}

	@Override
	public void unmask() {
		// Opacity is one shared value with no count, so one unmask undoes every earlier mask.
		RootPanel.getBodyElement().getStyle().setOpacity(1);
	}

	@Override
	public void unmask(final Object target) {
		RootPanel.getBodyElement().getStyle().setOpacity(1);
	}

}
