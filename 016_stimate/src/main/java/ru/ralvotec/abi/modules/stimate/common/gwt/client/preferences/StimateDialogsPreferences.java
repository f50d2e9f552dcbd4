/*
 * Restores and saves a GXT window's page position and size under a string key in the shared
 * dialogs preferences node. Building the object attaches handlers and immediately applies the
 * stored geometry, or the supplied default sizes, clamped to the viewport. Showing, centering or
 * resizing through this object takes a snapshot of the current geometry. Before the window hides,
 * the geometry is saved only if it differs from that snapshot. center and setSize are skipped when
 * a stored position or size exists, so restored values are not overridden; unbind detaches the
 * handlers.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.preferences;

import com.sencha.gxt.core.client.dom.XDOM;
import com.sencha.gxt.core.client.dom.XElement;
import com.sencha.gxt.core.client.util.Point;
import com.sencha.gxt.core.shared.event.GroupingHandlerRegistration;
import com.sencha.gxt.widget.core.client.Window;
import com.sencha.gxt.widget.core.client.event.ShowEvent;

import java.util.Map;

import ru.ralvotec.abi.modules.stimate.common.gwt.client.preferences.StimateDialogsPreferencesNode.PositionAndSizePreferences;
import ru.ralvotec.common.shared.util.SafeUtils;

public class StimateDialogsPreferences implements PreferncesAwareWindow {
	private final StimateDialogsPreferencesNode dialogsPreferences;
	private final Window window;

	public enum StimateDialogsPreferencesDefaults {
		Width,
		Height
	}
	/**
	 * Collects the hide and show handler registrations so unbind can remove both at once.
	 */
	private final GroupingHandlerRegistration handlerRegistrations = new GroupingHandlerRegistration();
	private final String preferncesKey;
	private final Map<StimateDialogsPreferencesDefaults, Object> defaults;
	/**
	 * Geometry snapshot taken on show, center or setSize; savePreferences compares against it to
	 * skip windows whose geometry did not change.
	 */
	private PositionAndSizePreferences initialPositionAndSize;

	public StimateDialogsPreferences(Window window, String preferncesKey) {
		this(window, preferncesKey, null);
	}
	public StimateDialogsPreferences(Window window, String preferncesKey, Map<StimateDialogsPreferencesDefaults, Object> defaults) {
		this.window = window;
		dialogsPreferences = StimateDialogsPreferencesNode.get();
		this.preferncesKey = preferncesKey;
		this.defaults = defaults;
		// Runs last, so every field that applyPreferences reads is already assigned.
		bind();
	}
	public boolean hasPreferences() {
		return getPositionAndSizePreferences() != null;
	}

	public boolean hasSizePreferences() {
		PositionAndSizePreferences positionAndSize = getPositionAndSizePreferences();
		if(positionAndSize == null) {
			return false;
		}
		return positionAndSize.hasSizes();
	}

	public boolean hasPositionPreferences() {
		PositionAndSizePreferences positionAndSize = getPositionAndSizePreferences();
		if(positionAndSize == null) {
			return false;
		}
		return positionAndSize.hasPosition();
	}

	public void unbind() {
		handlerRegistrations.removeHandler();
	}

	@Override
  public void center() {
		// A stored position wins, since centering would discard it.
		if(hasPositionPreferences()){ return; }
		window.center();
		// Re-snapshot so this programmatic move does not count as a change when the window hides.
		updateInitialPositionAndSize();
	}

  @Override
	public void setSize(String width, String height){
		if(hasSizePreferences()) { return;}
		window.setSize(width, height);
		updateInitialPositionAndSize();
	}

	PositionAndSizePreferences getPositionAndSizePreferences() {
		return dialogsPreferences.getPositionAndSize(preferncesKey);
	}

	private void bind() {
		handlerRegistrations.add(window.addBeforeHideHandler(e->savePreferences()));
		handlerRegistrations.add(window.addShowHandler(this::onAfterShow));
		applyPreferences();
	}

	private void onAfterShow(ShowEvent e) {
		updateInitialPositionAndSize();
	}

	private void updateInitialPositionAndSize() {
		initialPositionAndSize = createPositionAndSizePreferences();
	}

	private void applyPreferences() {
		// -1 marks a value as unset, and each later step acts only on values other than -1.
		int x=-1, y=-1, w=-1, h=-1;

		if(defaults != null) {
			w=SafeUtils.safeGet((Integer) defaults.get(StimateDialogsPreferencesDefaults.Width),-1);
			h=SafeUtils.safeGet((Integer) defaults.get(StimateDialogsPreferencesDefaults.Height),-1);
		}

		// When a stored entry exists, its four values replace any defaults, including width and
		// height.
		PositionAndSizePreferences positionAndSize = dialogsPreferences.getPositionAndSize(preferncesKey);
		if(positionAndSize != null) {
			x=SafeUtils.safeGet(positionAndSize.getX(), -1);
			y=SafeUtils.safeGet(positionAndSize.getY(), -1);
			w=SafeUtils.safeGet(positionAndSize.getWidth(), -1);
			h=SafeUtils.safeGet(positionAndSize.getHeight(), -1);

		}
		// Shift (and shrink if needed) the window so that it stays inside the viewport
		int viewportHeight = XDOM.getViewportHeight();
		int viewportWidth = XDOM.getViewportWidth();
		// Example with viewport width 1000: x=800 and w=400 give an overflow of -200, so x becomes
		// 600. With x=100 and w=1200 the overflow is -300 and x would be -200, so w shrinks to
		// 1000 and x becomes 0.
		if (x != -1 && w != -1) {
			int rightOverflow = viewportWidth - x - w;
			if (rightOverflow < 0) {
				x = x + rightOverflow;
				if (x < 0) {
					w = w + x;
					x = 0;
				}
			}
		}
		if (y != -1 && h != -1) {
			int bottomOverflow = viewportHeight - y - h;
			if (bottomOverflow < 0) {
				y = y + bottomOverflow;
				if (y < 0) {
					h = h + y;
					y = 0;
				}
			}
		}
		if (w != -1) window.setWidth(w);
		if (h != -1) window.setHeight(h);
		// Position is applied only when both coordinates are known; defaults never supply a
		// position.
		if (x != -1 && y != -1) window.setPagePosition(x, y);

	}

	private void savePreferences() {
		PositionAndSizePreferences positionAndSize = createPositionAndSizePreferences();
		if (positionAndSize.equals(initialPositionAndSize)){ return; }
		dialogsPreferences.setPositionAndSize(preferncesKey, positionAndSize);
	}

	/**
	 * Captures the same four values that applyPreferences restores, so a saved entry can be
	 * reapplied later.
	 */
	private PositionAndSizePreferences createPositionAndSizePreferences() {
		XElement element = window.getElement();
		Point position =  element.getPosition(false);
		PositionAndSizePreferences positionAndSize = new PositionAndSizePreferences();
		positionAndSize.setX(position.getX());
		positionAndSize.setY(position.getY());
		positionAndSize.setWidth(element.getWidth(false));
		positionAndSize.setHeight(element.getHeight(false));
		return positionAndSize;
	}

}
