/*
 * Small client helpers that tell which GWT run mode is active, using the code server URL on the
 * host window, and test whether an element's bounding rectangle lies inside a container's visible
 * area.
 */
package ru.ralvotec.common.gwt.client.util;

import com.google.common.base.Preconditions;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Element;
import com.sencha.gxt.core.client.dom.XElement;
import com.sencha.gxt.core.client.util.Rectangle;

public final class GwtUtils {
	private GwtUtils() {

	}

	public static boolean isClassicDevMode() {
		// Classic dev mode is non-production with no code server URL; super dev mode is detected
		// only by that URL being set.
		return !GWT.isProdMode() && getCodeServerUrl() == null;
	}

	public static boolean isSuperDevMode() {
		return getCodeServerUrl() != null;
	}

	public static native String getCodeServerUrl() /*-{
		return $wnd.__gwt_codesvr;
	}-*/;

	public static boolean isElementFullyVisibleIn(Element element, Element container) {
		Preconditions.checkNotNull(element);
		Preconditions.checkNotNull(container);
		XElement e = element.cast();
		XElement c = container.cast();
		Rectangle r = e.getBounds();
		Rectangle cr = c.getBounds();
		// width taken by the container's vertical scroll bar
		int scrollBar = c.getOffsetWidth() - c.getClientWidth();
		// height taken by the container's horizontal scroll bar
		int hScrollBar = c.getOffsetHeight() - c.getClientHeight();
		// The right and bottom limits are pulled in by the scroll bar sizes, so an element under a
		// scroll bar counts as not fully visible. For example, a container at x=0 that is 300 wide
		// with a 17-pixel bar gives a right limit of 283.
		return r.getX() >= cr.getX() && r.getY() >= cr.getY()
				&& r.getX() + r.getWidth() <= cr.getX() + cr.getWidth() - scrollBar
				&& r.getY() + r.getHeight() <= cr.getY() + cr.getHeight() - hScrollBar;
	}
}
