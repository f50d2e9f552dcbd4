/*
 * A login form with cascading choices: the user picks a configuration, then a user, then a
 * workplace, and enters a password. init gathers the remembered choices from the URL fragment and
 * from the token written by getUnsecuredToken, then loads the configurations or uses the default
 * one. onDataLoaded fills each combo and sets a value with events on, so a config change loads
 * users and a user change loads workplaces. A workplace change, or an empty list, completes the
 * init callback. Dependent combos are disabled while a load is running and enabled again when data
 * arrives or a load fails.
 */
package ru.ralvotec.abi.ui.gwt.login.client;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.event.dom.client.FocusEvent;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.user.client.History;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Hidden;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.cell.core.client.form.ComboBoxCell;
import com.sencha.gxt.core.client.GXT;
import com.sencha.gxt.core.client.dom.XElement;
import com.sencha.gxt.core.shared.FastMap;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.form.FieldLabel;
import com.sencha.gxt.widget.core.client.form.PasswordField;
import com.sencha.gxt.widget.core.client.form.StringComboBox;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.gateway.core.model.BaseStimateNamedModel;
import ru.ralvotec.abi.modules.security.login.gwt.client.LoginForm;
import ru.ralvotec.abi.modules.security.login.gwt.client.resources.LoginResources;
import ru.ralvotec.abi.modules.stimate.security.gwt.client.rpc.StimateSecurityRest;
import ru.ralvotec.abi.ui.gwt.theme.abi.client.common.AbiCommonResources;
import ru.ralvotec.abi.workspace.gwt.client.AppProperties;
import ru.ralvotec.common.gwt.client.rpc.RpcHandlers;
import ru.ralvotec.common.shared.util.Lists;

public class StimateLoginForm extends CompositeLayout implements LoginForm {
	/**
	 * Shared REST client used for the user and workplace lookups.
	 */
	private static final StimateSecurityRest rest = StimateSecurityRest.$;
	private StringComboBox configComboBox;
	private StringComboBox userComboBox;
	private PasswordField passwordField;
	private StringComboBox wplacesComboBox;
	private String defaultConfigName;
	/**
	 * Both flags come from app properties and default to true. When user listing is off, the user
	 * list holds only the remembered user.
	 */
	private boolean usersListEnabled, wplacesListEnabled;
	/**
	 * The callback passed to init. It is set to null after its first success or failure, so it is
	 * called at most once per init.
	 */
	private AsyncCallback<Void> initCallback;
	/**
	 * lastConfig and the two fields below hold the choices to restore. They come from URL
	 * parameters, the stored token or user picks, and onDataLoaded preselects them when a list
	 * reloads.
	 */
	private String lastConfig;
	private String lastSelectedUser;
	private String lastSelectedWplace;
	/**
	 * Set by onSelection and cleared by the change handlers. Only a choice the user makes updates
	 * the remembered user or workplace. A value set by code, such as the first item of a list,
	 * does not.
	 */
	private boolean userAction;
	/**
	 * Reset by init so that the first completed load moves focus once.
	 */
	private boolean initialized = false;

