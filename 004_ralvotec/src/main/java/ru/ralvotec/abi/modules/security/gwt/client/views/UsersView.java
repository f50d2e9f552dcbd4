/*
 * Builds the user administration screen: a filterable user grid on the left, the selected user's
 * editor tabs in the centre and that user's permission tabs on the right. The grid loads users
 * through SecurityRest.getUsers. Selecting a row either links an unattached user or fetches its
 * WorkspaceUserDetails, which onUserDetailsLoaded spreads over the common editor, the
 * extension-supplied editor tabs and the permission tabs. That call also stores the details in
 * selectedUserDetails, which saving and both authenticator menus then read. Saving validates every
 * editor tab as one batch before anything is flushed and sent to the server.
 */
package ru.ralvotec.abi.modules.security.gwt.client.views;

import com.google.common.base.Strings;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.gwt.cell.client.AbstractCell;
import com.google.gwt.dom.client.Element;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.core.client.util.IconHelper;
import com.sencha.gxt.data.shared.ListStore;
import com.sencha.gxt.data.shared.Store;
import com.sencha.gxt.widget.core.client.Composite;
import com.sencha.gxt.widget.core.client.TabItemConfig;
import com.sencha.gxt.widget.core.client.button.TextButton;
import com.sencha.gxt.widget.core.client.form.StoreFilterField;
import com.sencha.gxt.widget.core.client.menu.Item;
import com.sencha.gxt.widget.core.client.menu.Menu;
import com.sencha.gxt.widget.core.client.menu.MenuItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.ralvotec.abi.common.gwt.client.data.GxtStores;
import ru.ralvotec.abi.common.gwt.client.execution.BatchAsyncRequest;
import ru.ralvotec.abi.common.gwt.client.execution.BatchAsyncResult;
import ru.ralvotec.abi.common.gwt.client.resources.CommonResources;
import ru.ralvotec.abi.common.gwt.client.ui.UI;
import ru.ralvotec.abi.common.gwt.client.widgets.AbiTabPanel;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.CompositeGrid;
import ru.ralvotec.abi.modules.security.context.WorkspaceUserDetails;
import ru.ralvotec.abi.modules.security.gwt.client.extensions.SecurityClientExtension;
import ru.ralvotec.abi.modules.security.gwt.client.extensions.SecurityClientExtensions;
import ru.ralvotec.abi.modules.security.gwt.client.rpc.SecurityRest;
import ru.ralvotec.abi.modules.security.model.PrincipalEntity;
import ru.ralvotec.abi.modules.security.model.UserInfo;
import ru.ralvotec.abi.workspace.extensions.Extensions;
import ru.ralvotec.abi.workspace.gwt.client.Application;
import ru.ralvotec.abi.workspace.gwt.client.ServicesRegistry;
import ru.ralvotec.abi.workspace.gwt.client.annotations.SiteItem;
import ru.ralvotec.common.shared.util.Lists;
import ru.ralvotec.common.tuples.ThreeTuple;
import ru.ralvotec.common.tuples.Tuples;

/**
 * Composite whose widget fields are assigned inside the constructor's builder chain, so all of
 * them are set by the time the constructor returns.
 */
@SiteItem(title = "Пользователи", value = "users", parentId = "security", permissions = "users:r")
public class UsersView extends Composite {
    /**
     * Menu item data key holding the security extension type, read back by both authenticator menu
     * selection handlers.
     */
    private static final String AUTHN_TYPE_KEY = "authn_type";
    /**
     * Menu item data key holding the header of the extension's details editor, used after "add" to
     * activate the tab with that header.
     */
    private static final String AUTHN_EDITOR_HEADER = "authn_editor_header";
    /**
     * Static so the nested static UserCell can reach the class names.
     */
    private static final UsersViewResources.UsersViewStyles css = UsersViewResources.INSTANCE.css();

    /**
     * The common settings editor, kept at tab index 0; the tab placement in onUserDetailsLoaded
     * depends on that position.
     */
    private UserEditor userEditor;
    private ListStore<UserInfo> store;
    private AbiTabPanel tabPanel;
    private AbiTabPanel permissionsTabPanel;
    /**
     * Details of the user last loaded into the editors, replaced on each load; null until the
     * first load completes.
     */
    private WorkspaceUserDetails selectedUserDetails;
    private CompositeGrid<UserInfo> users;
    private SystemPermissionsView systemPermissionsView;
    private Menu addAuthnButtonMenu;
    private Menu removeAuthnButtonMenu;
    private StoreFilterField<UserInfo> filterField;

