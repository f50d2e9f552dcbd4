/*
 * Platform module with id search that registers the search extension points together with its
 * extensions group and adds a global permission entry to the security module. The entry lists the
 * module id, a display label, and a secured-object permission on class search with code r and a
 * description.
 */
package ru.ralvotec.abi.modules.search;

import ru.ralvotec.abi.modules.search.extensions.SearchServerExtensions;
import ru.ralvotec.abi.modules.search.extensions.points.SearchServerExtensionPoints;
import ru.ralvotec.abi.modules.security.extensions.points.SecurityServerExtensionPoints;
import ru.ralvotec.abi.modules.security.gwt.client.views.SecuredObjectPermission;
import ru.ralvotec.abi.modules.security.model.PermissionsConfigItem;
import ru.ralvotec.abi.workspace.extensions.ExtensionPointsManager;
import ru.ralvotec.abi.workspace.extensions.ExtensionsManager;
import ru.ralvotec.abi.workspace.extensions.HasExtensionPoints;
import ru.ralvotec.abi.workspace.extensions.HasExtensions;
import ru.ralvotec.workspace.module.annotations.Module;
import ru.ralvotec.workspace.module.impl.BasePlatformModule;

@Module
class SearchServerModule extends BasePlatformModule implements HasExtensionPoints, HasExtensions {

	@Override
	public String getId() {
		return SearchConstants.MODULE_ID;
	}
	
	@Override
	public void contributeExtensionPoints(ExtensionPointsManager extensionPointsManager) {
		// The points group and its extensions group are registered as one pair.
		extensionPointsManager.registerExtesionPointsGroup(
				new SearchServerExtensionPoints(),
				new SearchServerExtensions());
	}

	@Override
	public void contributeExtensions(ExtensionsManager extensions) {

		// The security points group is fetched by class; each time the contributor runs, it
		// appends one item to the list it is given.
		SecurityServerExtensionPoints security = extensions.pointsGroup(SecurityServerExtensionPoints.class);

		security.registerGlobalPermissionsContributor( configs->{
			configs.add(new PermissionsConfigItem(
					SearchConstants.MODULE_ID,
					"Поиск",
					new SecuredObjectPermission(
							SearchConstants.SECURITY_OBJECT_CLASS,
							"r",
							"Доступ к интерфейсу"
					)
			));
		});
	}

}