	public StimateLoginForm() {
		VerticalLayoutContainer layout = new VerticalLayoutContainer();
		configComboBox = new StringComboBox();
		// validate
		configComboBox.setAllowBlank(false);
		// Not editable, so a value can only come from the loaded list.
		configComboBox.setEditable(false);
		configComboBox.setTriggerAction(ComboBoxCell.TriggerAction.ALL);

		configComboBox.setName("stimate.configName");
		configComboBox.addValueChangeHandler(e -> onConfigChanged(e.getValue()));
		configComboBox.addSelectionHandler(this::onSelection);
		configComboBox.ensureDebugId("configComboBox");

		// Layout
		defaultConfigName = AppProperties.get("stimate.loginform-config-name");
		if (Strings.isNullOrEmpty(defaultConfigName)) {
			configComboBox.setEmptyText("Конфигурация");
			layout.add(configComboBox, new VerticalLayoutContainer.VerticalLayoutData(1d, -1d));
			layout.add(new HTML("<hr class=\"" + LoginResources.INSTANCE.css().loginHr() + "\"/>"));
		} else {
			configComboBox.setVisible(false);
			layout.add(configComboBox);
		}

		wplacesListEnabled = AppProperties.getBoolean("stimate.loginform-list-workplaces", true);
		VerticalLayoutContainer vlc = new VerticalLayoutContainer() {
			@Override
			protected void doLayout() {
				super.doLayout();
				// Shift the first field down and the others up, so the fields swap their visual order
				for (int i = 0; i < this.getWidgetCount(); i++) {
					Widget c = this.getWidget(i);
					int top = i == 0 ? c.getElement().getClientHeight() : -c.getElement().getClientHeight();
					c.getElement().<XElement>cast().setTop(top);
				}
			}
		};
		// Without a workplace list, no swap is needed, so both fields go straight into the main
		// layout. The check before adding the wrapper depends on this identity.
		if (!wplacesListEnabled) {
			vlc = layout;
		}

		wplacesComboBox = new StringComboBox();
		// validate
		wplacesComboBox.setAllowBlank(false);
		wplacesComboBox.setEditable(false);
		wplacesComboBox.setTriggerAction(ComboBoxCell.TriggerAction.ALL);
		wplacesComboBox.ensureDebugId("wplaceComboBox");
		wplacesComboBox.setName("stimate.workplace");
		wplacesComboBox.addSelectionHandler(this::onSelection);
		wplacesComboBox.addValueChangeHandler(e -> onWPlaceChanged(e.getValue()));
		wplacesComboBox.setEmptyText("Рабочее место");
		wplacesComboBox.setWidth(100);
		if (wplacesListEnabled) {
			vlc.add(wplacesComboBox, new VerticalLayoutContainer.VerticalLayoutData(1d, -1d));
		} else {
			wplacesComboBox.setVisible(false);
			vlc.add(wplacesComboBox);
		}

		userComboBox = new StringComboBox();
		userComboBox.addSelectionHandler(this::onSelection);
		userComboBox.addValueChangeHandler(e -> onUserChanged(e.getValue()));
		userComboBox.setAllowBlank(false);
		userComboBox.ensureDebugId("userComboBox");
		userComboBox.setTriggerAction(ComboBoxCell.TriggerAction.ALL);
		userComboBox.setName("username");
		usersListEnabled = AppProperties.getBoolean("stimate.loginform-list-users", true);
		// The user combo is left editable, so with listing off the name is typed into a field with
		// no dropdown trigger.
		userComboBox.setHideTrigger(!usersListEnabled);
		if (GXT.isWebKit()) {
			// Behavior hack
			userComboBox.addDomHandler(e -> {
				if (GXT.isWebKit()) {
					if (configComboBox.isExpanded()) {
						Scheduler.get().scheduleDeferred(() -> configComboBox.focus());
					} else if (wplacesComboBox.isExpanded()) {
						Scheduler.get().scheduleDeferred(() -> wplacesComboBox.focus());
					}
				}
			}, FocusEvent.getType());
		}
		userComboBox.setEmptyText("Пользователь");
		vlc.add(userComboBox, new VerticalLayoutContainer.VerticalLayoutData(1d, 0.9));
		if (vlc != layout) {
			layout.add(vlc, new VerticalLayoutContainer.VerticalLayoutData(1d, 54));
		}

		passwordField = new PasswordField();
		// Blank is allowed, so an empty password passes validate.
		passwordField.setAllowBlank(true);
		passwordField.ensureDebugId("passwordField");
		passwordField.setName("password");
		passwordField.setEmptyText("Пароль");
		layout.add(passwordField, new VerticalLayoutContainer.VerticalLayoutData(1d, -1d));

		layout.add(new HTML("<hr class=\"" + LoginResources.INSTANCE.css().loginHr() + "\"/>"));

		// Hidden fields sent with the form: the login type and redirectEnabled set to false.
		layout.add(new Hidden("type", "stimate"));
		layout.add(new Hidden("redirectEnabled", Boolean.toString(false)));
		initWidget(layout);
	}