    /**
     * Fields such as filterField, users, tabPanel, permissionsTabPanel and systemPermissionsView
     * are assigned as side effects inside the builder expressions, which is why store and the
     * filter binding can only be set up after initWidget.
     */
    public UsersView() {
        initWidget(UI.containers()
                .dock()
                .center(
                        UI.containers().dock()
                                .left("Пользователи системы",
                                        UI.containers().vertical()
                                                .add(UI.toolbar()
                                                        .actions(UI.actions()
                                                                .create(this::onAddUser)
                                                                .remove(this::onDeleteUser))
                                                        .build(), 1, 30)
                                                .add(filterField = createFilterField(),1,22)
                                                .add(users = UI.grid(UserInfo.class)
                                                        .noheaders()
                                                        .key(UsersView.this::getUserInfoKey)
                                                        .identityColumn("Пользователь", 300)
                                                        .cell(new UserCell())
                                                        .rest(SecurityRest.$, SecurityRest::getUsers)
                                                        .onSelected(UsersView.this::onUserSelected)
                                                        .selectFirstWhenLoaded()
                                                        .browserEventHandler(this::onGridBrowserEvent)
                                                        .build(), 1, 1)
                                                .build(), 400)
                                .center(UI.containers().vertical()
                                        .add(UI.toolbar()
                                                .noborders()
                                                .actions(UI.actions()
                                                        .save(this::onSaveUserDetails))
                                                .button(createAddAuthnButton())
                                                .button(createRemoveAuthnButton()))
                                        .add(tabPanel = UI.tabs()
                                                .tab("Общие настройки", createCommonProfileView())
                                                .build(), 1, 1)
                                        .build())
                )
                .right("Полномочия пользователя",
                        permissionsTabPanel = UI.tabs().tab("Система", systemPermissionsView = new SystemPermissionsView()).build()
                        , 500)
                .build());
        // Grid and filter share this one store, so filtering narrows exactly the rows the grid
        // shows.
        store = users.getStore();
        filterField.bind(store);
    }

    /**
     * Matches a case-insensitive substring of the user name: filter "iva" keeps "Ivanov". An empty
     * filter keeps every row, while a user with an empty name is hidden by any non-empty filter.
     */
    private StoreFilterField<UserInfo> createFilterField() {
        StoreFilterField<UserInfo> storeFilterField = new StoreFilterField<UserInfo>() {
            @Override
            protected boolean doSelect(Store<UserInfo> store, UserInfo parent, UserInfo item, String filter) {
                if (Strings.isNullOrEmpty(filter)) {
                    return true;
                }
                String name = item.getName();
                if (Strings.isNullOrEmpty(name)) {
                    return false;
                }

                return name.toLowerCase().contains(filter.toLowerCase());

            }
        };
        storeFilterField.setEmptyText("Поиск...");
        return storeFilterField;
    }


    /**
     * Uses the id, or the composite id when the id is null, plus the attached flag, so the same
     * user gets a new key after linking: "42.false" becomes "42.true" and GxtStores.replace can
     * swap the row.
     */
    private String getUserInfoKey(UserInfo userInfo) {
        return userInfo.getId() != null
                ? userInfo.getId().toString() + "." + userInfo.isAttached()
                : userInfo.getCompositeId() + "." + userInfo.isAttached();
    }

    /**
     * Keeps the editor in a field as well, because onUserDetailsLoaded and onSaveUserDetails use
     * it directly.
     */
    private Widget createCommonProfileView() {
        userEditor = new UserEditor();
        return userEditor;
    }

    /**
     * Removes the selected users on the server first; only after success are they dropped from the
     * store and the first remaining row selected.
     */
    private void onDeleteUser() {
        List<UserInfo> selection = this.users.getSelectionModel().getSelectedItems();
        // Only a null selection stops the call; an empty list is still sent.
        if (selection == null) return;
        SecurityRest.$.usersRemove(selection).success(r -> {
            Lists.forEach(selection, this.store::remove);
            if (this.store.size() > 0) {
                this.users.getSelectionModel().select(this.store.get(0), false);
            }
        });
    }

    /**
     * Opens the creation form; the saved details are added to the grid and selected.
     */
    private void onAddUser() {
        UserFormView.create()
                .onSave(e -> {
                    WorkspaceUserDetails item = e.getItem();
                    store.add(item);
                    users.getSelectionModel().select(item, false);
                })
                .show();
    }

