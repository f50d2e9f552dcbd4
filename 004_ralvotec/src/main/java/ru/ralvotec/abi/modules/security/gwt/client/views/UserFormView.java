/*
 * Modal dialog that creates a new user. Its first tab holds the required user name and one
 * checkbox per security extension that supplies a user-details editor, and each such extension
 * also gets its own tab, disabled at first. Checkboxes and tabs are paired by a provider-type
 * string stored as a DOM property, so checking a box enables the matching tab. On OK, the form is
 * validated and every enabled extension tab is validated asynchronously in one batch. If all pass,
 * each editor is flushed, the user is sent to SecurityRest, and the dialog hides and fires
 * AfterSaveEvent.
 */
package ru.ralvotec.abi.modules.security.gwt.client.views;

import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.widget.core.client.Dialog;
import com.sencha.gxt.widget.core.client.TabItemConfig;
import com.sencha.gxt.widget.core.client.TabPanel;
import com.sencha.gxt.widget.core.client.button.TextButton;
import com.sencha.gxt.widget.core.client.form.TextField;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.ralvotec.abi.common.gwt.client.execution.BatchAsyncRequest;
import ru.ralvotec.abi.common.gwt.client.execution.BatchAsyncResult;
import ru.ralvotec.abi.common.gwt.client.ui.UI;
import ru.ralvotec.abi.common.gwt.client.widgets.form.CheckBox;
import ru.ralvotec.abi.common.gwt.client.widgets.form.FormWidget;
import ru.ralvotec.abi.modules.security.context.WorkspaceUserDetails;
import ru.ralvotec.abi.modules.security.gwt.client.extensions.SecurityClientExtension;
import ru.ralvotec.abi.modules.security.gwt.client.extensions.SecurityClientExtensions;
import ru.ralvotec.abi.modules.security.gwt.client.rpc.SecurityRest;
import ru.ralvotec.abi.workspace.extensions.Extensions;
import ru.ralvotec.abi.workspace.gwt.client.ServicesRegistry;
import ru.ralvotec.common.gwt.client.events.AfterSaveEvent;
import ru.ralvotec.common.tuples.ThreeTuple;
import ru.ralvotec.common.tuples.Tuples;

class UserFormView extends Dialog implements AfterSaveEvent.HasAfterSaveEventHandlers<WorkspaceUserDetails>
{
	/**
	 * DOM property name under which both the checkboxes and the extension tabs store the provider
	 * type. Matching values pair a checkbox with its tab.
	 */
	private static final String PROPERTY_SECURITY_PROVIDER = "wsSecurityProvider";
	private TextField userName;
	private TabPanel tabPanel;
	private SecurityClientExtensions securityExtensions;
	private WorkspaceUserDetails model;
	private FormWidget commonParamsForm;
	
	UserFormView()
	{
		setHeadingText("Новый пользователь");
		securityExtensions = ServicesRegistry.get(Extensions.class).group(SecurityClientExtensions.class);
		model = new WorkspaceUserDetails();
		setWidth(800);
		setHeight(600);
		
		setModal(true);
		
		setPredefinedButtons(PredefinedButton.OK, PredefinedButton.CANCEL);
		setHideOnButtonClick(true);
		
		tabPanel = new TabPanel();
		tabPanel.add(createMainParamsTab(), new TabItemConfig("Основные параметры"));
		
		// Extensions without an editor are skipped here, with the same test used when the
		// checkboxes are built, so each checkbox has exactly one tab.
		for (SecurityClientExtension se : this.securityExtensions.getSecurityExtensions())
		{
			UserDetailsEditor udv = se.getUserDetailsEditor();
			if(udv == null)
				continue;
			TabItemConfig tabConfig = new TabItemConfig(se.getName());
			// The tab stays disabled until its checkbox is checked. Disabled tabs are skipped
			// during save.
			tabConfig.setEnabled(false);
			udv.asWidget().getElement().setPropertyString(PROPERTY_SECURITY_PROVIDER, se.getType());
			tabPanel.add((Widget) udv, tabConfig);
			
			// Every extension editor edits the same model instance that save later fills in and
			// sends.
			udv.edit(model);
			
		}
		
		add(tabPanel);
	}
	
	public static UserFormView create()
	{
		return new UserFormView();
	}
	
	public UserFormView onSave(AfterSaveEvent.AfterSaveEventHandler<WorkspaceUserDetails> handler)
	{
		addAfterSaveHandler(handler);
		return this;
	}
	
	@Override
	public HandlerRegistration addAfterSaveHandler(AfterSaveEvent.AfterSaveEventHandler<WorkspaceUserDetails> handler)
	{
		return addHandler(handler, AfterSaveEvent.TYPE);
	}
	
