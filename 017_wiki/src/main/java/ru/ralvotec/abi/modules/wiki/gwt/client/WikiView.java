/*
 * A wiki page viewer that shows a rendered page in a frame and swaps it for an editor on a card
 * layout when a page is edited or created. The current page path is the "path" parameter of the
 * browser history token. Link clicks inside the frame and navigation events rewrite that token or
 * repoint the frame at the host's /wiki address or at an external wiki base URL. Lookups, saves
 * and deletes go through WikiRest, and their success callbacks switch cards and toggle the toolbar
 * actions. The navigation handler is registered in onLoad and removed in onUnload, so it only
 * lives while the widget is attached.
 */
package ru.ralvotec.abi.modules.wiki.gwt.client;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.Cookies;
import com.google.gwt.user.client.History;
import com.google.web.bindery.event.shared.HandlerRegistration;
import com.sencha.gxt.widget.core.client.Composite;
import com.sencha.gxt.widget.core.client.Dialog;
import com.sencha.gxt.widget.core.client.container.CardLayoutContainer;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.event.DialogHideEvent;
import com.sencha.gxt.widget.core.client.event.InvalidEvent;
import com.sencha.gxt.widget.core.client.event.ValidEvent;
import com.sencha.gxt.widget.core.client.form.Field;
import com.sencha.gxt.widget.core.client.form.FieldLabel;
import com.sencha.gxt.widget.core.client.form.TextField;

import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import ru.ralvotec.abi.common.gwt.client.resources.CommonResources;
import ru.ralvotec.abi.common.gwt.client.ui.UI;
import ru.ralvotec.abi.common.gwt.client.ui.actions.ActionsBuilder;
import ru.ralvotec.abi.common.gwt.client.ui.actions.ActionsList;
import ru.ralvotec.abi.common.gwt.client.ui.builders.VerticalContainerBuilder;
import ru.ralvotec.abi.modules.security.authz.permission.Permissions;
import ru.ralvotec.abi.modules.security.gwt.client.ClientSecurity;
import ru.ralvotec.abi.modules.wiki.model.WikiPageEntity;
import ru.ralvotec.abi.modules.wiki.model.WikiPageFormat;
import ru.ralvotec.abi.modules.wiki.rest.WikiRest;
import ru.ralvotec.abi.workspace.gwt.client.AppProperties;
import ru.ralvotec.abi.workspace.gwt.client.Application;
import ru.ralvotec.abi.workspace.gwt.client.annotations.SiteItem;
import ru.ralvotec.abi.workspace.gwt.client.navigation.Navigation;
import ru.ralvotec.abi.workspace.gwt.client.navigation.NavigationItem;
import ru.ralvotec.abi.workspace.gwt.client.navigation.Token;
import ru.ralvotec.abi.workspace.gwt.client.navigation.events.NavigateToViewEvent;
import ru.ralvotec.common.gwt.client.events.AfterSaveEvent;
import ru.ralvotec.common.gwt.client.events.CancelEvent;
import ru.ralvotec.common.gwt.client.widgets.FrameExt;

@SiteItem(
        value = "view",
        title = "Главная страница",
        parentId = "wiki",
        resources = CommonResources.class,
        icon = "document",
        disableNavigationItemCheckTokenParams = true,
        permissions = "workspace.wiki:r"
        )
public class WikiView extends Composite {

    private WikiEditor editor;
    private FrameExt frame;
    private CardLayoutContainer cardLayoutContainer;
    private ActionsList actions;

    /**
     * Read once per instance; a missing or empty value means the built-in wiki served under the
     * host page's /wiki path is used.
     */
    private String externalWikiBaseUrl = AppProperties.get("workspace.wiki.external-wiki-base-url");
    /**
     * When true, link interception, frame reattachment and the editing toolbar are all skipped.
     */
    private boolean useExternalWiki = !Strings.isNullOrEmpty(externalWikiBaseUrl);

    private HandlerRegistration navigationHandler;