    /**
     * An unattached user is first linked on the server while the tab panel is masked, and its row
     * is replaced by the returned record and reselected. An attached user has its details fetched
     * and loaded into the editors.
     */
    private void onUserSelected(UserInfo selected) {
        if (!selected.isAttached()) {
            SecurityRest.$.linkUser(selected)
                    .mask(tabPanel, "Регистрация пользователя в системе")
                    .success(r -> {
                        GxtStores.replace(store, selected, r);
                        // Clearing the selection first makes selecting the replacement record a
                        // real selection change.
                        users.getSelectionModel().deselectAll();
                        users.getSelectionModel().select(r, false);
                    });
        } else {
            SecurityRest.$.getUserDetails(selected).success(this::onUserDetailsLoaded);
        }
    }

    private void onUserDetailsLoaded(WorkspaceUserDetails userDetails) {
        onUserDetailsLoaded(userDetails, null);
    }

    /**
     * activeUserEditorName is null from the one-argument overload, so no tab is activated. The
     * add-authenticator handler passes an editor header here to open the tab it has just prepared.
     */
    private void onUserDetailsLoaded(WorkspaceUserDetails userDetails, String activeUserEditorName) {
        this.selectedUserDetails = userDetails;
        userEditor.edit(userDetails);
        // The extensions decide which details editors and permission editors apply to this
        // particular user.
        SecurityClientExtensions extensions = ServicesRegistry.get(Extensions.class).group(SecurityClientExtensions.class);
        List<UserDetailsEditor> editors = extensions.getUserDetailsEditors(userDetails);

        List<Widget> editorsWidgets = new ArrayList<>(Lists.map(editors, e -> e.asWidget()));
        // Putting the common editor first lines editorsWidgets up with the tabs, so editor i
        // belongs at tab index i + 1.
        editorsWidgets.add(0, this.userEditor);

        //Удаляем из tabPanel лишние таб айтемы, которых уже нет в списке редакторов пользователя
        ImmutableList<Widget> toRemove = FluentIterable.from(this.tabPanel).filter(w -> !editorsWidgets.contains(w)).toList();
        Lists.forEach(toRemove, this.tabPanel::remove);

        // Reuses tabs in place: when the tab at idx is another widget the editor is inserted
        // there, shifting the rest right; past the end it is appended. Example: tabs [common, B]
        // and editors [C, B]: i=0 inserts C at 1 giving [common, C, B], then i=1 finds B at 2 and
        // leaves it.
        for (int i = 0; i < editors.size(); i++) {
            UserDetailsEditor editor = editors.get(i);
            int idx = i + 1;
            if (idx < this.tabPanel.getWidgetCount()) {  //У нас есть существующий таб айтем в позиции idx
                Widget widget = this.tabPanel.getWidget(idx);
                if (widget != editor.asWidget()) {  //Если, имеющийся таб айтем не соответствуют текущему редактору
                    TabItemConfig tabConfig = new TabItemConfig(editor.getHeader());

                    this.tabPanel.insert(editor.asWidget(), idx, tabConfig);
                }
            } else {
                TabItemConfig tabConfig = new TabItemConfig(editor.getHeader());
                this.tabPanel.add(editor.asWidget(), tabConfig);
            }
            // The requested tab is matched by exact header text.
            if (!Strings.isNullOrEmpty(activeUserEditorName) && activeUserEditorName.equals(editor.getHeader())) {
                this.tabPanel.setActiveWidget(editor.asWidget());
            }
            // Each editor receives the new details whether its tab was reused, inserted or
            // appended.
            editor.edit(userDetails);
        }
        // System permissions are shown for the user's id together with its permission
        // associations.
        systemPermissionsView.setModel(new PrincipalEntity(userDetails.getId(), userDetails.getPermissionsAssociations()));
        List<UserPermissionsEditor> permissionsEditors = extensions.getPermissionsEditors(userDetails);

        // Unlike the details tabs, every UserPermissionsEditor tab is dropped and the current list
        // appended again in extension order on each load.
        ImmutableList<Widget> permissionsToRemove = FluentIterable.from(this.permissionsTabPanel)
                .filter(e -> e instanceof UserPermissionsEditor).toList();
        Lists.forEach(permissionsToRemove, this.permissionsTabPanel::remove);

        for (UserPermissionsEditor editor : permissionsEditors) {
            TabItemConfig tabConfig = new TabItemConfig(editor.getHeader());
            this.permissionsTabPanel.add(editor, tabConfig);
            editor.edit(userDetails);
        }

    }

