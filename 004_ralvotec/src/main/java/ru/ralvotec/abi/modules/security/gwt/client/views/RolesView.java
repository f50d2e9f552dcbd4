/*
 * Site page for managing roles, opened under the "security" parent and gated by the "roles:r"
 * permission. On the left, a grid of roles is loaded through findAllStandard, with a toolbar to
 * create and delete roles. The center shows a RoleEditor for the role's parameters and a tab with
 * its system permissions. Selecting a grid row loads the role with its dependencies, then hands
 * that one object to both the editor and the permissions view. Saves from the editor write back
 * into the grid's store. Each activation of the page reloads the grid.
 */
package ru.ralvotec.abi.modules.security.gwt.client.views;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.text.shared.AbstractSafeHtmlRenderer;
import com.sencha.gxt.widget.core.client.Composite;

import ru.ralvotec.abi.common.gwt.client.ui.UI;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.CompositeGrid;
import ru.ralvotec.abi.modules.security.gwt.client.rpc.RoleRepositoryRest;
import ru.ralvotec.abi.modules.security.model.RoleEntity;
import ru.ralvotec.abi.ui.gwt.theme.abi.client.common.AbiCommonResources;
import ru.ralvotec.abi.workspace.gwt.client.IsComponent;
import ru.ralvotec.abi.workspace.gwt.client.SiteHost;
import ru.ralvotec.abi.workspace.gwt.client.annotations.SiteItem;
import ru.ralvotec.common.gwt.client.events.AfterSaveEvent;

@SiteItem(
		value = "roles",
		parentId = "security",
		title = "Роли",
		permissions = "roles:r"
)
public class RolesView extends Composite implements IsComponent.IsActivationAware {

	public interface RolesViewResources extends AbiCommonResources{

		static RolesViewResources INSTANCE = GWT.create(RolesViewResources.class);

		
		interface RolesViewStyles extends CssResource {
			String roleTypeStandard();
			String roleTypeAutoassignable();
		}

		@Source("RolesView.css")
		RolesViewStyles css();

		static RolesViewStyles CSS = INSTANCE.css();

		/**
		 * Interface fields are implicitly static, so this initializer runs when the interface is
		 * initialized. For example, the renderer's first read of CSS injects the stylesheet before
		 * its class names are used.
		 */
		boolean[] _injected = {INSTANCE.css().ensureInjected() };

	}


	/**
	 * Renders the identity column as an empty div whose CSS class and tooltip show whether the
	 * role is auto-assignable.
	 */
	private static final class RoleTypeColumnRenderer extends AbstractSafeHtmlRenderer<RoleEntity> {

		@Override
		public SafeHtml render(RoleEntity object) {
			
			String cls = null;
			String title = null;
			
			// A null flag is treated like false, so such roles render as standard roles.
			if ( object.isAutoAssignable() != null && object.isAutoAssignable() ) {
				cls = RolesViewResources.CSS.roleTypeAutoassignable();
				title = "Назначается автоматически всем пользователям";
			} else {
				cls =  RolesViewResources.CSS.roleTypeStandard();
				title = "Стандартная роль";
			}
			
			// The cell holds no text. The styled box and its title attribute carry all the
			// information.
			return new SafeHtmlBuilder()
					.appendHtmlConstant("<div class='" + cls + "' title='" + title + "'>" )
					.appendHtmlConstant("</div>").toSafeHtml();
		}
	}

	private CompositeGrid<RoleEntity> roles;
	/**
	 * The role last selected in the grid. delete acts on it, and it stays null until the first
	 * selection.
	 */
	private RoleEntity selected;
	private SystemPermissionsView systemPermissionsView;
	private RoleEditor roleEditor;

