/*
 * Edits a user's name, email, enabled flag, roles and groups through a GWT editor driver that is
 * created on first use. The driver binds the name, email, enabled, roles and groups fields, and
 * setValue keeps the edited user so its id can be sent to SecurityRest. Roles and groups are
 * changed through tag selectors. Their add and remove actions call the REST service first, and
 * only in its success callback update the list store and flush it into the edited user.
 */
package ru.ralvotec.abi.modules.security.gwt.client.views;

import com.google.gwt.core.client.GWT;
import com.google.gwt.editor.client.EditorDelegate;
import com.google.gwt.editor.client.SimpleBeanEditorDriver;
import com.google.gwt.editor.client.ValueAwareEditor;
import com.google.gwt.event.shared.HandlerRegistration;
import com.sencha.gxt.data.client.editor.ListStoreEditor;
import com.sencha.gxt.data.shared.ListStore;
import com.sencha.gxt.widget.core.client.Composite;
import com.sencha.gxt.widget.core.client.container.HorizontalLayoutContainer;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.form.TextField;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import ru.ralvotec.abi.common.gwt.client.data.BaseModelKeyProvider;
import ru.ralvotec.abi.common.gwt.client.ui.UI;
import ru.ralvotec.abi.common.gwt.client.widgets.TagsListView;
import ru.ralvotec.abi.common.gwt.client.widgets.form.CheckBox;
import ru.ralvotec.abi.common.gwt.client.widgets.form.FormWidget;
import ru.ralvotec.abi.data.shared.BaseModelUtils;
import ru.ralvotec.abi.modules.security.context.WorkspaceUserDetails;
import ru.ralvotec.abi.modules.security.gwt.client.rpc.GroupRepositoryRest;
import ru.ralvotec.abi.modules.security.gwt.client.rpc.RoleRepositoryRest;
import ru.ralvotec.abi.modules.security.gwt.client.rpc.SecurityRest;
import ru.ralvotec.abi.modules.security.model.GroupEntity;
import ru.ralvotec.abi.modules.security.model.RoleEntity;
import ru.ralvotec.common.gwt.client.events.AfterSaveEvent;

