/*
 * Editing form for one wiki page: a toolbar with save, apply and cancel, a title field, a
 * show-in-navigation checkbox and a rich text editor. setArticle must be called before any action,
 * because it loads the page's title, linked flag and content into the widgets, and save and apply
 * write them back into that same object. Save only updates the object and fires AfterSaveEvent,
 * leaving persistence to listeners. Apply sends the page to the REST service directly and keeps
 * the editor open. Cancel fires CancelEvent.
 */
package ru.ralvotec.abi.modules.wiki.gwt.client;

import com.google.gwt.event.shared.HandlerRegistration;
import com.sencha.gxt.widget.core.client.Composite;
import com.sencha.gxt.widget.core.client.form.TextField;

import ru.ralvotec.abi.common.gwt.client.resources.CommonResources;
import ru.ralvotec.abi.common.gwt.client.ui.UI;
import ru.ralvotec.abi.common.gwt.client.ui.actions.ActionsBuilder;
import ru.ralvotec.abi.common.gwt.client.ui.actions.ActionsList;
import ru.ralvotec.abi.common.gwt.client.widgets.form.CheckBox;
import ru.ralvotec.abi.modules.wiki.gwt.client.editors.Editor;
import ru.ralvotec.abi.modules.wiki.gwt.client.editors.ckeditor.CKEditor;
import ru.ralvotec.abi.modules.wiki.model.WikiPageEntity;
import ru.ralvotec.abi.modules.wiki.rest.WikiRest;
import ru.ralvotec.common.gwt.client.events.AfterSaveEvent;
import ru.ralvotec.common.gwt.client.events.CancelEvent;

class WikiEditor extends Composite
        implements AfterSaveEvent.HasAfterSaveEventHandlers<WikiPageEntity>,
        CancelEvent.HasCancelEventHandlers {

    private Editor editor;

    private WikiPageEntity article;

    /**
     * The action list is built in the field initializer, before the constructor runs. The method
     * references are bound to this instance but run only when a button is clicked.
     */
    private ActionsList actions = ActionsBuilder.create()
            .save(this::save)
            .action("apply", "Применить", this::apply)
            .icon(CommonResources.$.actionSave())
            .cancel(this::close)
            .buildActionsList();

    private TextField title;
    private CheckBox showInNavigation;

    WikiEditor() {
        // editor is assigned inside the builder chain and added with weights 1, 1, so it takes the
        // space left below the form.
        initWidget(UI.containers().vertical()
                .add(UI.toolbar().actions(actions))
                .add(UI.form()
                        .labelWidth(150)
                        .fieldWidth(300)
                        .field("Заголовок статьи", title = new TextField())
                        .field("Отображать в навигации", showInNavigation = new CheckBox()))
                .add((editor = createEditor()).asWidget(), 1, 1)
                .build());
    }

    @Override
    public HandlerRegistration addCancelHandler(CancelEvent.CancelEventHandler handler) {
        return addHandler(handler, CancelEvent.TYPE);
    }

    @Override
    public HandlerRegistration addAfterSaveHandler(AfterSaveEvent.AfterSaveEventHandler<WikiPageEntity> handler) {
        return addHandler(handler, AfterSaveEvent.TYPE);
    }

    public WikiPageEntity getArticle() {
        return article;
    }

    public void setArticle(WikiPageEntity article) {
        this.article = article;
        syncView();
    }

    private Editor createEditor() {
        // This is the single place that chooses the Editor implementation.
        return new CKEditor();
    }

    private void close() {
        fireEvent(new CancelEvent());
    }

    private void apply() {
        syncModel();
        // Apply persists the page without firing any event, so the form stays open and listeners
        // are not told.
        WikiRest.$.savePage(article);
    }

    private void save() {
        syncModel();
        // Listeners receive the same article object that was just modified.
        AfterSaveEvent.fire(this, article);
    }

    private void syncView() {
        title.setText(article.getTitle());
        showInNavigation.setValue(article.isLinked());
        editor.setValue(article.getContent());
    }

    private void syncModel() {
        // The article's fields are overwritten in place, so anyone holding the same reference sees
        // the edits once save or apply has run.
        article.setTitle(title.getText());
        article.setLinked(showInNavigation.getValue());
        article.setContent(editor.getValue());
    }
}
