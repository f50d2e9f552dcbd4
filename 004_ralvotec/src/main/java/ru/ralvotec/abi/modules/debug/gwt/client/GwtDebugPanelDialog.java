/*
 * A fixed-size dialog of 800 by 400 pixels, closed by its Close button, that hosts the GWT debug
 * panel widget. The panel has statistics, exception, cookie, raw log and XML components, and all
 * of them are fed by one GwtStatisticsEventSystem. When the panel is shown, its listener builds a
 * fresh statistics model with startup and RPC handlers, resets the components, registers the
 * statistics and exception models with the event system and enables it. On reset, the listener
 * unregisters both models, detaches the statistics model and clears the event history.
 */
package ru.ralvotec.abi.modules.debug.gwt.client;

import com.google.gwt.debugpanel.client.DefaultCookieDebugPanelComponent;
import com.google.gwt.debugpanel.client.DefaultDebugStatisticsDebugPanelComponent;
import com.google.gwt.debugpanel.client.DefaultExceptionDebugPanelComponent;
import com.google.gwt.debugpanel.client.DefaultRawLogDebugPanelComponent;
import com.google.gwt.debugpanel.client.DefaultStatisticsModelRpcEventHandler;
import com.google.gwt.debugpanel.client.DefaultStatisticsModelStartupEventHandler;
import com.google.gwt.debugpanel.client.DelayedDebugPanelComponent;
import com.google.gwt.debugpanel.common.GwtStatisticsEventSystem;
import com.google.gwt.debugpanel.models.GwtDebugStatisticsModel;
import com.google.gwt.debugpanel.models.GwtExceptionModel;
import com.google.gwt.debugpanel.widgets.DebugPanelWidget;
import com.sencha.gxt.widget.core.client.Dialog;
import com.sencha.gxt.widget.core.client.WidgetComponent;

public class GwtDebugPanelDialog extends Dialog {
	private GwtStatisticsEventSystem sys;
	private DefaultDebugStatisticsDebugPanelComponent panelComponent;
	private DelayedDebugPanelComponent xmlComponent;
	private DefaultRawLogDebugPanelComponent logComponent;
	private GwtDebugStatisticsModel sm;
	private GwtExceptionModel em;
	private DebugPanelWidget debugPanel;

	public GwtDebugPanelDialog() {
		super();
		setHeadingText("GWT debug panel");
		setPredefinedButtons(PredefinedButton.CLOSE);
		setHideOnButtonClick(true);
		setPixelSize(800, 400);

		sys = new GwtStatisticsEventSystem();

		// Built with a null model; the real model is supplied through reset each time the panel is
		// shown. The XML component comes from this same component.
		panelComponent = new DefaultDebugStatisticsDebugPanelComponent(null);
		xmlComponent = panelComponent.xmlComponent();
		logComponent = new DefaultRawLogDebugPanelComponent(sys);
		em = new GwtExceptionModel();

		DebugPanelWidget.Listener listener = new DebugPanelWidget.Listener() {
			@Override
			public void onShow() {
				// A new model is made on every show, so statistics from an earlier session are not
				// carried over.
				panelComponent.reset(sm = new GwtDebugStatisticsModel(new GwtDebugStatisticsModel.EventHandler[] { new DefaultStatisticsModelStartupEventHandler(),
						new DefaultStatisticsModelRpcEventHandler() }));
				xmlComponent.reset();
				logComponent.reset();

				sys.addListener(sm, false);
				sys.addListener(em, false);
				sys.enable(true);
			}

			@Override
			public void onReset() {
				// Both models are removed before clearEventHistory, so the cleared history reaches
				// neither of them.
				sys.removeListener(sm);
				sys.removeListener(em);
				panelComponent.reset(null);
				sys.clearEventHistory();
			}
		};

		// Components are passed in this order: statistics, exceptions, cookies, raw log, XML.
		debugPanel = new DebugPanelWidget(listener, true, new DebugPanelWidget.Component[] { panelComponent, new DefaultExceptionDebugPanelComponent(em),
				new DefaultCookieDebugPanelComponent(), logComponent, xmlComponent });
		add(new WidgetComponent(debugPanel));
	}

}
