/*
 * Plugs the security module into the client workspace in three steps: it registers a group of
 * security extension points, contributes database-account (db) pieces to that group, and adds a
 * top-level navigation section. contributeExtensions finds the group by its class, so it relies on
 * the group that contributeExtensionPoints registered. The db pieces arrive in two forms. One is a
 * pair of providers that build editors for single users or groups. The other is
 * DbSecurityClientExtension, which bundles the db editors, group form, icon, account confirmation
 * view and user-name formatting.
 */
package ru.ralvotec.abi.modules.security.gwt.client;

import com.google.gwt.resources.client.ImageResource;

import org.jboss.errai.ioc.client.api.EntryPoint;

import ru.ralvotec.abi.modules.security.gwt.client.extensions.AbstractSecurityClientExtension;
import ru.ralvotec.abi.modules.security.gwt.client.extensions.SecurityClientExtensionPoints;
import ru.ralvotec.abi.modules.security.gwt.client.extensions.SecurityClientExtensions;
import ru.ralvotec.abi.modules.security.gwt.client.resources.SecurityResources;
import ru.ralvotec.abi.modules.security.gwt.client.views.DbGroupDetailsForm;
import ru.ralvotec.abi.modules.security.gwt.client.views.DbGroupEditor;
import ru.ralvotec.abi.modules.security.gwt.client.views.DbUserDetailsEditor;
import ru.ralvotec.abi.modules.security.gwt.client.views.GroupDetailsEditor;
import ru.ralvotec.abi.modules.security.gwt.client.views.GroupDetailsForm;
import ru.ralvotec.abi.modules.security.gwt.client.views.UserDetailsEditor;
import ru.ralvotec.abi.modules.security.gwt.client.views.account.assign.DbUserAccountConfirmationView;
import ru.ralvotec.abi.modules.security.gwt.client.views.account.assign.UserAccountConfirmationView;
import ru.ralvotec.abi.modules.security.model.UserInfo;
import ru.ralvotec.abi.workspace.extensions.ExtensionPointsManager;
import ru.ralvotec.abi.workspace.extensions.ExtensionsManager;
import ru.ralvotec.abi.workspace.extensions.HasExtensionPoints;
import ru.ralvotec.abi.workspace.extensions.HasExtensions;
import ru.ralvotec.abi.workspace.gwt.client.BaseModule;
import ru.ralvotec.abi.workspace.gwt.client.MappedContribution;
import ru.ralvotec.abi.workspace.gwt.client.navigation.NavigationItem;

/**
 * Клиентский модуль безопасности: раздел навигации "Безопасность" (в нем представления пользователей, групп и
 * ролей), точки расширения безопасности и расширение для учетных записей БД ({@code db}).
 */
@EntryPoint
public class SecurityClientModule extends BaseModule implements HasExtensionPoints, HasExtensions {

    /**
     * Also used as the id of the navigation section, so the module and its section share one key.
     */
    public static final String ID = "security";

    /**
     * Type key for database accounts: providers test a user's ids map and a group's type against
     * it, and the db extension reports it as its type.
     */
    private static final String DB_TYPE = "db";

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public void contributeExtensionPoints(ExtensionPointsManager extensionPointsManager) {
        extensionPointsManager.registerExtesionPointsGroup(new SecurityClientExtensionPoints(), new SecurityClientExtensions());
    }

    @Override
    public void contributeExtensions(ExtensionsManager extensions) {
        // Each provider builds an editor only for db items and returns null otherwise. A user
        // matches when its ids map has an entry under the db key. A group matches on an exact
        // getType value, and calling DB_TYPE.equals means a null group type is simply a non-match.
        // The register calls are chained on the same points group.
        extensions.pointsGroup(SecurityClientExtensionPoints.class)
                .registerUserDetailsEditorProvider(details -> details.hasType(DB_TYPE) ? new DbUserDetailsEditor() : null)
                .registerGroupDetailsEditorProvider(group -> DB_TYPE.equals(group.getType()) ? new DbGroupEditor() : null)
                .registerSecurityExtension(DbSecurityClientExtension::new);
    }

    @Override
    public void contributeNavigation(MappedContribution<String, NavigationItem> contribution) {
        // The section is created with the module ID, given the security icon and flagged through
        // setHideIfEmty(true), then added under the "root" key.
        NavigationItem security = new NavigationItem(ID, "Безопасность");
        security.setIcon(SecurityResources.$.securityNavItemIcon());
        security.setHideIfEmty(true);
        contribution.add("root", security);
    }

    /**
     * The display name and the db type go to AbstractSecurityClientExtension, which supplies the
     * default: no extra fields on the account create form and no unlinking. Each getter here
     * builds a new view instance on every call.
     */
    private static final class DbSecurityClientExtension extends AbstractSecurityClientExtension {

        private DbSecurityClientExtension() {
            super("Учетная запись приложения", DB_TYPE);
        }

        @Override
        public UserDetailsEditor getUserDetailsEditor() {
            return new DbUserDetailsEditor();
        }

        @Override
        public GroupDetailsEditor getGroupDetailsEditor() {
            return new DbGroupEditor();
        }

        @Override
        public GroupDetailsForm getGroupDetailsForm() {
            return new DbGroupDetailsForm();
        }

        @Override
        public ImageResource getIcon() {
            return SecurityResources.$.securityNavItemIcon();
        }

        @Override
        public String formatUserName(UserInfo user) {
            // Reads the attribute stored under the db-prefixed key "db.username". A user without
            // that attribute yields null.
            return user.getAttribute("db.username");
        }

        @Override
        public UserAccountConfirmationView getUserAccountConfirmationView() {
            return new DbUserAccountConfirmationView();
        }
    }
}
