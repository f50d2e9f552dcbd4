/*
 * Shows and edits one principal's system permissions. A tree of secured objects is fetched once,
 * on the first attach. Selecting a node fetches that object's permission DTOs. Each becomes a row,
 * checked when the principal's set of qualified permission codes contains its code, and the rows
 * are passed to a PermissionsEditor. Toggling a row sends a grant or revoke request for the
 * current principal. When it succeeds, the principal model and the local code set are updated. The
 * code set is created in onLoad, so setModel has to come after the view has been attached.
 */
package ru.ralvotec.abi.modules.security.gwt.client.views;

import com.google.common.base.Preconditions;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.gwt.event.logical.shared.HasValueChangeHandlers;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.sencha.gxt.widget.core.client.Composite;
import com.sencha.gxt.widget.core.client.tree.Tree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.ralvotec.abi.common.gwt.client.data.StateBoxState;
import ru.ralvotec.abi.common.gwt.client.ui.UI;
import ru.ralvotec.abi.modules.security.gwt.client.dto.PermissionDTO;
import ru.ralvotec.abi.modules.security.gwt.client.dto.PermissionTreeItem;
import ru.ralvotec.abi.modules.security.gwt.client.rpc.SecurityRest;
import ru.ralvotec.abi.modules.security.model.PermissionAssociationEntity;
import ru.ralvotec.abi.modules.security.model.PrincipalEntity;
import ru.ralvotec.common.shared.util.Lists;

class SystemPermissionsView extends Composite implements HasValueChangeHandlers<PermissionTreeItem> {

	private static final SecurityRest rest = SecurityRest.$;

	private PermissionsEditor permissionsEditor;
	/**
	 * Qualified codes of the current principal's permission associations. Rows are checked when
	 * their code is in this set.
	 */
	private Set<String> permissions;
	private Tree<PermissionTreeItem, String> tree;
	/**
	 * Set on the first onLoad, so the tree is filled and the code set created only once, however
	 * often the widget is reattached.
	 */
	private boolean loaded;
	protected PermissionTreeItem selected;

	protected ImmutableList<StateBoxState> oldStates;

	private Integer principalId;
	/**
	 * The last DTOs fetched for the selected node. setModel rebuilds rows from them without
	 * fetching again.
	 */
	private List<PermissionDTO> loadedPermissions;

	private PrincipalEntity model;

	SystemPermissionsView() {

		initWidget(
				UI.containers().dock()
				.left("Объекты", 
						tree = UI.tree(PermissionTreeItem.class)
						.key( tci -> tci.getId() )
						.label( PermissionTreeItem :: getTitle )
						.onSelected( this :: onSelected )
						.build(), 
						300
				)
				.center(
						"Разрешения",
						permissionsEditor = 
							new PermissionsEditor( Arrays.asList( StateBoxState.Checked, StateBoxState.Unchecked ))
				)
				.build()
		);

		// Every state change the user makes in the editor becomes a REST request, handled in
		// onPermissionChanged.
		permissionsEditor.addValueChangeHandler(this :: onPermissionChanged);

	}

	@Override
	public HandlerRegistration addValueChangeHandler(ValueChangeHandler<PermissionTreeItem> handler) {
		return addHandler(handler, ValueChangeEvent.getType());
	}

	public PrincipalEntity getModel() {
		return model;
	}

	/**
	 * model must be non-null. The code set is rebuilt first, which may rebuild the editor rows,
	 * before the principal id and model are switched.
	 */
	public void setModel(PrincipalEntity model) {
		this.setPermissions( model.getPermissions() );
		this.setPrincipalId( model.getId() );
		this.model = model;
	}

	@Override
	protected void onLoad() {

		super.onLoad();

		if ( loaded ) return;

		loaded = true;

		this.permissions = new HashSet<>();

		// A null parent tells fillTree to add the fetched items as roots.
		rest.getSystemSecurityObjects().success( r -> fillTree(null, r) );
	}

	/**
	 * Adds items under parent, or as roots when parent is null, then recurses into each item's
	 * children. For roots A and B where A has child C, it adds A and B, then C under A. Recursion
	 * stops at null or empty child lists.
	 */
	private void fillTree(PermissionTreeItem parent, List<PermissionTreeItem> items) {

		if ( Lists.isNullOrEmpty(items) ) return;

		if ( parent == null ) {
			tree.getStore().add(items);
		} else {
			tree.getStore().add(parent, items);
		}

		for ( PermissionTreeItem item : items ) {
			fillTree(item, item.getItems());
		}

	}

