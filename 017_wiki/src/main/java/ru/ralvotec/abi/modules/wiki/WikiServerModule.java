/*
 * Server-side wiki platform module. When the platform asks for contributions, it adds a global
 * permission group for the workspace.wiki security class with two permissions: 'm' for creating
 * and editing articles and 'r' for access to the interface. It also registers a search query
 * extension that is handed the injected security service. The id comes from WikiConstants, the
 * same source the client module uses.
 */
package ru.ralvotec.abi.modules.wiki;

import org.springframework.beans.factory.annotation.Autowired;

import ru.ralvotec.abi.modules.search.extensions.points.SearchServerExtensionPoints;
import ru.ralvotec.abi.modules.security.extensions.points.SecurityServerExtensionPoints;
import ru.ralvotec.abi.modules.security.gwt.client.views.SecuredObjectPermission;
import ru.ralvotec.abi.modules.security.model.PermissionsConfigItem;
import ru.ralvotec.abi.modules.security.services.ServerSecurityService;
import ru.ralvotec.abi.modules.wiki.search.WikiSearchQueryExtension;
import ru.ralvotec.abi.workspace.extensions.ExtensionsManager;
import ru.ralvotec.abi.workspace.extensions.HasExtensions;
import ru.ralvotec.workspace.module.annotations.Module;
import ru.ralvotec.workspace.module.impl.BasePlatformModule;

@Module
public class WikiServerModule extends BasePlatformModule implements HasExtensions {

    @Autowired
    private ServerSecurityService securityService;

    @Override
    public String getId() {
        return WikiConstants.MODULE_ID;
    }

    @Override
    public void contributeExtensions(ExtensionsManager extensions) {
        SecurityServerExtensionPoints security = extensions.pointsGroup(SecurityServerExtensionPoints.class);
        // The labels are user-facing Russian text. The 'r' code is the one the client navigation
        // root requires as workspace.wiki:r.
        security.registerGlobalPermissionsContributor((configs) -> configs.add(new PermissionsConfigItem(
                WikiConstants.SECURITY_OBJECT_CLASS,
                "Подсистема Wiki",
                new SecuredObjectPermission(WikiConstants.SECURITY_OBJECT_CLASS, "m", "Создание и изменение статей"),
                new SecuredObjectPermission(WikiConstants.SECURITY_OBJECT_CLASS, "r", "Доступ к интерфейсу"))));

        SearchServerExtensionPoints search = extensions.pointsGroup(SearchServerExtensionPoints.class);
        // This relies on the autowired securityService field already being set when the platform
        // calls this method.
        search.registerQueryExtension(new WikiSearchQueryExtension(securityService));
    }
}