    public WikiView() {
        frame = new FrameExt();
        frame.getElement().getStyle().setBorderWidth(0, Style.Unit.PX);
        // Only for the built-in wiki are link clicks inside the frame intercepted; returning true
        // means the click was handled here, false leaves it to the frame.
        if (!useExternalWiki)
        frame.setAnchorClickExtHandler(new Function<Map<String, String>, Boolean>() {
            @Override
            public Boolean apply(Map<String, String> attributes) {
                // A link marked data-wiki-action="create" opens the create dialog: href
                // "/wiki/a/b" becomes path "/a/b", and link text "a/b" becomes the proposed title
                // "a.b".
                if ("create".equals(attributes.get("data-wiki-action"))) {
                    create(attributes.get("href").replaceFirst("^/wiki",""), attributes.get("innerText").replace('/', '.'));
                    return true;
                }
                // Other links under /wiki stay inside this view: "/wiki/x" becomes token path "/x"
                // instead of a full page load.
                if (attributes.get("href") != null && attributes.get("href").startsWith("/wiki") ) {
                    navigateTo(attributes.get("href").replaceFirst("^/wiki",""));
                    return true;
                }
                return false;
            }
        });

        // Deferred so onFrameLoaded runs only after the load event currently being handled has
        // returned.
        frame.addLoadHandler(event -> Scheduler.get().scheduleDeferred(this::onFrameLoaded));


        // The frame is added first and the editor second; the active widget decides which one is
        // visible.
        cardLayoutContainer = new CardLayoutContainer();
        cardLayoutContainer.add(frame);

        editor = new WikiEditor();
        editor.addAfterSaveHandler(this::onSaved);
        editor.addCancelHandler(this::onEditCancelled);
        cardLayoutContainer.add(editor);

        VerticalContainerBuilder verticalLayoutBuilder = UI.containers().vertical();

        // The edit action reads the path when clicked, so it always targets the page currently in
        // the token.
        actions = ActionsBuilder
                .create()
                .edit(() -> edit(getPath()))
                .remove(this::delete)
                .buildActionsList();
        // Without the "m" permission on workspace.wiki, or with an external wiki, the actions are
        // still built but no toolbar shows them.
        if (!useExternalWiki && ClientSecurity.get().hasPermissions(Permissions.permissionFor("workspace.wiki", "m")))
            verticalLayoutBuilder.add(UI.toolbar().actions(actions).build());
        verticalLayoutBuilder.add(cardLayoutContainer, 1, 1);

        initWidget(verticalLayoutBuilder.build());
    }

    @Override
    protected void onLoad() {
        super.onLoad();
        // The registration is kept so onUnload can remove it.
        navigationHandler = Application.addHandler(NavigateToViewEvent.TYPE, new NavigateToViewEvent.Handler(){
            @Override
            public void onEvent(NavigateToViewEvent event) {
                handleNavifationEvent(event);
            }

        });

        // Each attach reloads the frame for whatever path the token holds at that moment.
        frame.replaceLocation(getWikiLocation(getPath()));
    }

    @Override
    protected void onUnload() {
        navigationHandler.removeHandler();
        super.onUnload();
    }


    protected String getWikiLocation(String path) {
        if (Strings.isNullOrEmpty(externalWikiBaseUrl))
            return GWT.getHostPageBaseURL() + "wiki"+(path != null ? path : "");
        else {
            if (!externalWikiBaseUrl.endsWith("/"))
                externalWikiBaseUrl += "/";
            return  externalWikiBaseUrl + "wiki"+(path != null ? path : "");
        }
    }


    private void updateActions(){
        actions.enable();
        // Remove is enabled only when a path is present, so the root page cannot be deleted from
        // here.
        actions.get("remove").setEnabled(!Strings.isNullOrEmpty(getPath()));

        // Edit stays enabled from enable() until the lookup answers, then stays on only if a page
        // exists at the path.
        WikiRest.$.getPageByPath(getPath()).success(page -> {
            actions.get("edit").setEnabled(page != null);
        });
    }




