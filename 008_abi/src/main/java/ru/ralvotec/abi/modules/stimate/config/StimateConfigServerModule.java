/*
 * Server-side module with id stimate.config, declared as depending on CommonModule. When
 * extensions are contributed, it registers two things: a consumer that adds a flag to the client
 * configuration map, and a global permissions contributor for the security module.
 */
package ru.ralvotec.abi.modules.stimate.config;

import java.util.Map;

import ru.ralvotec.abi.modules.security.ServerSecurity;
import ru.ralvotec.abi.modules.security.extensions.points.SecurityServerExtensionPoints;
import ru.ralvotec.abi.modules.stimate.common.CommonModule;
import ru.ralvotec.abi.modules.stimate.config.extensions.StimateConfigPermissionsContributorExtension;
import ru.ralvotec.abi.workspace.extensions.ConsumerExtension;
import ru.ralvotec.abi.workspace.extensions.ExtensionsManager;
import ru.ralvotec.abi.workspace.extensions.HasExtensions;
import ru.ralvotec.workspace.module.annotations.DependsOn;
import ru.ralvotec.workspace.module.annotations.Module;
import ru.ralvotec.workspace.module.impl.BasePlatformModule;

/**
 * Модуль конфигуратора для серверной части
 */
@Module
@DependsOn(CommonModule.class)
public class StimateConfigServerModule extends BasePlatformModule implements HasExtensions {

	@Override
	public String getId() {
		// The id also prefixes the client config key written in consumeClientConfig, so changing
		// it renames that key.
		return "stimate.config";
	}

	@Override
	public void contributeExtensions(ExtensionsManager extensions) {
		extensions.registerExtension("stimate.common.clientConfigConsumer", new ConsumerExtension<Map<String, String>>() {
			@Override
			public void consume(Map<String, String> value) {
				consumeClientConfig(value);
			}
		});
		extensions.pointsGroup(SecurityServerExtensionPoints.class).registerGlobalPermissionsContributor(
				new StimateConfigPermissionsContributorExtension());
	}

	/**
	 * The key is added only when the current user holds stimate.CONFIGURATION; otherwise the map
	 * is left as is, so clients see no key at all rather than a 0.
	 */
	private void consumeClientConfig(Map<String, String> config) {
		if (ServerSecurity.get().hasPermissions(new String[]{"stimate.CONFIGURATION"})) {
			config.put(getId() + ".configurator.available", "1");
		}
	}

}
