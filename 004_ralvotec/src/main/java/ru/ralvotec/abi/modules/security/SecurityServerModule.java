/*
 * Declares the platform module with id security, which depends on ConfigModule, and wires
 * database-backed security extensions into the platform. contributeExtensionPoints registers the
 * security extension point group. contributeExtensions then looks that group up and registers, in
 * one chain, extensions for user lists, user details, group lists, authentication, global
 * permissions and Spring user details. The repositories are shared across those extensions.
 */
package ru.ralvotec.abi.modules.security;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.security.crypto.password.NoOpPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;

import ru.ralvotec.abi.modules.config.ConfigModule;
import ru.ralvotec.abi.modules.security.dao.DbUserDetailsRepository;
import ru.ralvotec.abi.modules.security.dao.GroupRepository;
import ru.ralvotec.abi.modules.security.dao.UserRepository;
import ru.ralvotec.abi.modules.security.extensions.DbAuthenticationExtension;
import ru.ralvotec.abi.modules.security.extensions.DbGroupsListTransformer;
import ru.ralvotec.abi.modules.security.extensions.DbSpringUserDetailsProviderExtension;
import ru.ralvotec.abi.modules.security.extensions.DbUserDetailsUpdaterExtension;
import ru.ralvotec.abi.modules.security.extensions.DbUsersListExtension;
import ru.ralvotec.abi.modules.security.extensions.WorkspaceCorePermissionsContributorExtension;
import ru.ralvotec.abi.modules.security.extensions.points.SecurityServerExtensionPoints;
import ru.ralvotec.abi.modules.security.extensions.points.SecurityServerExtensions;
import ru.ralvotec.abi.workspace.extensions.ExtensionPointsManager;
import ru.ralvotec.abi.workspace.extensions.ExtensionsManager;
import ru.ralvotec.abi.workspace.extensions.HasExtensionPoints;
import ru.ralvotec.abi.workspace.extensions.HasExtensions;
import ru.ralvotec.workspace.module.annotations.DependsOn;
import ru.ralvotec.workspace.module.annotations.Module;
import ru.ralvotec.workspace.module.impl.BasePlatformModule;

@Module
@DependsOn({ConfigModule.class})
public class SecurityServerModule extends BasePlatformModule implements HasExtensionPoints, HasExtensions {


    // Lazy injection supplies a proxy, so the repository bean is resolved at first use instead of
    // when the module is created.
    @Autowired
    @Lazy
    private DbUserDetailsRepository dbUsersRepository;

    @Autowired
    @Lazy
    private UserRepository userRepository;

    @Autowired
    @Lazy
    private GroupRepository groupsRepository;

    // Optional injection: when no PasswordEncoder bean exists, the initializer value stays and is
    // handed to the authentication extension.
    @Autowired(required = false)
    private PasswordEncoder passwordEncoder = NoOpPasswordEncoder.getInstance();

    @Override
    public String getId() {
        return "security";
    }

    @Override
    public void contributeExtensionPoints(ExtensionPointsManager extensions) {
        // Registers the security points group paired with its extensions group.
        extensions.registerExtesionPointsGroup(new SecurityServerExtensionPoints(), new SecurityServerExtensions());
    }

    @Override
    public void contributeExtensions(ExtensionsManager extensions) {
        // Expects the group from contributeExtensionPoints to be registered already. Each register
        // call returns the points object, which lets the six registrations chain.
        SecurityServerExtensionPoints security = extensions.pointsGroup(SecurityServerExtensionPoints.class);
        security.registerUsersListTransformer(new DbUsersListExtension(this.dbUsersRepository))
                .registerUserDetailsUpdater(
                        new DbUserDetailsUpdaterExtension(this.dbUsersRepository, this.userRepository))
                .registerGroupListTransformer(new DbGroupsListTransformer(this.groupsRepository))
                .registerAuthenticator(new DbAuthenticationExtension(this.dbUsersRepository, this.passwordEncoder))
                .registerGlobalPermissionsContributor(new WorkspaceCorePermissionsContributorExtension())
                .registerSpringUserDetailsProvider(new DbSpringUserDetailsProviderExtension(this.dbUsersRepository));
    }
}
