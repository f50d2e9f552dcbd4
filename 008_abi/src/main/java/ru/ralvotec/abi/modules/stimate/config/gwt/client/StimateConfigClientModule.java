/*
 * Client entry point that adds the module's screens to the workspace navigation. initialize adds a
 * change-log item, guarded by the stimate.changelog read permission, under the administration item
 * if there is one, otherwise at the root. It also registers the detailed workplace view and, only
 * when the administration item exists, moves the existing settings item beneath it.
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.client;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.ui.Widget;

import java.util.Arrays;

import org.jboss.errai.ioc.client.api.EntryPoint;

import ru.ralvotec.abi.modules.security.authz.permission.Permissions;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.StimateNavigationUtils;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.StimateViewRegister;
import ru.ralvotec.abi.modules.stimate.config.gwt.client.views.admin.AdministrationView;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.resources.StimateDocumentsImages;
import ru.ralvotec.abi.workspace.gwt.client.BaseModule;
import ru.ralvotec.abi.workspace.gwt.client.MappedContribution;
import ru.ralvotec.abi.workspace.gwt.client.SiteItem;
import ru.ralvotec.abi.workspace.gwt.client.ioc.annotations.ContentProvider;
import ru.ralvotec.abi.workspace.gwt.client.navigation.Navigation;
import ru.ralvotec.abi.workspace.gwt.client.navigation.NavigationItem;
import ru.ralvotec.abi.workspace.gwt.client.navigation.Token;

@EntryPoint
public class StimateConfigClientModule extends BaseModule {
	public static final I18n MESSAGES = GWT.create(I18n.class);

	/**
	 * Builds the tab for the changeslog view type; its id stimate.config.changeslog equals the
	 * navigation item id built in initialize.
	 */
	@ContentProvider(viewType = "changeslog")
	private SiteItem provideFavoritesManager() {
		return new StimateChangesLogSiteItem(getId() + ".changeslog", MESSAGES.logViewTitle());
	}

	public String getId() {
		return "stimate.config";
	}

	public void contributeNavigation(MappedContribution<String, NavigationItem> navigationTree) {
	}

	@Override
	public void initialize() {
		super.initialize();
		NavigationItem navigationItem = new NavigationItem(getId()+ ".changeslog", MESSAGES.logViewTitle());
		navigationItem.setToken(new Token(getId(), "changeslog"));
		navigationItem.setIcon(StimateDocumentsImages.INSTANCE.table());
		navigationItem.setPermissions(Arrays.asList(Permissions.permissionFor("stimate.changelog", "r")));
		// Looked up once; the same result decides where the change-log item goes and whether the
		// settings item is moved.
		NavigationItem parent = StimateNavigationUtils.findAdministrationNavigationItem();
		if(parent != null)
		{
			parent.addChilds(navigationItem);
		}
		else{
			Navigation.getModel().addAll("root", Arrays.asList(navigationItem));

		}

		// The factory ignores its config argument and returns a new DetailedWorkplaceView on every
		// request for this key.
		StimateViewRegister.register("{D8C2A6A0-8FA8-11D4-A4C6-008048DEC2B9}", config -> {return new AdministrationView.DetailedWorkplaceView();});

		NavigationItem settingsNavItem = new NavigationItem(getId() + ".settings", "Настройки");
		settingsNavItem.setToken(new Token(getId(), "settings"));
		settingsNavItem.setIcon(StimateDocumentsImages.INSTANCE.table());

		// The settings item takes the permissions of the existing item with the same id, which is
		// removed from its old parent first so the id is not listed twice; any exception, such as
		// one from a missing item, is swallowed.
		if(parent != null) {
			try {
				NavigationItem toReplace = Navigation.getModel().findById(settingsNavItem.getId());
				settingsNavItem.setPermissions(toReplace.getPermissions());
				toReplace.getParent().remove(toReplace);

				parent.addChilds(settingsNavItem);
			}
			catch (Exception e)
			{
				// no existing settings item to move; navigation stays as it is
			}
		}
	}

	public interface I18n extends Messages {
		@DefaultMessage("Журнал изменений")
		String logViewTitle();
	}
}
