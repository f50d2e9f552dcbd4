/*
 * Shows a modal dialog with a tree of entities loaded from a REST repository, from which the user
 * picks one or more; callers set it up through chained setters. Each time the dialog is shown, the
 * store is reloaded from rest.findAll(), and OK stays disabled until something is selected. When
 * the dialog hides it fires a hide event, then either the selection or a cancel event, on a
 * private event bus. The create button builds a form editor once from editorProvider, embeds it
 * under the tree, and opens it on a fresh object from newInstanceProvider; each item the editor
 * saves is added to the tree. The rest, label, newModelInstance and editor settings must be made
 * before show() or a click on create.
 */
package ru.ralvotec.abi.modules.security.gwt.client.views;

import com.google.common.base.Supplier;
import com.google.gwt.event.logical.shared.HasSelectionHandlers;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.event.shared.SimpleEventBus;
import com.sencha.gxt.core.client.ValueProvider;
import com.sencha.gxt.data.shared.LabelProvider;
import com.sencha.gxt.data.shared.ModelKeyProvider;
import com.sencha.gxt.data.shared.TreeStore;
import com.sencha.gxt.widget.core.client.ContentPanel;
import com.sencha.gxt.widget.core.client.Dialog;
import com.sencha.gxt.widget.core.client.button.TextButton;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.event.HideEvent;
import com.sencha.gxt.widget.core.client.event.SelectEvent;
import com.sencha.gxt.widget.core.client.event.ShowEvent;
import com.sencha.gxt.widget.core.client.selection.SelectionChangedEvent;
import com.sencha.gxt.widget.core.client.tree.Tree;

import java.util.List;

import ru.ralvotec.abi.common.gwt.client.rpc.JpaRepositoryRest;
import ru.ralvotec.abi.data.model.BaseModel;
import ru.ralvotec.common.gwt.client.events.CancelEvent;

/**
 * Диалог позволяющий выбирать произвольные сущности разных категорий.
 * Может включать работу с редактором меняющим отображение в процессе работы а может быть и без него.
 */
@Deprecated
public class AbstractSelectDialog<T extends BaseModel> {

    private Dialog dialog;
    private TreeStore<T> store;
    /**
     * A private event bus for the callers' onSelect, onCancel and onHide handlers, kept apart from
     * the dialog's own handlers.
     */
    private Handlers handlers = new Handlers();
    private Tree<T, String> tree;
    private VerticalLayoutContainer verticalContainer;

    /**
     * Null until the first click on create; from then on the same editor is reused.
     */
    private AbstractFormEditor<T> editor;
    private LabelProvider<T> labelProvider;
    private Supplier<T> newInstanceProvider;
    private Supplier<AbstractFormEditor<T>> editorProvider;
    /**
     * Read only once, when the button is built; addButtonTitle() later changes the button text
     * directly, and this field keeps its initial value.
     */
    private String addButtonTitle = "Создать...";
    private TextButton addButton;
    private JpaRepositoryRest<T> rest;

    public AbstractSelectDialog() {
        dialog = new Dialog();
        dialog.setWidth(400);
        dialog.setHeight(600);
        dialog.setModal(true);
        // Every close fires a hide event; selection is published only when OK closed the dialog
        // and something is selected, and any other close fires a cancel event.
        dialog.addDialogHideHandler(event -> {
            handlers.fireEvent(new HideEvent());
            if (event.getHideButton() == Dialog.PredefinedButton.OK) {
                List<T> selection = tree.getSelectionModel().getSelection();
                if (!selection.isEmpty()) {
                    SelectionEvent.fire(handlers, selection);
                }
            } else {
                handlers.fireEvent(new CancelEvent());
            }
        });
        dialog.setPredefinedButtons(Dialog.PredefinedButton.OK, Dialog.PredefinedButton.CANCEL);
        // Makes clicks on OK and Cancel hide the dialog, and that hide is what drives the hide
        // handler above.
        dialog.setHideOnButtonClick(true);

        // Keys items by their id as a string, so every item must have a non-null id, and two items
        // with the same id collide in the store.
        store = new TreeStore<>(new ModelKeyProvider<T>() {
            @Override
            public String getKey(T item) {
                return ((BaseModel) item).getId().toString();
            }
        });
        // Labels are read from labelProvider whenever a node is rendered, so label() must be set
        // before the tree draws any item. setValue does nothing because the tree never edits
        // items.
        tree = new Tree<>(store, new ValueProvider<T, String>() {
            @Override
            public String getValue(T object) {
                return labelProvider.getLabel(object);
            }

            @Override
            public void setValue(T object, String value) {
            }

            @Override
            public String getPath() {
                return "name";
            }

        });
        // Keeps OK enabled only while the selection is non-empty.
        tree.getSelectionModel().addSelectionChangedHandler(this::onSelectionChange);

        ContentPanel simpleContainer = new ContentPanel();
        simpleContainer.setHeaderVisible(false);
        verticalContainer = new VerticalLayoutContainer();
        // The tree fills the whole width and all the remaining height; the editor added later uses
        // the full width and its own height (-1).
        verticalContainer.add(tree, new VerticalLayoutContainer.VerticalLayoutData(1, 1));
        simpleContainer.add(verticalContainer);
        dialog.add(simpleContainer);
        dialog.addShowHandler(this::onDialogShow);
        // Starts disabled because nothing is selected when the dialog first appears.
        dialog.getButton(Dialog.PredefinedButton.OK).setEnabled(false);

        // Kept in a field so that addButtonTitle() can rename the button after construction.
        dialog.getButtonBar().add(addButton = new TextButton(addButtonTitle, this::onAdd));
    }