	@Override
	public boolean canRenewExpiredPassword() {
		return true;
	}

	@Override
	public String getUnsecuredToken() {
		// The token is config,user,workplace, for example "cfg,u1,wp1". Null values are skipped,
		// and init reads the parts back by position.
		return Joiner.on(',').skipNulls().join(configComboBox.getValue(), userComboBox.getValue(),
				wplacesComboBox.getValue());
	}

	public void init(String unsecuredToken, final AsyncCallback<Void> callback) {
		initCallback = callback;
		initialized = false;
		// Enables the combos again if the server becomes unreachable, so a disabled combo does not
		// stay locked.
		RpcHandlers.addServerUnavailableHandler(e -> {
			userComboBox.setEnabled(true);
			wplacesComboBox.setEnabled(true);
		});

		// URL parameters come before the token for config and workplace. The user comes only from
		// the token.
		Map<String, String> urlParams = getUrlParams();
		if (urlParams.containsKey("configName")) {
			lastConfig = urlParams.get("configName");
		}
		if (urlParams.containsKey("workplace")) {
			lastSelectedWplace = urlParams.get("workplace");
		}

		if (!Strings.isNullOrEmpty(unsecuredToken)) {
			String[] storedParams = unsecuredToken.split(",");
			if (storedParams.length > 0 && Strings.isNullOrEmpty(lastConfig)) {
				lastConfig = storedParams[0];
			}
			if (storedParams.length > 1) {
				lastSelectedUser = storedParams[1];
			}
			if (storedParams.length > 2 && Strings.isNullOrEmpty(lastSelectedWplace)) {
				lastSelectedWplace = storedParams[2];
			}
		}
		if (Strings.isNullOrEmpty(defaultConfigName)) {
			StimateSecurityRest.$.getConfigurations().success(this::onConfigsLoaded)
					.failure(this::notifyInitCallbackFailure);
		} else {
			// The default config replaces any remembered one and is loaded as a one-item list, as
			// if it had come from the server.
			lastConfig = defaultConfigName;
			onConfigsLoaded(Arrays.asList(defaultConfigName));
		}
	}

	@Override
	public void renewExpiredPassword(Consumer<String> completeCallback) {
		// The dialog starts with the current password. The new password is written into the field
		// before the caller is told.
		ChangeExpiredPasswordView.show(passwordField.getValue(), pwd -> {
			passwordField.setValue(pwd);
			completeCallback.accept(pwd);
		});
	}

	@Override
	public boolean validate() {
		// Both combos must also be enabled, so validation fails while a user or workplace load is
		// running. The workplace combo is checked only when workplace listing is on.
		return configComboBox.isValid() && userComboBox.isValid()
				&& (!wplacesListEnabled || wplacesComboBox.isValid()) && passwordField.isValid()
				&& wplacesComboBox.isEnabled() && userComboBox.isEnabled();
	}

	private FieldLabel createStyledFieldLabel(IsWidget widget, String label) {
		FieldLabel fielLabel = new FieldLabel(widget, label);
		fielLabel.addStyleName(AbiCommonResources.CSS.alignRight());
		return fielLabel;
	}

	/**
	 * Reads the History token as parameters separated by ';' or '&', each split at '='. For
	 * example "configName=a;workplace=b" gives configName→a and workplace→b. A key without '='
	 * maps to null, and in "a=b=c" the part after the second '=' is lost.
	 */
	private Map<String, String> getUrlParams() {
		String fragment = History.getToken();
		if (!Strings.isNullOrEmpty(fragment)) {
			FastMap<String> map = new FastMap<>();
			for (String p : fragment.split(";")) {
				for (String paramString : p.split("&")) {
					String[] paramParts = paramString.split("=");
					if (paramParts.length > 0) {
						String key = paramParts[0];
						String value = null;
						if (paramParts.length > 1) {
							value = paramParts[1];
						}
						map.put(key, value);
					}
				}
			}
			return map;
		} else {
			return Collections.emptyMap();
		}
	}