    /**
     * Builds one validation task per tab that is a UserDetailsEditor. Each task resolves with the
     * editor, its validity flag and its tab. The complete handler runs after all tasks finish.
     */
    private void onSaveUserDetails() {
        BatchAsyncRequest batchValidator = new BatchAsyncRequest();
        for (Widget tab : this.tabPanel) {
            if (!(tab instanceof UserDetailsEditor)) continue;
            UserDetailsEditor editor = (UserDetailsEditor) tab;
            batchValidator.add(
                    new BatchAsyncRequest.Task<ThreeTuple<UserDetailsEditor, Boolean, Widget>>() {
                        @Override
                        public void execute(AsyncCallback<ThreeTuple<UserDetailsEditor, Boolean, Widget>> callback) {
                            // The task always completes through onSuccess; the validity result
                            // travels in the tuple's second element.
                            editor.validate(t -> callback.onSuccess(Tuples.of(editor, t, tab)));
                        }

                    });
        }

        batchValidator.addCompleteHandler(result -> {
            boolean valid = true;
            if (result.hasErrors()) {
                // Any task error aborts the save by throwing the batched exception, so nothing is
                // flushed or sent.
                throw result.createBatchedCaught("В процессе валидации возникли ошибки");
            }
            // Walks the results in the order the result map yields them. Valid editors are flushed
            // as they are met. The first invalid one becomes the active tab and stops the loop,
            // and editors already flushed stay flushed.
            for (Map.Entry<BatchAsyncRequest.Task<?>, BatchAsyncResult.TaskResult> entry : result.getResults().entrySet()) {
                // Every task added above resolves with this tuple type, which is what the cast
                // relies on.
                ThreeTuple<UserDetailsEditor, Boolean, Widget> validationResult = (ThreeTuple<UserDetailsEditor, Boolean, Widget>) entry.getValue().getResult();
                UserDetailsEditor editor = validationResult.getT1();
                if (!validationResult.getT2()) {

                    this.tabPanel.setActiveWidget(editor);
                    valid = false;
                    break;
                } else {
                    editor.flushValue();
                }
            }

            if (valid) {
                // Only the common editor's flushed value is sent to the server.
                WorkspaceUserDetails userDetails = userEditor.flushValue();
                SecurityRest.$.updateUserDetails(userDetails)
                        .success(r -> {
                            // The row for the previously loaded details is swapped for the
                            // server's record and reselected. The second success handler then
                            // rebuilds all tabs from that record.
                            GxtStores.replace(store, selectedUserDetails, r);
                            users.getSelectionModel().deselectAll();
                            users.getSelectionModel().select(r, false);
                        }).success(this::onUserDetailsLoaded);
            }
        });
        // The complete handler is registered before execution starts.
        batchValidator.execute();

    }