    /*
    создать новый объект и не сохранять, ждать регистрации формы изменений
     */
    private void onAdd(SelectEvent selectEvent) {
        // The handlers are registered only the first time the editor is built, so repeated clicks
        // do not add duplicate after-save handlers.
        if (editor == null) {
            editor = editorProvider.get();
            editor.addAfterSaveHandler(e -> {
                // Puts the saved result, as returned by the server, into the tree.
                store.add(e.getItem());
            });
            editor.addButton(new TextButton("Закрыть", e -> {
                // Only detaches the editor; the instance stays for the next click on create.
                editor.removeFromParent();
            }));
        }
        // forceLayout recomputes the container, so the tree gives up height to the editor that was
        // just added.
        verticalContainer.add(editor, new VerticalLayoutContainer.VerticalLayoutData(1, -1));
        verticalContainer.forceLayout();
        // Each click starts the editor on a new object, replacing whatever it showed before.
        T object = newInstanceProvider.get();
        editor.edit(object);
    }

    private void onSelectionChange(SelectionChangedEvent<T> e) {
        dialog.getButton(Dialog.PredefinedButton.OK).setEnabled(!e.getSelection().isEmpty());
    }

    private void onDialogShow(ShowEvent e) {
        // Only the success path updates the store; it is cleared first, so the tree shows exactly
        // the server's list.
        rest.findAll().success(result -> {
            store.clear();
            store.add(result);
        });
    }

    /**
     * Lets T be inferred from the target type, or fixed later through editor().
     */
    public static <T extends BaseModel> AbstractSelectDialog<T> create() {
        return new AbstractSelectDialog<>();
    }

    /**
     * The setters return this so they can be chained before show().
     */
    public AbstractSelectDialog<T> onSelect(SelectionHandler<List<T>> handler) {
        handlers.addSelectionHandler(handler);
        return this;
    }

    public AbstractSelectDialog<T> onCancel(CancelEvent.CancelEventHandler handler) {
        handlers.addCancelHandler(handler);
        return this;
    }

    public AbstractSelectDialog<T> onHide(HideEvent.HideHandler handler) {
        handlers.addHideHandler(handler);
        return this;
    }

    public void show() {
        dialog.show();
    }

    public AbstractSelectDialog<T> label(LabelProvider<T> labelProvider) {
        this.labelProvider = labelProvider;
        return this;
    }

    public AbstractSelectDialog<T> newModelInstance(Supplier<T> newInstanceProvider) {
        this.newInstanceProvider = newInstanceProvider;
        return this;
    }

    /**
     * The editor fixes the model type of a dialog made by create() without a target type.
     */
    @SuppressWarnings("unchecked")
    public <E extends BaseModel> AbstractSelectDialog<E> editor(Supplier<AbstractFormEditor<E>> editorProvider) {
        AbstractSelectDialog<E> self = (AbstractSelectDialog<E>) this;
        self.editorProvider = editorProvider;
        return self;
    }

    public AbstractSelectDialog<T> title(String title) {
        dialog.setHeadingText(title);
        return this;
    }

    /**
     * Must be called after construction, because it renames the button that already exists.
     */
    public AbstractSelectDialog<T> addButtonTitle(String title) {
        addButton.setText(title);
        return this;
    }

    public AbstractSelectDialog<T> rest(JpaRepositoryRest<T> rest) {
        this.rest =rest;
        return this;
    }

    /**
     * Implements the three handler-source interfaces so it can serve as the source for
     * SelectionEvent.fire and can register all three kinds of handler on a single SimpleEventBus.
     */
    private class Handlers implements
            HasSelectionHandlers<List<T>>,
            CancelEvent.HasCancelEventHandlers,
            HideEvent.HasHideHandlers {

        private EventBus eventBus = new SimpleEventBus();

        @Override
        public void fireEvent(GwtEvent<?> event) {
            eventBus.fireEvent(event);
        }

        @Override
        public HandlerRegistration addSelectionHandler(SelectionHandler<List<T>> handler) {
            return eventBus.addHandler(SelectionEvent.getType(), handler);
        }

        @Override
        public HandlerRegistration addHideHandler(HideEvent.HideHandler handler) {
            return eventBus.addHandler(HideEvent.getType(), handler);
        }

        @Override
        public HandlerRegistration addCancelHandler(CancelEvent.CancelEventHandler handler) {
            return eventBus.addHandler(CancelEvent.TYPE, handler);
        }
    }
}