    /**
     * The dialog is built here but shown only after the page lookup below returns.
     */
    private void create(String path, String title) {
        new Dialog() {
            private VerticalLayoutContainer container = new VerticalLayoutContainer();
            private TextField titleField = new TextField();
            private TextField nameField = new TextField();
            private TextField pathField = new TextField();
            // The OK button is enabled only while both flags are true; the flags follow the valid
            // and invalid events of the name and title fields.
            private boolean nameValid = false, titleValid = false;
            private InvalidEvent.InvalidHandler invalidHandler = event -> {
                if (event.getSource() == nameField)
                    nameValid = false;
                else if (event.getSource() == titleField)
                    titleValid = false;
                checkValid();
            };

            private ValidEvent.ValidHandler validHandler = event -> {
                if (event.getSource() == nameField)
                    nameValid = true;
                else if (event.getSource() == titleField)
                    titleValid = true;
                checkValid();
            };
            {
                setPredefinedButtons(PredefinedButton.OK, PredefinedButton.CANCEL);
                setHeight(200);
                setWidth(500);
                setClosable(false);
                setHideOnButtonClick(true);

                setModal(true);

                addDialogHideHandler(new DialogHideEvent.DialogHideHandler() {
                    public void onDialogHide(DialogHideEvent e) {
                        // On OK a new entity is built, the token moves to its full path and the
                        // editor opens; nothing is saved until the editor fires its after-save
                        // event.
                        if (e.getHideButton() == PredefinedButton.OK) {
                            WikiPageEntity entity = new WikiPageEntity();
                            entity.setParentPagePath(pathField.getValue());
                            entity.setName(nameField.getValue());
                            entity.setTitle(titleField.getValue());
                            entity.setFormat(WikiPageFormat.Html);
                            navigateTo(entity.getFullPath());
                            startEdit(entity);
                        }
                    }
                });

                nameField.setAllowBlank(false);
                addValidHandlers(nameField);
                titleField.setValue(title);
                titleField.setAllowBlank(false);
                addValidHandlers(titleField);
                pathField.setOriginalValue("");

                container.add(new FieldLabel(titleField, "Заголовок статьи"), new VerticalLayoutContainer.VerticalLayoutData(1, -1) );
                container.add(new FieldLabel(nameField, "name статьи"), new VerticalLayoutContainer.VerticalLayoutData(1, -1));
                container.add(new FieldLabel(pathField, "Родительская статья"), new VerticalLayoutContainer.VerticalLayoutData(1, -1));

                setWidget(container);
                // If no page exists at the path, name and parent are derived from the path and
                // locked. For an empty path (root page) both are cleared and a blank name is
                // allowed. If a page exists there, it becomes the parent and the user types the
                // name.
                WikiRest.$.getPageByPath(path).success(page -> {
                    if (page == null) {
                        if (Strings.isNullOrEmpty(path)) {
                            setHeadingText("Добавить рутовую статью");
                            nameField.setValue("");
                            pathField.setValue("");
                            nameField.setEnabled(false);
                            pathField.setEnabled(false);
                            // Without this, the cleared and disabled name field could never
                            // validate and OK would stay disabled.
                            nameField.setAllowBlank(true);
                        } else {
                            setHeadingText("Добавить статью");
                            nameField.setValue(WikiPageEntity.getNameFromFullPath(path));
                            pathField.setValue(WikiPageEntity.getParentPathFromFullPath(path));
                        }
                        nameField.setEnabled(false);
                        pathField.setEnabled(false);
                    } else {
                        pathField.setValue(path == null ? "" : path);
                        setHeadingText("Добавить статью");
                    }

                    // Validating the prefilled fields fires the handlers above, so the OK button
                    // reflects the initial values before the dialog appears.
                    nameField.validate();
                    titleField.validate();

                    show();
                });
            }

            private void addValidHandlers(Field<?>  field){
                field.addInvalidHandler(invalidHandler);
                field.addValidHandler(validHandler);
            }

            private void checkValid(){
                getButton(PredefinedButton.OK).setEnabled(titleValid && nameValid);
            }
        };

    }

    private void delete() {
        // The frame reload runs only after the server confirms the delete.
        WikiRest.$.deletePageByPath(getPath()).success(v -> frame.reload());
    }

    private void edit(String path) {
        // A path with no page opens nothing.
        WikiRest.$.getPageByPath(path).success(page -> {
            if (page != null)
                startEdit(page);
        });
    }

    private String getPath(){
        return Token.fromFragment(History.getToken()).getParam("path");
    }

    private void navigateTo(String path){
        Token token = Token.fromFragment(History.getToken());
        // The other token parameters are kept; only the path is replaced.
        token.setParam("path",path);
        Navigation.goToToken(token);
    }

    private void onEditCancelled(CancelEvent e){
        cardLayoutContainer.setActiveWidget(frame);
        // Restores the action states that startEdit disabled.
        updateActions();
    }

    private void onFrameLoaded() {
        if (!useExternalWiki) {
            // Only the built-in wiki is reattached; an external wiki's content is left alone.
            frame.reattach();
        }
        // Action states are recomputed after every frame load, because the displayed path may have
        // changed.
        updateActions();

    }

    private void onSaved(AfterSaveEvent<WikiPageEntity> e) {
        // The card switches back to the frame only when the save succeeds; on failure the editor
        // stays open with its content.
        WikiRest.$.savePage(e.getItem()).success(article -> {
            cardLayoutContainer.setActiveWidget(frame);
            frame.reload();
        });

    }

    private void  startEdit(WikiPageEntity page){
        // The cookie records the full path of the page being edited, including a new page that is
        // not yet saved.
        Cookies.setCookie("wikiPagePath",page.getFullPath());
        editor.setArticle(page);
        cardLayoutContainer.setActiveWidget(editor);
        cardLayoutContainer.forceLayout();
        // Actions stay disabled while editing until a cancel or a frame load calls updateActions.
        actions.disable();
    }

    private void handleNavifationEvent(NavigateToViewEvent event){
        NavigationItem ni = event.getNavigationItem();
        // Events for any view other than wiki/view are ignored.
        if (!Objects.equals(ni.getToken().getView(),"view") ||  !Objects.equals(ni.getToken().getModule(), "wiki") )
            return;

        String path = getPath();
        // An empty path loads the wiki root.
        if (path == null) path = "";
        // With the frame visible, the frame follows the new path. With the editor open, the editor
        // reopens on the new path, and stays on the old page if nothing exists there.
        if (cardLayoutContainer.getActiveWidget() == frame){
            frame.replaceLocation(getWikiLocation(path));
        } else edit(path);

    }

}