class UserEditor extends Composite
		implements ValueAwareEditor<WorkspaceUserDetails>, AfterSaveEvent.HasAfterSaveEventHandlers<WorkspaceUserDetails>, IsValueEditor<WorkspaceUserDetails>
{
	/**
	 * Each store is shared by a TagsListView and a ListStoreEditor. A change made through the
	 * store shows in the selector and is written into the user's list when that editor is flushed.
	 */
	private ListStore<RoleEntity> rolesStore = new ListStore<>(new BaseModelKeyProvider());
	private ListStore<GroupEntity> groupsStore = new ListStore<>(new BaseModelKeyProvider());
	
	/**
	 * The editor driver binds these non-private fields to the user's properties of the same names.
	 * Private fields such as the stores are not bound.
	 */
	TextField name = new TextField();
	TextField email = new TextField();
	CheckBox enabled = new CheckBox();
	ListStoreEditor<RoleEntity> roles = new ListStoreEditor<>(rolesStore);
	ListStoreEditor<GroupEntity> groups = new ListStoreEditor<>(groupsStore);
	
	private Driver driver;
	private WorkspaceUserDetails value;
	private FormWidget form;
	private TagsListView<RoleEntity> rolesSelector;
	private TagsListView<GroupEntity> groupsSelector;
	
	UserEditor()
	{
		final VerticalLayoutContainer container = new VerticalLayoutContainer();
		
		final HorizontalLayoutContainer hlc = new HorizontalLayoutContainer();
		
		form = UI.form()
				.labelWidth(120)
				.field("Имя пользователя", name).required()
				.field("Email", email)
				.field("Доступ разрешен", enabled)
				.widget("Роли", createRolesSelector())
				.widget("Группы", createGroupsSelector())
				.build();
		
		hlc.add(form, new HorizontalLayoutContainer.HorizontalLayoutData(500, 1));
		
		container.add(hlc, new VerticalLayoutContainer.VerticalLayoutData(1, 1));
		initWidget(container);
	}
	
	/**
	 * On the first call this creates and initializes the driver and starts it on a fresh empty
	 * user, so isDirty and flushValue work even before edit is called. Every later call returns
	 * the same driver.
	 */
	private Driver driver()
	{
		if(driver == null)
		{
			driver = GWT.create(Driver.class);
			driver.initialize(this);
			driver.edit(WorkspaceUserDetails.create());
		}
		return driver;
	}
	
	@Override
	public void setDelegate(EditorDelegate<WorkspaceUserDetails> delegate)
	{
		// NOP
	}
	
	@Override
	public void flush()
	{
		// NOP
	}
	
	@Override
	public void onPropertyChange(String... paths)
	{
		// NOP
	}
	
	/**
	 * The driver calls this on each edit, including the initial edit of the empty user. The stored
	 * user supplies the id for every add and remove request, and it stays null until the driver
	 * has been created.
	 */
	@Override
	public void setValue(WorkspaceUserDetails value)
	{
		this.value = value;
	}
	
	@Override
	public HandlerRegistration addAfterSaveHandler(AfterSaveEvent.AfterSaveEventHandler<WorkspaceUserDetails> handler)
	{
		return addHandler(handler, AfterSaveEvent.TYPE);
	}
	
	interface Driver extends SimpleBeanEditorDriver<WorkspaceUserDetails, UserEditor> { }
	
	@Override
	public void edit(WorkspaceUserDetails value)
	{
		driver().edit(value);
	}
	
	@Override
	public boolean isDirty()
	{
		return driver().isDirty();
	}
	
	@Override
	public WorkspaceUserDetails flushValue()
	{
		return driver().flush();
	}
	
	private TagsListView<RoleEntity> createRolesSelector()
	{
		// Tags are labelled with each role's description. The selector's add action opens
		// selectRole and its remove action calls unassignRole.
		rolesSelector = new TagsListView<>(rolesStore, RoleEntity::getDescription);
		rolesSelector.setSelectConsumer(this::selectRole);
		rolesSelector.setRemoveConsumer(this::unassignRole);
		
		return rolesSelector;
	}
	
	private TagsListView<GroupEntity> createGroupsSelector()
	{
		groupsSelector = new TagsListView<>(groupsStore, GroupEntity::getDescription);
		groupsSelector.setSelectConsumer(this::selectGroup);
		groupsSelector.setRemoveConsumer(this::unassignGroup);
		
		return groupsSelector;
	}
	
	private void unassignRole(RoleEntity role, Consumer<RoleEntity> callback)
	{
		// Sends a one-element id list for this user. Removing the tag from the store, flushing the
		// change into the user's roles and notifying the selector all happen inside the callback
		// given to successEmpty.
		SecurityRest.$.removeUserFromRoles(value.getId(), Arrays.asList(role.getId())).successEmpty(() -> {
			roles.getStore().remove(role);
			roles.flush();
			callback.accept(role);
		});
	}
	
	private void unassignGroup(GroupEntity group, Consumer<GroupEntity> callback)
	{
		// Follows the same sequence as unassignRole, but for groups.
		SecurityRest.$.removeUserFromGroups(value.getId(), Arrays.asList(group.getId())).successEmpty(() -> {
			groups.getStore().remove(group);
			groups.flush();
			callback.accept(group);
		});
	}
	
	private void selectRole(Consumer<List<RoleEntity>> consumer)
	{
		AbstractSelectDialog.create().title("Выберите роль для группы")
				.addButtonTitle("Создать новую роль...")
				.<RoleEntity>editor(RoleEditor::new)
				.label(RoleEntity::getDescription)
				.newModelInstance(() -> new RoleEntity("role", "Новая роль", null))
				.rest(RoleRepositoryRest.$)
				.onSelect(event -> {
					final List<RoleEntity> selection = event.getSelectedItem();
					// An empty selection returns without sending a request, so the store is left
					// unchanged.
					if(selection.isEmpty())
						return;
					
					// All selected ids go in one request. For example, picking two roles sends
					// both ids, and on success adds both to the store and flushes them into the
					// user's roles.
					SecurityRest.$.addUserToRoles(value.getId(), BaseModelUtils.idsOf(selection)).successEmpty(() -> {
						roles.getStore().addAll(selection);
						roles.flush();
					});					
				})
				.show();
		
	}
	
	private void selectGroup(Consumer<List<GroupEntity>> consumer)
	{
		AbstractSelectDialog
				.create()
				.title("Выберите группу для пользователя")
				.addButtonTitle("Создать новую группу...")
				.<GroupEntity>editor(GroupEditor::new)
				.label(GroupEntity::getDescription)
				.newModelInstance(() -> new GroupEntity("group", "Новая группа", null))
				.rest(GroupRepositoryRest.$)
				.onSelect(event -> {
					final List<GroupEntity> selection = event.getSelectedItem();
					if(selection.isEmpty())
						return;
					
					// As with roles, one request carries every selected group id, and on success
					// the store is extended and flushed.
					SecurityRest.$.addUserToGroups(value.getId(), BaseModelUtils.idsOf(selection)).successEmpty(() -> {
						groups.getStore().addAll(selection);
						groups.flush();
					});
					
				})
				.show();
				
	}
	
}