	/**
	 * Enables the combos again so the form stays usable, then reports the failure to the init
	 * callback once.
	 */
	private void notifyInitCallbackFailure(Throwable t) {
		wplacesComboBox.setEnabled(true);
		userComboBox.setEnabled(true);
		if (initCallback != null) {
			initCallback.onFailure(t);
			initCallback = null;
		}
	}

	private void notifyInitCallbackSuccess() {
		wplacesComboBox.setEnabled(true);
		userComboBox.setEnabled(true);
		// Only the first completed load after init moves focus. It goes to the user field if it is
		// empty, otherwise to the password. The move is deferred so it runs after the current
		// event.
		if (!initialized) {
			boolean focusLogin = Strings.isNullOrEmpty(userComboBox.getValue());
			Scheduler.get().scheduleDeferred((focusLogin ? userComboBox : passwordField)::focus);
			initialized = true;
		}
		if (initCallback != null) {
			initCallback.onSuccess(null);
			initCallback = null;
		}
	}

	/**
	 * The config is always remembered, with or without userAction. The dependent combos are
	 * disabled until their lists arrive.
	 */
	private void onConfigChanged(String config) {
		userAction = false;
		lastConfig = config;
		userComboBox.setEnabled(false);
		wplacesComboBox.setEnabled(false);
		if (usersListEnabled) {
			rest.getConfigurationUsers(config)
					.success(t -> onUsersLoaded(Lists.map(t, BaseStimateNamedModel::getName)))
					.failure(this::notifyInitCallbackFailure);
		} else {
			// Without listing, the only user choice is the remembered user, or none.
			onUsersLoaded(
					!Strings.isNullOrEmpty(lastSelectedUser) ? Collections.singletonList(lastSelectedUser) : Collections.emptyList());
		}
	}

	private void onConfigsLoaded(List<String> configs) {
		onDataLoaded(configComboBox, lastConfig, configs, false);
	}

	/**
	 * Fills the store and chooses a value. The remembered value is kept if it is in the list, or
	 * always when holdLastUserValue is true, which the user list uses. Otherwise the first item is
	 * chosen. For example, values [a, b] with "c" remembered and hold off give a. An empty list
	 * sets null without events and ends the chain.
	 */
	private void onDataLoaded(StringComboBox comboBox, String lastSelectedValue, List<String> values, boolean holdLastUserValue) {
		wplacesComboBox.setEnabled(true);
		userComboBox.setEnabled(true);
		comboBox.getStore().clear();
		comboBox.getStore().addAll(values);
		if (lastSelectedValue != null && (holdLastUserValue || values.contains(lastSelectedValue))) {
			comboBox.setValue(lastSelectedValue, true);
		} else if (!values.isEmpty()) {
			comboBox.setValue(values.get(0), true);
		} else {
			comboBox.setValue(null);
			// Nothing is left to cascade, so init is completed here.
			notifyInitCallbackSuccess();
		}
		comboBox.validate();
	}

	private void onSelection(SelectionEvent<String> event) {
		// userAction is set before the value is set with events, so the change handler sees the
		// pick as a user choice.
		userAction = true;
		((StringComboBox) event.getSource()).setValue(event.getSelectedItem(), true);
	}

	private void onUserChanged(String username) {
		if (userAction) {
			lastSelectedUser = username;
			userAction = false;
		}
		wplacesComboBox.setEnabled(false);
		// With no user there is nothing to load, so the chain stops here.
		if (username != null) {
			// Workplaces are looked up for the remembered config and this user.
			rest.getUserWorkplaces(lastConfig, username).success(this::onWPlacesLoaded)
					.failure(this::notifyInitCallbackFailure);
		}
	}

	private void onUsersLoaded(List<String> users) {
		onDataLoaded(userComboBox, lastSelectedUser, users, true);
	}

	private void onWPlaceChanged(String wplace) {
		if (userAction) {
			lastSelectedWplace = wplace;
			userAction = false;
		}
		// The workplace is the last level, so any workplace change completes the initialization.
		notifyInitCallbackSuccess();
	}

	private void onWPlacesLoaded(List<String> wplaces) {
		onDataLoaded(wplacesComboBox, lastSelectedWplace, wplaces, false);
	}
}