    /**
     * Handles mousedown on the link and unlink icons that UserCell renders. The parent of the
     * clicked element is checked because the data attributes sit on the span wrapping the icon
     * HTML. Returns true only when a link or unlink request was sent.
     */
    private boolean onGridBrowserEvent(Event e) {
        Element target = (Element) e.getEventTarget().cast();
        if ("mousedown".equals(e.getType())) {
            target = target.getParentElement();
            if ("link".equals(target.getAttribute("data-action"))) {
                UserInfo userInfo = this.users.findModel(target);
                if (userInfo != null) {
                    // Linking replaces the row but does not reselect it, so the editors are not
                    // reloaded here.
                    SecurityRest.$.linkUser(userInfo).success(r -> {
                        GxtStores.replace(store, userInfo, r);
                    });

                    return true;
                }
            } else if ("unlink".equals(target.getAttribute("data-action"))) {
                UserInfo userInfo = this.users.findModel(target);
                if (userInfo != null) {
                    // data-type carries the provider type that renderAuthnDetails wrote into the
                    // span.
                    String type = target.getAttribute("data-type");
                    SecurityRest.$.unlinkUser(userInfo, type).success(r -> {
                        GxtStores.replace(store, userInfo, r);
                        users.getSelectionModel().deselectAll();
                        users.getSelectionModel().select(r, false);
                    });
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The menu is empty until shown: each time before showing it is rebuilt for
     * selectedUserDetails, so it lists only authenticators the user can still add.
     */
    private TextButton createAddAuthnButton() {
        addAuthnButtonMenu = new Menu();
        addAuthnButtonMenu.addSelectionHandler(this::onAddAuthnButtonMenuSelected);
        addAuthnButtonMenu.addBeforeShowHandler(h -> refreshAllowedAuthnsForAdd(selectedUserDetails));

        TextButton addAuthnButton = new TextButton("Добавить");
        addAuthnButton.setToolTip("Добавить аутентификатор");
        addAuthnButton.setMenu(addAuthnButtonMenu);
        addAuthnButton.setIcon(CommonResources.$.actionCreate());
        return addAuthnButton;
    }

    /**
     * Rebuilt before each show in the same way, listing the authenticators the selected user
     * already has.
     */
    private TextButton createRemoveAuthnButton() {
        removeAuthnButtonMenu = new Menu();
        removeAuthnButtonMenu.addSelectionHandler(this::onRemoveAuthnButtonMenuSelected);
        removeAuthnButtonMenu.addBeforeShowHandler(h -> refreshAllowedAuthnsForRemove(selectedUserDetails));

        TextButton removeAuthnButton = new TextButton("Удалить");
        removeAuthnButton.setToolTip("Удалить аутентификатор");
        removeAuthnButton.setMenu(removeAuthnButtonMenu);
        removeAuthnButton.setIcon(CommonResources.$.actionRemove());
        return removeAuthnButton;
    }

    /**
     * Returns the extensions that have a details editor and whose type is not among the user's
     * providers. Example: extensions of types A and B with editors, and a user provided by A, give
     * [B].
     */
    private List<SecurityClientExtension> getUnusedSecurityClientExtension(UserInfo userInfo) {
        SecurityClientExtensions extensions = ServicesRegistry.get(Extensions.class)
                .group(SecurityClientExtensions.class);

        List<SecurityClientExtension> userSecurityProviders = extensions.getSecurityProviders(userInfo);
        List<SecurityClientExtension> allowedSecurityProviders = extensions.getSecurityExtensions();
        List<SecurityClientExtension> result = new ArrayList<>();
        Lists.forEach(allowedSecurityProviders, v -> {
            if (v.getUserDetailsEditor() != null && !containsAuthnType(userSecurityProviders, v.getType())) {
                result.add(v);
            }
        });
        return result;
    }

    /**
     * Linear scan comparing types with equals called on each element's type.
     */
    private boolean containsAuthnType(List<SecurityClientExtension> list, String type) {
        for (SecurityClientExtension object : list) {
            if (object.getType().equals(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Nothing is sent to the server here. The chosen extension's type is given a new profile id on
     * the current details, the tabs are rebuilt from them, and the tab with that extension's
     * editor header is activated, leaving the change to a later save.
     */
    private void onAddAuthnButtonMenuSelected(SelectionEvent<Item> event) {
        selectedUserDetails.setId( event.getSelectedItem().getData(AUTHN_TYPE_KEY),"-1");  //Set New user profile
        onUserDetailsLoaded(selectedUserDetails, event.getSelectedItem().getData(AUTHN_EDITOR_HEADER ) );
    }

    private void onRemoveAuthnButtonMenuSelected(SelectionEvent<Item> event) {
        // Menu items without a stored type are ignored.
        if (Strings.isNullOrEmpty(event.getSelectedItem().getData(AUTHN_TYPE_KEY ))) return;
        // After the user confirms, the authenticators are removed on the server, and the returned
        // record replaces the row and is reselected, which reloads the editors.
        Application.getWorkspace().confirm("Подтверждение удаления",
                "Вы действительно хотите удалить аутентификатор \"" + ((MenuItem) event.getSelectedItem()).getText() + "\"?",
                () -> {
                            if (selectedUserDetails != null) {
                                SecurityRest.$.removeUserAuthns(selectedUserDetails, event.getSelectedItem().getData(AUTHN_TYPE_KEY))
                                        .success(r -> {
                                            GxtStores.replace(store, selectedUserDetails, r);
                                            users.getSelectionModel().deselectAll();
                                            users.getSelectionModel().select(r, false);
                                        }
                                        );
                            }
                        }
        );

    }

    /**
     * Clears the menu first so entries from an earlier show are not duplicated.
     */
    private void refreshAllowedAuthnsForAdd(UserInfo user) {
        addAuthnButtonMenu.clear();

        List<SecurityClientExtension> unusedSecurityClientExtension = getUnusedSecurityClientExtension(user);

        Lists.forEach(unusedSecurityClientExtension, extension -> {
            addAuthnButtonMenu.add(createMenuItem(extension));
        });
    }

    /**
     * Only the user's providers that have a details editor are offered for removal.
     */
    private void refreshAllowedAuthnsForRemove(UserInfo user) {
        removeAuthnButtonMenu.clear();
        SecurityClientExtensions extensions = ServicesRegistry.get(Extensions.class)
                .group(SecurityClientExtensions.class);
        List<SecurityClientExtension> userSecurityProviders = extensions.getSecurityProviders(user);
        Lists.forEach(userSecurityProviders, extension -> {
            if (extension.getUserDetailsEditor() != null) {
                removeAuthnButtonMenu.add(createMenuItem(extension));
            }
        });
    }

    /**
     * Reads the editor header unconditionally, so the extension must have a details editor; both
     * callers filter on that.
     */
    private MenuItem createMenuItem(SecurityClientExtension extension) {
        MenuItem menuItem = new MenuItem(extension.getName());
        menuItem.setIcon(extension.getIcon());
        menuItem.setData(AUTHN_TYPE_KEY, extension.getType());
        menuItem.setData(AUTHN_EDITOR_HEADER, extension.getUserDetailsEditor().getHeader());
        return menuItem;
    }

    /**
     * Renders a grid row: the user name, then one line per security provider with its link or
     * unlink action icon, provider icon and provider-formatted user name.
     */
    private static final class UserCell extends AbstractCell<UserInfo> {
        private UserCell() {
        }

        public void render(Context context, UserInfo value, SafeHtmlBuilder sb) {
            sb.append(SafeHtmlUtils.fromSafeConstant("<div class='" + css.userCell() + "'>"));
            SecurityClientExtensions extensions = ServicesRegistry.get(Extensions.class)
                    .group(SecurityClientExtensions.class);
            List<SecurityClientExtension> securityProviders = extensions.getSecurityProviders(value);
            // With exactly one provider the plain name is shown only when it differs, ignoring
            // case, from that provider's formatted name, so "Ivanov" next to a provider line
            // "ivanov" is not repeated. Otherwise any non-empty name is shown.
            if (securityProviders.size() == 1) {
                String providedUserName = securityProviders.get(0).formatUserName(value);
                if (!Strings.isNullOrEmpty(value.getName())
                        && !value.getName().equalsIgnoreCase(providedUserName)) {
                    sb.appendEscaped(value.getName());
                }
            } else if (!Strings.isNullOrEmpty(value.getName())) {
                sb.appendEscaped(value.getName());
            }
            for (SecurityClientExtension provider : securityProviders) {
                // linked is true only when the user has more than one provider, so unlink icons
                // never appear for a single provider.
                renderAuthnDetails(value, sb, provider, securityProviders.size() > 1);
            }
            sb.append(SafeHtmlUtils.fromSafeConstant("</div>"));
        }

        private void renderAuthnDetails(UserInfo value, SafeHtmlBuilder sb, SecurityClientExtension
                provider, boolean linked) {
            sb.append(SafeHtmlUtils.fromSafeConstant("<div class='" + css.userName() + "'>"));
            // A user with an id can get an unlink icon for a provider that supports it. A user
            // without an id gets a link icon on every provider line. onGridBrowserEvent reacts to
            // both icons through their data-action attributes.
            if (value.getId() != null) {
                if (linked) {
                    if (provider.supportsUnlink()) {
                        sb.append(SafeHtmlUtils.fromTrustedString("<span data-action='unlink' data-type='" +
                                provider.getType() + "' class='" + css.unlink() + "' " +
                                "title='Удалить связь пользователя с внешней учетной записью'>" + IconHelper.getHTML(CommonResources.$.unlinkSmall()) + "</span>"));
                    }
                }
            } else {
                sb.append(SafeHtmlUtils.fromTrustedString(
                        "<span data-action='link' class='" + css.link() + "' " +
                                "title='Создать для пользователя учетную запись'>" +
                                IconHelper.getHTML(CommonResources.$.linkSmall()) + "</span>"));
            }
            ImageResource icon = provider.getIcon();
            if (icon != null) {
                sb.append(SafeHtmlUtils.fromTrustedString("<span class='" + css.providerIcon() + "'>" + IconHelper.getHTML(icon) + "</span>"));
            }


            sb.append(SafeHtmlUtils.fromTrustedString("<span class='" + css.detail() + "'>"));
            // The formatted name is escaped because it is text, unlike the markup appended around
            // it.
            sb.appendEscaped(provider.formatUserName(value));
            sb.append(SafeHtmlUtils.fromTrustedString("</span>"));
            sb.append(SafeHtmlUtils.fromSafeConstant("</div>"));
        }

    }
}
