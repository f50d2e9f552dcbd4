/*
 * Declares the platform module with id stimate.common, listing SecurityServerModule as its
 * dependency. When the platform asks for extension points, it registers one consumer extension
 * point for client configuration. When the platform asks for extensions, it takes the
 * SecurityServerExtensionPoints group and adds a global permission contributor for user files.
 * That contributor is the only link this module makes to the security module.
 */
package ru.ralvotec.abi.modules.stimate.common;

import ru.ralvotec.abi.modules.security.SecurityServerModule;
import ru.ralvotec.abi.modules.security.extensions.points.SecurityServerExtensionPoints;
import ru.ralvotec.abi.modules.security.gwt.client.views.SecuredObjectPermission;
import ru.ralvotec.abi.modules.security.model.PermissionsConfigItem;
import ru.ralvotec.abi.workspace.extensions.ConsumerExtensionPoint;
import ru.ralvotec.abi.workspace.extensions.ExtensionPointsManager;
import ru.ralvotec.abi.workspace.extensions.ExtensionsManager;
import ru.ralvotec.abi.workspace.extensions.HasExtensionPoints;
import ru.ralvotec.abi.workspace.extensions.HasExtensions;
import ru.ralvotec.workspace.module.annotations.DependsOn;
import ru.ralvotec.workspace.module.annotations.Module;
import ru.ralvotec.workspace.module.impl.BasePlatformModule;

@Module
@DependsOn({SecurityServerModule.class})
public class CommonModule
extends BasePlatformModule
implements HasExtensionPoints, HasExtensions {

    @Override
    public String getId() {
        return "stimate.common";
    }

    @Override
    public void contributeExtensionPoints(ExtensionPointsManager extensionsManager) {
        // The point is registered under StimateCommonExtensionPoints.CLIENT_CONFIG_CONSUMER, so
        // anything that contributes to it must use that same key string.
        extensionsManager.registerExtensionPoint(new ConsumerExtensionPoint(StimateCommonExtensionPoints.CLIENT_CONFIG_CONSUMER));
    }

    @Override
    public void contributeExtensions(ExtensionsManager extensions) {
        SecurityServerExtensionPoints security = extensions.pointsGroup(SecurityServerExtensionPoints.class);
        // The lambda receives the permission list and appends one item to it. The item's object
        // class "stimate.userfiles" equals StimateCommonConstants.SEC_USERFILES_OBJECT_CLASS and
        // holds a single "r" permission, so changing one string without the other splits them
        // apart.
        security.registerGlobalPermissionsContributor(permissions -> {
            permissions.add(new PermissionsConfigItem("stimate.userfiles", "Пользовательские файлы", new SecuredObjectPermission[]{
                new SecuredObjectPermission("stimate.userfiles", "r", "Доступ к интерфейсу")
            }));
        });
    }

}