	@Override
	protected void onButtonPressed(TextButton button)
	{
		// OK goes to save instead of super, so it does not hide the dialog at once, and hide runs
		// only after a successful update. Every other button, such as Cancel, takes the default
		// path and hides the dialog.
		if(button == this.getButton(PredefinedButton.OK))		
			save();
		else
			super.onButtonPressed(button);
	}
	
	private void save()
	{
		// A failed form validation returns with the dialog still open.
		if(!commonParamsForm.validate())
			return;		
		model.setName(userName.getValue());
		BatchAsyncRequest validator = new BatchAsyncRequest();
		
		for(Widget w: tabPanel)
		{
			final TabItemConfig config = this.tabPanel.getConfig(w);
			// The main tab is a form rather than a UserDetailsEditor, so only enabled extension
			// tabs are queued for validation.
			if(!config.isEnabled())
				continue;
			if(w instanceof UserDetailsEditor)
			{
				final UserDetailsEditor editor = (UserDetailsEditor)w;
				validator.add(new BatchAsyncRequest.Task<ThreeTuple<UserDetailsEditor, Boolean, Widget>>()
				{
					@Override
					public void execute(AsyncCallback<ThreeTuple<UserDetailsEditor, Boolean, Widget>> callback)
					{
						// Each task reports the editor, its result and its tab widget, so the
						// completion handler can tell which tab failed.
						editor.validate(result -> callback.onSuccess(Tuples.of(editor, result, w)));
					}
				});
			}
		}
		
		validator.addCompleteHandler(result -> {
			boolean validated = true;
			
			// A task error is thrown from the handler instead of being treated as a failed
			// validation.
			if(result.hasErrors())
				throw result.createBatchedCaught("В процессе валидации возникли ошибки");
			
			// Stops at the first failing result in the map's iteration order and shows that tab,
			// so the user is not sent.
			for(Map.Entry<BatchAsyncRequest.Task<?>, BatchAsyncResult.TaskResult> r: result.getResults().entrySet())
			{
				final ThreeTuple<UserDetailsEditor, Boolean, Widget> res = r.getValue().getResult();
				final UserDetailsEditor validatedEditor = res.getT1();
				
				if(!res.getT2())
				{
					this.tabPanel.setActiveWidget(validatedEditor);
					validated = false;
					break;
				}
			}
			if(validated)
			{
				// Reached only when every result passed.
				for(Map.Entry<BatchAsyncRequest.Task<?>, BatchAsyncResult.TaskResult> r: result.getResults().entrySet())
				{
					final ThreeTuple<UserDetailsEditor, Boolean, Widget> res = r.getValue().getResult();
					res.getT1().flushValue();
					
					// Passes the tab's provider type and "-1" to setId.
					model.setId(
							res.getT3().getElement().getPropertyString(PROPERTY_SECURITY_PROVIDER),
							"-1"
							);
				}
				
				SecurityRest.$.updateUserDetails(model).success(r -> {
					hide();
					AfterSaveEvent.fire(this, r);
				});
			}
		});
		
		validator.execute();		
	}

	/**
	 * A provider without a user-details editor gets no checkbox.
	 */
	private Widget createMainParamsTab()
	{
		List<CheckBox> checkBoxs = new ArrayList<CheckBox>();
		final List<SecurityClientExtension> securityProviders = securityExtensions.getSecurityExtensions();
		for (SecurityClientExtension securityProviderInfo : securityProviders)
		{
			if(securityProviderInfo.getUserDetailsEditor() == null)
				continue;
			CheckBox cb = new CheckBox(securityProviderInfo.getName());
			cb.getElement().setPropertyString(PROPERTY_SECURITY_PROVIDER, securityProviderInfo.getType());
			checkBoxs.add(cb);
		}
		
		commonParamsForm = UI.form()
				.labelWidth(160)
				.checkboxes("Хранить пользователя в", checkBoxs.toArray(new CheckBox[] {}))
				.onChange(this::storageTypeChanged)
				.field("Имя пользователя", userName = new TextField()).required()
				.build();
		
		return commonParamsForm;
	}
	
	/**
	 * Compares the checkbox's provider type with that of every tab. For example, checking the box
	 * for type X enables the tab tagged X, and unchecking it disables that tab, so save skips it.
	 */
	private void storageTypeChanged(ValueChangeEvent<Boolean> event)
	{
		CheckBox source = (CheckBox)event.getSource();
		for(Widget w: tabPanel)
		{
			if(source.getElement().getPropertyString(PROPERTY_SECURITY_PROVIDER)
					.equals(w.getElement().getPropertyString(PROPERTY_SECURITY_PROVIDER)))
			{
				TabItemConfig cfg = tabPanel.getConfig(w);
				cfg.setEnabled(source.getValue());
				// The changed config takes effect only after update is called.
				tabPanel.update(w, cfg);
			}
		}
	}
}
