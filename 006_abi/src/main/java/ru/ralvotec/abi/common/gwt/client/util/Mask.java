/*
 * Masks widgets with reference counting and a delayed show. Each widget gets one MaskTask, stored
 * under a data key and created by the first mask call. Each mask call raises the task's counter
 * and each unmask lowers it; the mask is removed only when the counter reaches zero or forceUnmask
 * runs. While the widget is detached, the message is kept and masking waits for an attach event.
 * Once attached, the mask is drawn at once but transparent with its box hidden, and it is masked
 * again when the show delay expires.
 */
package ru.ralvotec.abi.common.gwt.client.util;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.logical.shared.AttachEvent;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.core.client.dom.XElement;
import com.sencha.gxt.core.client.util.DelayedTask;
import com.sencha.gxt.widget.core.client.Component;

public final class Mask {

	private static class MaskTask extends DelayedTask implements AttachEvent.Handler {

		/**
		 * Mask calls not yet matched by unmask; unmask never leaves it below zero.
		 */
		private int counter = 0;
		private String message;
		private HandlerRegistration registration;
		private final int showDelay;
		/**
		 * INACTIVE means nothing is drawn, INVISIBLE means it is drawn but transparent while the
		 * delay runs, and MASKED means it is drawn in full.
		 */
		private STATE state;
		private final Widget widget;

		MaskTask(Widget widget, String message, int showDelay) {
			this.message = message;
			this.widget = widget;
			this.state = STATE.INACTIVE;
			this.showDelay = showDelay;
		}

		public void forceUnmask() {
			counter = 0;
			unmask();
		}

		public void mask(String message) {
			++counter;
			if (widget.isAttached()) {
				maskAttached(message);
			} else {
				this.message = message;
				if (registration == null) {
					registration = widget.addAttachHandler(this);
				}
			}
		}

		/**
		 * Only the attach event acts: it masks with the last message given while detached, then
		 * drops the handler so a later detach and attach do not mask again.
		 */
		@Override
		public void onAttachOrDetach(AttachEvent event) {
			if (event.isAttached()) {
				maskAttached(message);
				registration.removeHandler();
				registration = null;
			}
		}

		private void maskAttached(String message) {
			if (state == STATE.INACTIVE) {
				this.message = message;
				doMask(widget, message);
				state = STATE.INVISIBLE;
				// keep the mask invisible until the show delay has elapsed
				XElement we = (XElement) widget.getElement().cast();
				XElement mask = we.selectNode("> ." + APPEARANCE.styles().mask());
				if (mask != null) {
					mask.getStyle().setBackgroundColor("transparent");
				}
				XElement box = we.selectNode("> ." + APPEARANCE.styles().box());
				if (box != null) {
					box.getStyle().setVisibility(Style.Visibility.HIDDEN);
				}
				delay(showDelay);
			} else if (!Objects.equal(message, this.message)) {
				this.message = message;
				XElement we = (XElement) widget.getElement().cast();
				XElement text = we.selectNode("." + APPEARANCE.styles().text());
				if (text != null) {
					text.setInnerText(Strings.isNullOrEmpty(message) ? "" : message);
				}
			}
		}

		@Override
		public void onExecute() {
			// Runs after showDelay unless unmask cancelled it; masks again with the latest
			// message, so a text changed during the delay is used.
			if (state == STATE.INVISIBLE) {
				state = STATE.MASKED;
				doMask(widget, message);
			}
		}

		/**
		 * Example: two mask calls and then one unmask leave counter at 1 with the mask in place; a
		 * second unmask brings it to 0 and removes it.
		 */
		public void unmask() {
			--counter;
			if (counter <= 0) {
				counter = 0;
				// A pending attach handler is dropped, and a mask drawn before the widget was
				// detached is removed as well.
				if (registration != null) {
					registration.removeHandler();
					registration = null;
				}
				cancel();
				if (state == STATE.MASKED || state == STATE.INVISIBLE) {
					doUnmask(widget);
				}
				state = STATE.INACTIVE;
			}
		}

	}

	public interface AbiMaskAppearance extends com.sencha.gxt.core.client.dom.Mask.MaskAppearance {

		public interface AbiMaskStyle extends com.sencha.gxt.core.client.dom.Mask.MaskDefaultAppearance.MaskStyle {
			String icon();

			String hideMaskIcon();
		}

		AbiMaskStyle styles();
	}

	private enum STATE {
		INACTIVE, INVISIBLE, MASKED
	}

	/**
	 * Default delay in milliseconds, handed to DelayedTask.delay.
	 */
	public static final int SHOW_DELAY = 2500;


	private static final AbiMaskAppearance APPEARANCE = GWT.create(AbiMaskAppearance.class);
	private static final String KEY_MASK = "_AbiMaskCounter";

	/**
	 * Resets the counter and discards the stored task, so the next mask call starts a new one;
	 * with no task the widget is unmasked directly.
	 */
	public static void forceUnmask(Widget widget) {
		MaskTask dt = WidgetUtils.getData(widget, KEY_MASK);
		if (dt != null) {
			dt.forceUnmask();
			WidgetUtils.setData(widget, KEY_MASK, null);
		} else {
			doUnmask(widget);
		}
	}

	public static void mask(final Widget widget, final String message) {
		mask(widget, message, SHOW_DELAY);
	}

	/**
	 * showDelay is used only when the task is first created; later calls reuse the stored task and
	 * its delay.
	 */
	public static void mask(final Widget widget, final String message, int showDelay) {
		MaskTask dt = WidgetUtils.getData(widget, KEY_MASK);
		if (dt == null) {
			dt = new MaskTask(widget, message, showDelay);
			WidgetUtils.setData(widget, KEY_MASK, dt);
		}
		dt.mask(message);
	}

	public static void unmask(Widget widget) {
		MaskTask dt = WidgetUtils.getData(widget, KEY_MASK);
		if (dt != null) {
			dt.unmask();
		} else {
			doUnmask(widget);
		}
	}

	/**
	 * GXT components use their own mask; other widgets are masked at the element level.
	 */
	private static void doMask(final Widget widget, String message) {
		if (widget instanceof Component) {
			((Component) widget).mask(message);
		} else {
			com.sencha.gxt.core.client.dom.Mask.mask((XElement) widget.getElement().cast(), message);
		}
	}

	private static void doUnmask(final Widget widget) {
		if (widget instanceof Component) {
			((Component) widget).unmask();
		} else {
			com.sencha.gxt.core.client.dom.Mask.unmask((XElement) widget.getElement().cast());
		}
	}

	private Mask() {
		//empty constructor
	}

	/**
	 * Toggles the hideMaskIcon class on the widget, whatever its mask state.
	 */
	public static void setHideProgressBarInMask(Widget w, boolean hide) {
		if(hide){
			w.addStyleName(APPEARANCE.styles().hideMaskIcon());
		}else{
			w.removeStyleName(APPEARANCE.styles().hideMaskIcon());
		}
	}
}
