/*
 * Keeps one StimateDialogsPreferences per GXT window, driven by the global WindowManager's
 * register and unregister events. Callers first tag a window with a preferences key and optional
 * defaults through setupPreferencesSupport. When that window is later registered, onRegister reads
 * the tags and creates the preferences object; unregistering removes and unbinds it. The lazily
 * created singleton installs these handlers once. The query methods and proxyOf look only in the
 * map, so they see only windows that are currently registered.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.preferences;

import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.widget.core.client.Window;
import com.sencha.gxt.widget.core.client.WindowManager;
import com.sencha.gxt.widget.core.client.event.RegisterEvent;

import java.util.HashMap;
import java.util.Map;

import ru.ralvotec.abi.modules.stimate.common.gwt.client.preferences.StimateDialogsPreferencesNode.PositionAndSizePreferences;

public class StimateDialogsPreferencesManager {
	/**
	 * Fallback that proxyOf uses for windows without preferences; it forwards calls unchanged.
	 */
	private static class DelegatingPrefencesAwareWindow implements PreferncesAwareWindow {
		private final Window delegate;
		DelegatingPrefencesAwareWindow(Window delegate){
			this.delegate = delegate;
		}
		@Override
		public void center() {
			delegate.center();
		}
		@Override
		public void setSize(String width, String height) {
			delegate.setSize(width, height);
		}
	}

	private static final String DATA_KEY_WORKSPACE_PREFERENCES_KEY = "workspacePreferencesKey";
	private static final String DATA_KEY_WORKSPACE_PREFERENCES_DEFAULTS = "workspacePreferencesDefaults";
	/**
	 * Created on the first get() call, and init runs only then, so the WindowManager handlers are
	 * added once.
	 */
	private static StimateDialogsPreferencesManager instance;

	/**
	 * Filled on register and emptied on unregister, keyed by the widget itself.
	 */
	private final Map<Widget, StimateDialogsPreferences> widgetsPreferences = new HashMap<>();

	public static StimateDialogsPreferencesManager get() {
		if(instance == null) {
			instance = new StimateDialogsPreferencesManager();
			instance.init();
		}
		return instance;
	}

	public void setupPreferencesSupport(Window window, String preferencesKey) {
	 	setupPreferencesSupport(window, preferencesKey, null);
	}

	public void setupPreferencesSupport(Window window, String preferencesKey, Map<StimateDialogsPreferences.StimateDialogsPreferencesDefaults, Object> defaults) {
		// This only tags the window. Nothing is bound until WindowManager registers it, so the
		// tags must be set before registration to take effect.
		window.setData(DATA_KEY_WORKSPACE_PREFERENCES_KEY, preferencesKey);
		if(defaults != null) {
			window.setData(DATA_KEY_WORKSPACE_PREFERENCES_DEFAULTS, defaults);
		}
	}
	public StimateDialogsPreferences preferencesOf(Window window) {
		return widgetsPreferences.get(window);
	}
	public boolean hasPreferences(Window window) {
		return getPositionAndSizePreferences(window) != null;
	}

	public boolean hasSizePreferences(Window window) {
		PositionAndSizePreferences positionAndSize = getPositionAndSizePreferences(window);
		if(positionAndSize == null) {
			return false;
		}
		return positionAndSize.hasSizes();
	}

	public boolean hasPositionPreferences(Window window) {
		PositionAndSizePreferences positionAndSize = getPositionAndSizePreferences(window);
		if(positionAndSize == null) {
			return false;
		}
		return positionAndSize.hasPosition();
	}

	/**
	 * Lets callers center or size any window the same way: stored preferences are respected when
	 * present, otherwise the window is changed directly.
	 */
	public PreferncesAwareWindow proxyOf(Window window) {
		StimateDialogsPreferences preferences = preferencesOf(window);
		return preferences != null ? preferences : new DelegatingPrefencesAwareWindow(window);
	}

	private void init() {
		WindowManager windowManager = WindowManager.get();
		windowManager.addRegisterHandler(this::onRegister);
		WindowManager.get().addUnregisterHandler(e->unregisterPreferences(e.getItem()));
	}

	private void onRegister(RegisterEvent<Widget> e) {
		Widget widget = e.getItem();
		if (widget instanceof Window) {
			Window window = (Window)widget;
			String preferncesKey = (String) window.getData(DATA_KEY_WORKSPACE_PREFERENCES_KEY);
			// Untagged windows are ignored and get no preferences object.
			if (preferncesKey == null) { return; }
			StimateDialogsPreferences preferences = new StimateDialogsPreferences(window, preferncesKey, (Map<StimateDialogsPreferences.StimateDialogsPreferencesDefaults, Object>)window.getData(DATA_KEY_WORKSPACE_PREFERENCES_DEFAULTS));
			widgetsPreferences.put(window, preferences);
		}
	}
	private void unregisterPreferences(Widget item) {
		StimateDialogsPreferences preferences = widgetsPreferences.get(item);
		if (preferences == null) {
			return;
		}
		// Unbinding detaches the hide and show handlers, so the unregistered window no longer
		// saves its geometry.
		widgetsPreferences.remove(item);
		preferences.unbind();
	}

	private PositionAndSizePreferences getPositionAndSizePreferences(Window window) {
		StimateDialogsPreferences preferences = preferencesOf(window);
		return preferences!= null? preferences.getPositionAndSizePreferences(): null;
	}


}