	public RolesView() {

		// The grid is keyed by id, so store updates and removals match rows by id.
		// selectFirstWhenLoaded makes every load end by firing onRoleSelected for the first row,
		// which fills the editor and permissions view.
		initWidget(
				UI.containers().dock()
				.left(
						"Роли", 
						UI.containers().vertical()
						.add(
								UI.toolbar()
								.actions(
										UI.actions()
										.create(this::create)
										.remove(this::delete)
										.buildActionsList()
								), 
								1.0, 30
						)
						.add( roles = UI.grid(RoleEntity.class)
								.key( RoleEntity :: getId )
								.identityColumn( "", 30 )
								.renderer( new RoleTypeColumnRenderer() )
								.column("Наименование", RoleEntity :: getDescription)
								.rest( RoleRepositoryRest.$ )
								.loader( RoleRepositoryRest :: findAllStandard )
								.onSelected( this :: onRoleSelected )
								.selectFirstWhenLoaded()
								.build(), 
								1.0, 
								1.0 
								)
						.build(),
						400
				)
				.center(
						UI.containers().dock()
						.top(
								"Параметры", 
								roleEditor = new RoleEditor(),
								150
						)
						.center(
								"Разрешения",
								UI.tabs()
								.tab("Система", systemPermissionsView = new SystemPermissionsView() )
								.build()
						)
						.build()
						
				)
				.build()
				
				);

		// With auto-commit on, the add, update and remove calls below change the store's records
		// at once instead of leaving them as uncommitted changes.
		roles.getStore().setAutoCommit(true);
		// Only the embedded editor reports here. Dialogs opened by create register their own
		// handler.
		roleEditor.addAfterSaveHandler(this::onRoleSaved);
		
	}



	@Override
	public void onActivated(SiteHost siteHost) {
		// Reloading on every activation picks up roles changed elsewhere, and the first row is
		// then selected again.
		roles.getGrid().getLoader().load();
	}

	@Override
	public void onDeactivated(SiteHost siteHost) {
	}
	/**
	 * Opens a separate RoleEditor in a dialog that closes on its AfterSaveEvent. Once the save
	 * succeeds, the new role is added to the grid and selected.
	 */
	private void create() {
		
		RoleEditor roleEditor = new RoleEditor();

		UI.decorate( roleEditor ).dialog().closeOn( AfterSaveEvent.TYPE ).show();

		// Starts the form on a new entity built from fixed defaults.
		roleEditor.edit( new RoleEntity("role", "Новая роль", null) );

		roleEditor.addAfterSaveHandler( event -> {
			RoleEntity item = event.getItem();
			roles.getStore().add(item);
			// Passing false replaces the current selection. That fires onRoleSelected, which loads
			// the new role's details into the main editor.
			roles.getSelectionModel().select(item, false);
		});

	}

	/**
	 * Does nothing without a selection. The selected role is captured in target so the success
	 * callback removes the role that was deleted, even if the selection changes before the
	 * response arrives. After removal, the first row is selected.
	 */
	private void delete() {
		
		if ( selected == null ) {
			return;
		}
		RoleEntity target = selected;
		RoleRepositoryRest.$.delete( target.getId() ).success( r -> {
			roles.getStore().remove(target);
			roles.getSelectionModel().select(0, false);
		});
		
	}

	/**
	 * The grid row is replaced by the full role from findOneWithDependencies, which arrives
	 * asynchronously and goes to onDetailsLoaded.
	 */
	private void onRoleSelected(RoleEntity role) {
		selected = role;
		RoleRepositoryRest.$.findOneWithDependencies( role.getId() ).success( this :: onDetailsLoaded );
	}

	/**
	 * The same loaded instance goes to both views. SystemPermissionsView.setModel takes a
	 * PrincipalEntity, so RoleEntity is passed as one.
	 */
	private void onDetailsLoaded(RoleEntity role) {
		roleEditor.edit(role);
		systemPermissionsView.setModel(role);
	}

	/**
	 * Updating by the store's id key replaces the matching grid row with the saved entity, so
	 * changes like a new description show up without a reload.
	 */
	private void onRoleSaved(AfterSaveEvent<RoleEntity> e) {
		RoleEntity entity = e.getItem();
		roles.getStore().update(entity);
	}

}
