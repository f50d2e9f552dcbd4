/*
 * Embeds a demo Java applet and exchanges an azimuth value with it through JavaScript. The
 * applet's DOM element is wrapped as `DemoApplet`, whose native methods call the applet directly.
 * The two buttons copy the value between the applet and `azimuthField`. Calls in the other
 * direction go through a global JavaScript function, which `AppletClientCallbacks` routes by
 * applet id to callbacks kept in a static map. This view registers one under "demoApplet" that
 * shows the new value in an alert.
 */
package ru.ralvotec.abi.modules.sandbox.gwt.client.views;

import com.google.common.base.Preconditions;
import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.HTMLPanel;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.sencha.gxt.widget.core.client.Composite;
import com.sencha.gxt.widget.core.client.button.TextButton;
import com.sencha.gxt.widget.core.client.container.SimpleContainer;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.event.SelectEvent;
import com.sencha.gxt.widget.core.client.form.IntegerField;

import java.util.HashMap;
import java.util.Map;

import ru.ralvotec.abi.workspace.gwt.client.sanbox.annotations.TestView;

/**
 * 
 * Test integration with Java Applet through JavaScript
 * 
 *
 */
@TestView
public class TestAppletIntegration extends Composite {

	
	private SimpleContainer appletContainer;
	private DemoApplet appletElement;
	private IntegerField azimuthField;
	
	
	/**
	 * Manager for handling client-side callbacks from applets
	 *
	 */
	public static class AppletClientCallbacks {

		/**
		 * Created lazily by `get`; the callback map is static, so every caller shares one set of
		 * registrations.
		 */
		private static AppletClientCallbacks instance;
		private static Map<String, AppletCallback> callbacks = new HashMap<>();
		
		/**
		 * The name of JavaScript function that handles callbacks
		 */
		public static final String CALLBACK_FUNCTION_NAME = "sskAppletCallback";

		private AppletClientCallbacks() {
			// Creating the singleton installs the global function.
			mayBeInit();
		}

		/**
		 * An existing global function is left in place. `$entry` wraps the handler so GWT's
		 * exception handling covers the call into `onAppletCallback`.
		 */
		private static final native void mayBeInit() /*-{
			if(!$wnd.sskAppletCallback) {
				$wnd.sskAppletCallback = $entry(function(appletId, parameter) {
						@ru.ralvotec.abi.modules.sandbox.gwt.client.views.TestAppletIntegration.AppletClientCallbacks::onAppletCallback(Ljava/lang/String;Ljava/lang/String;)(appletId, parameter);
				});
					
			}
		}-*/;

		private static void onAppletCallback(final String appletId,
				final String parameter) 
		{
			AppletCallback callback = callbacks.get(appletId);
			// Calls for an applet id with no registered callback are ignored.
			if (callback == null)
				return;
			callback.onCallback(parameter);
		}
		
		public static final AppletClientCallbacks get() {
			if (instance == null)
				instance = new AppletClientCallbacks();
			return instance;
		}

		/**
		 * Register client callback for applet
		 * @param appletId
		 * @param callback
		 */
		public void registerAppletCallback(String appletId,
				AppletCallback callback) 
		{
			// A null id or callback throws `NullPointerException`; registering the same id again
			// replaces the earlier callback.
			Preconditions.checkNotNull(appletId);
			Preconditions.checkNotNull(callback);
			callbacks.put(appletId, callback);
		}
		
		public void unregisterAppletCallback(String appletId) 
		{
			Preconditions.checkNotNull(appletId);
			callbacks.remove(appletId);
		}

		public interface AppletCallback {
			public void onCallback(String parameter);
		}
	}

	/**
	 * Simplest wrapper for demo applet
	 *
	 */
	private static class DemoApplet extends JavaScriptObject {
		/**
		 * `JavaScriptObject` subclasses need a protected empty constructor; instances come only
		 * from casting existing objects.
		 */
		protected DemoApplet() {
		};

		/**
		 * Calls the method of the same name that the applet exposes on its DOM element.
		 */
		public final native void setAzimuth(int azimuth) /*-{
			this.setAzimuth(azimuth);
			
		}-*/;
		
		public final native int getAzimuth() /*-{
			return this.getAzimuth();
		}-*/;
	}

	public TestAppletIntegration() {
		VerticalLayoutContainer container = new VerticalLayoutContainer();
		this.initWidget(container);

		HorizontalPanel hp = new HorizontalPanel();
		hp.setSpacing(5);
		hp.add(new TextButton("setAzimuth <-", new SelectEvent.SelectHandler() {
			@Override
			public void onSelect(SelectEvent event) {
				setAzimuth();
			}
		}));
		azimuthField = new IntegerField();
		azimuthField.setWidth(50);
		azimuthField.setValue(0);
		hp.add(azimuthField);
		hp.add(new TextButton("<-getAzimuth", new SelectEvent.SelectHandler() {
			@Override
			public void onSelect(SelectEvent event) {
				getAzimuth();
			}
		}));

		container.add(hp);
		
		appletContainer = new SimpleContainer();
		// 400 by 400 pixels, the same size the applet tag declares.
		container.add(appletContainer, new VerticalLayoutContainer.VerticalLayoutData(400d,400d));
		
		
		injectApplet();

		// demo AppletClientCallback
		AppletClientCallbacks.get().registerAppletCallback("demoApplet",
				new AppletClientCallbacks.AppletCallback() {

					@Override
					public void onCallback(String parameter) {
						Window.alert("New Azimuth Value = " + parameter);
					}
				});
	}

	private void injectApplet() {
		// The jar is resolved against the module base URL.
		String archivePath = GWT.getModuleBaseURL() + "demo-applet.jar";

		// The id 'demoApplet' is what `injectApplet` looks up below, and it is the same key
		// registered for callbacks.
		String html = "<applet id='demoApplet' width='400' height='400'"
			+ " archive='" + archivePath + "'"
			+ " code='ru.ralvotec.abi.modules.sandbox.gwt.server.DemoApplet'>"
			+ "<param name='mayscript' value='true'>"
			+ "<param name='appletId' value='demoApplet'>"
			+ "</applet>";
			
		HTMLPanel htmlPanel = new HTMLPanel(html);
		appletContainer.add(htmlPanel);
		// `cast()` is generic; casting through `Object` types the element as `DemoApplet`.
		appletElement = (DemoApplet) (Object) htmlPanel.getElementById(
				"demoApplet").cast();
	}

	private void getAzimuth() 
	{
		azimuthField.setValue(appletElement.getAzimuth());
	}

	private void setAzimuth() 
	{
		// An empty field sends 0.
		appletElement.setAzimuth(azimuthField.getValue() != null ? azimuthField.getValue() : 0);
		
	}
}
