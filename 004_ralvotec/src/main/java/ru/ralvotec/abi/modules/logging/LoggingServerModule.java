/*
 * Declares the logging platform module, identified by WorkspaceLoggingConstants.MODULE_ID. When
 * extensions are contributed, it registers one global permissions contributor with the security
 * module's extension points.
 */
package ru.ralvotec.abi.modules.logging;

import ru.ralvotec.abi.modules.logging.extensions.LoggingClientPermissionsContributorExtension;
import ru.ralvotec.abi.modules.security.extensions.points.SecurityServerExtensionPoints;
import ru.ralvotec.abi.workspace.extensions.ExtensionsManager;
import ru.ralvotec.abi.workspace.extensions.HasExtensions;
import ru.ralvotec.workspace.module.annotations.Module;
import ru.ralvotec.workspace.module.impl.BasePlatformModule;

@Module
public class LoggingServerModule extends BasePlatformModule implements HasExtensions {
	
	@Override
	public String getId() {
		return WorkspaceLoggingConstants.MODULE_ID;
	}
	
	@Override
	public void contributeExtensions(ExtensionsManager extensionsManager) {
		
		// pointsGroup looks up the security extension point group by its class. The contributor
		// registered through it appends the server log viewer's permission entry to the global
		// permission list.
		SecurityServerExtensionPoints security = extensionsManager.pointsGroup(SecurityServerExtensionPoints.class);
		
		security.registerGlobalPermissionsContributor(new LoggingClientPermissionsContributorExtension());
	}
	
}
