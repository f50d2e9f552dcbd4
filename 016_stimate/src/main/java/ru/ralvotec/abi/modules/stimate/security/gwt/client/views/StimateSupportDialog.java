/*
 * Builds a modal, resizable and maximizable support dialog with two tabs, one for a new support
 * request and one for the list of requests. The dialog is registered with the dialogs preferences
 * manager under a fixed key, with default sizes passed in. The Close button or Esc hides it.
 */
package ru.ralvotec.abi.modules.stimate.security.gwt.client.views;

import com.google.common.collect.ImmutableMap;
import com.sencha.gxt.widget.core.client.Dialog;
import com.sencha.gxt.widget.core.client.TabItemConfig;
import com.sencha.gxt.widget.core.client.TabPanel;

import ru.ralvotec.abi.common.gwt.client.widgets.AbiTabPanel;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.preferences.StimateDialogsPreferences;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.preferences.StimateDialogsPreferencesManager;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.SupportRequestView;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.SupportRequestsListView;

public class StimateSupportDialog extends Dialog {

	/**
	 * Key under which the preferences manager keeps this dialog's settings.
	 */
	private static final String PREFERENCES_KEY = "stimateSupportDialog";
	
	public StimateSupportDialog() {
		setHeadingText("Заявка в службу поддержки");
		setModal(true);
		setMinWidth(600);
		setMinHeight(600);
		setResizable(true);
		setMaximizable(true);
		setOnEsc(true);
		// Every button click hides the dialog, so CLOSE needs no handler of its own.
		setHideOnButtonClick(true);
		setPredefinedButtons(PredefinedButton.CLOSE);
		
		// The map pairs the Width and Height defaults with 900 and 700, both above the 600
		// minimums set above.
		StimateDialogsPreferencesManager.get().setupPreferencesSupport(this, PREFERENCES_KEY, ImmutableMap.of(StimateDialogsPreferences.StimateDialogsPreferencesDefaults.Width, 900, StimateDialogsPreferences.StimateDialogsPreferencesDefaults.Height, 700) );
		
		TabPanel tabPanel = new AbiTabPanel();
		tabPanel.add(new SupportRequestView(), new TabItemConfig("Новая заявка"));
		tabPanel.add(new SupportRequestsListView(), new TabItemConfig("Список заявок"));
		
		setWidget(tabPanel);
	}
	
	

}