	private void onPermissionChanged(ValueChangeEvent<SecuredObjectPermission> e) {

		SecuredObjectPermission securedObject = e.getValue();

		// Unchecked and Unknown both revoke. Any other state grants, with the reject flag true
		// only for Reject. For example, Checked sends false.
		if ( securedObject.getState() == StateBoxState.Unchecked ||  securedObject.getState() == StateBoxState.Unknown ) {

			rest.revokePrincipalPermission(
					ensurePrincipalId(), 
					securedObject.getResourceClass(), 
					securedObject.getOperation(), 
					securedObject.getResourceId()
			)
			.successEmpty( () ->  onPermissionRevokationSaved(securedObject) );

		} else {

			rest.setPrincipalPermission(
					ensurePrincipalId(), 
					securedObject.getResourceClass(), 
					securedObject.getOperation(), 
					securedObject.getResourceId(),
					securedObject.getState() == StateBoxState.Reject
			)
			.success( pae -> onPermissionChangesSaved(securedObject, pae) );

		}



	}

	/**
	 * Removes the revoked code from both the model's associations and the local set, so rows
	 * rebuilt later show it unchecked.
	 */
	private void onPermissionRevokationSaved(SecuredObjectPermission securedObject) {

		this.model.removePermission( securedObject.getQualifiedCode() );
		this.permissions.remove( securedObject.getQualifiedCode() );

	}

	/**
	 * Keeps the model and the local code set in step with the server without reloading the
	 * principal, using the association entity the server returned.
	 */
	private void onPermissionChangesSaved(SecuredObjectPermission securedObject, PermissionAssociationEntity pae) {
		this.model.getPermissions().add(pae);
		this.permissions.add( securedObject.getQualifiedCode() );
	}

	private void onSelected(PermissionTreeItem item) {

		selected = item;

		// The node id selects which object's permissions are fetched. The result replaces the
		// editor rows through onPermissionsLoaded.
		rest.getSecurityObjectsPermissions( item.getId() ).success( this :: onPermissionsLoaded );

	}

	private void onPermissionsLoaded( List<PermissionDTO> permissions ) {
		this.loadedPermissions = permissions;
		updatePermissionsEditorModel(permissions);
	}

	/**
	 * Builds a fresh row list on every call, so states always come from the current code set. The
	 * new PermissionsEditorModel copies the list before it is passed to the driver.
	 */
	private void updatePermissionsEditorModel( List<PermissionDTO> permissions ) {

		List<SecuredObjectPermission> model = new ArrayList<>();

		for ( PermissionDTO permissionDTO : permissions ) {

			SecuredObjectPermission p = new SecuredObjectPermission();

			p.setOperation(permissionDTO.getOperation());
			p.setResourceClass(permissionDTO.getResourceClass());
			p.setResourceId(permissionDTO.getResourceId());
			p.setDescription(permissionDTO.getDescription());
			// For example, a row whose qualified code is in the set is shown as Checked. Any other
			// row is Unchecked, since Reject is never set here.
			p.setState( this.permissions.contains( p.getQualifiedCode() ) ? StateBoxState.Checked : StateBoxState.Unchecked );

			model.add(p);

		}


		this.permissionsEditor.driver().edit( new PermissionsEditorModel(model) );

	}

	private void setPermissions( Set<PermissionAssociationEntity> permissions ) {

		this.permissions.clear();
		// Only the codes of the associations are kept. Adding them to a set drops any duplicate
		// codes.
		this.permissions.addAll( FluentIterable.from( permissions ).transform( PermissionAssociationEntity :: getCode ).toList() );

		// Rows already on screen are rebuilt so they show the new principal's permissions. Before
		// any node is selected, there is nothing to rebuild.
		if ( loadedPermissions != null )
			updatePermissionsEditorModel(loadedPermissions);

	}

	private void setPrincipalId( Integer principalId ) {
		this.principalId = principalId;
	}

	/**
	 * Throws IllegalStateException when no principal has been set. A grant or revoke made before
	 * setModel therefore fails before any request is sent.
	 */
	private Integer ensurePrincipalId() {

		Preconditions.checkState( 
				principalId != null, 
				"Идентификатор принципала должен быть задан" 
		);

		return principalId;

	}

}
