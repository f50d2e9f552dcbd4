/*
 * Builds and shows a modal GXT dialog that lists items of type T in a tree and reports which ones
 * the user picks. The fluent setters only record options. build() reads them all at once to create
 * a fresh store, tree, layout and dialog, so later changes do not reach a built dialog, except the
 * add-button caption. Each time the dialog is shown, items are pulled from the values source,
 * filtered and put into the store. On hide, the selection is saved and hide, then selection or
 * cancel events go through a private bus to onSelect, onCancel and onHide subscribers.
 */
package ru.ralvotec.abi.common.gwt.client.widgets.dialog;

import com.google.common.base.Supplier;
import com.google.common.collect.FluentIterable;
import com.google.gwt.dom.client.Element;
import com.google.gwt.event.dom.client.DoubleClickEvent;
import com.google.gwt.event.dom.client.DoubleClickHandler;
import com.google.gwt.event.logical.shared.HasSelectionHandlers;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.event.shared.SimpleEventBus;
import com.google.gwt.user.client.ui.HTML;
import com.sencha.gxt.core.client.Style;
import com.sencha.gxt.core.client.ValueProvider;
import com.sencha.gxt.data.shared.LabelProvider;
import com.sencha.gxt.data.shared.ModelKeyProvider;
import com.sencha.gxt.data.shared.StringLabelProvider;
import com.sencha.gxt.data.shared.TreeStore;
import com.sencha.gxt.widget.core.client.ContentPanel;
import com.sencha.gxt.widget.core.client.Dialog;
import com.sencha.gxt.widget.core.client.button.TextButton;
import com.sencha.gxt.widget.core.client.container.SimpleContainer;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.event.DialogHideEvent;
import com.sencha.gxt.widget.core.client.event.SelectEvent;
import com.sencha.gxt.widget.core.client.event.ShowEvent;
import com.sencha.gxt.widget.core.client.tree.Tree;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import ru.ralvotec.abi.common.gwt.client.data.StringKeyProvider;
import ru.ralvotec.abi.common.gwt.client.widgets.form.AbstractFormEditor;
import ru.ralvotec.common.gwt.client.events.CancelEvent;
import ru.ralvotec.common.gwt.shared.future.Future;
import ru.ralvotec.rest.gwt.client.FutureRestService;

public class AbstractSelectDialog<T> {
    private TreeStore<T> store;
    /**
     * Tree selection captured when the dialog hides; it stays null until the first hide.
     */
    private List<T> selected;

    /**
     * Event source of its own for onSelect, onCancel and onHide subscribers, separate from the
     * dialog's handlers; one instance serves every dialog this builder builds.
     */
    private class Handlers implements HasSelectionHandlers<List<T>>, CancelEvent.HasCancelEventHandlers, DialogHideEvent.HasDialogHideHandlers {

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
        public HandlerRegistration addDialogHideHandler(DialogHideEvent.DialogHideHandler handler) {
            return eventBus.addHandler(DialogHideEvent.getType(), handler);
        }

        @Override
        public HandlerRegistration addCancelHandler(CancelEvent.CancelEventHandler handler) {
            return eventBus.addHandler(CancelEvent.TYPE, handler);
        }
    }

    private Handlers handlers = new Handlers();
    private Tree<T, String> tree;
    private VerticalLayoutContainer verticalContainer;
    private AbstractFormEditor<T> editor;
    /**
     * By default each item's label is its string form; the tree shows whatever this provider
     * returns.
     */
    private LabelProvider<T> labelProvider = new StringLabelProvider<>();
    private Supplier<T> newInstanceProvider;
    private Supplier<AbstractFormEditor<T>> editorProvider;
    private String addButtonTitle = "Создать...";
    private TextButton addButton;
    /**
     * The raw cast lets the default key provider serve any T; key() must be called before build(),
     * because the store takes the provider when it is created.
     */
    @SuppressWarnings("unchecked")
    private ModelKeyProvider<T> keyProvider = (ModelKeyProvider) new StringKeyProvider();
    /**
     * Values source that receives a callback and must pass it the item list, at once or later;
     * onDialogShow calls it on every show, so it must be set before the dialog is shown.
     */
    private Consumer<Consumer<List<T>>> valuesConsumer;
    private Predicate<T> filter;
    private boolean closable = true;
    private String info;
    private String title;
    private int infoHeight;
    private int height = 600;
    private int width = 400;
    private boolean multiSelect = true;
    /**
     * fastSelect closes the dialog as soon as a choice is made and drops the OK button;
     * doubleClick makes that choice a double-click on a node instead of a plain selection.
     */
    private boolean fastSelect, doubleClick;

    private AbstractSelectDialog() {
    }

    /**
     * Opens an inline editor for a new item below the tree. The editor is created once per builder
     * and reused. After each save the item goes into the current store, so it shows up without a
     * reload. Close only detaches the editor, and the next click adds it back. newModelInstance
     * must be set whenever an editor provider is, since each click takes a fresh item from it.
     */
    private void onAdd(SelectEvent e) {
        if (editor == null) {
            editor = editorProvider.get();
            editor.addAfterSaveHandler(event -> {
                store.add(event.getItem());
            });
            editor.addButton(new TextButton("Закрыть", event -> editor.removeFromParent()));
        }
        // Full width and 80 px high, below the tree panel.
        verticalContainer.add(editor, new VerticalLayoutContainer.VerticalLayoutData(1, 80));
        verticalContainer.forceLayout();
        T newItem = newInstanceProvider.get();
        editor.driver().edit(newItem);
    }

    private void onDialogShow(ShowEvent event) {
        // Reloads on every show, so reopening the dialog shows current data.
        valuesConsumer.accept(this::onValuesLoaded);
    }

    /**
     * Replaces the whole store content, so a second load does not duplicate items; with 5 loaded
     * items of which 2 fail the filter, the tree shows 3.
     */
    private void onValuesLoaded(List<T> result) {
        store.clear();
        if (filter != null) {
            result = FluentIterable.from(result).filter(filter::test).toList();
        }
        store.add(result);
    }

    /**
     * Returns false for an empty selection so the caller can report a cancel instead.
     */
    private boolean fireSelectionEvent() {
        List<T> selected = tree.getSelectionModel().getSelection();
        if (!selected.isEmpty()) {
            SelectionEvent.fire(handlers, selected);
            return true;
        }
        return false;
    }

    private void fireCancelEvent() {
        handlers.fireEvent(new CancelEvent());
    }

    private void fireHideEvent(Dialog.PredefinedButton button) {
        handlers.fireEvent(new DialogHideEvent(button));
    }

    public Dialog build() {
        Dialog dialog = new Dialog();
        dialog.setWidth(width);
        dialog.setHeight(height);
        dialog.setModal(true);
        dialog.setHeadingText(title);
        // Every hide stores the selection and fires the hide event first, then exactly one of
        // selection or cancel. Outside fast-select mode only OK can lead to a selection event. In
        // fast-select mode any hide with at least one selected item fires it. An empty selection
        // always ends in cancel.
        dialog.addDialogHideHandler(new DialogHideEvent.DialogHideHandler() {
            @Override
            public void onDialogHide(DialogHideEvent event) {
                selected = tree.getSelectionModel().getSelectedItems();
                fireHideEvent(event.getHideButton());
                if (!fastSelect && !Dialog.PredefinedButton.OK.equals(event.getHideButton())) {
                    fireCancelEvent();
                } else {
                    if (!fireSelectionEvent()) {
                        fireCancelEvent();
                    }
                }
            }
        });

        // Creates the OK and Cancel buttons that the code below looks up with getButton.
        dialog.setPredefinedButtons(Dialog.PredefinedButton.OK, Dialog.PredefinedButton.CANCEL);
        dialog.setHideOnButtonClick(true);
        store = new TreeStore<>(keyProvider);
        // Read-only value provider: the tree only displays labels, so setValue does nothing.
        tree = new Tree<>(store, new ValueProvider<T, String>() {
            public String getValue(T object) {
                return labelProvider.getLabel(object);
            }

            public void setValue(T object, String value) {
            }

            public String getPath() {
                return "name";
            }
        });
        // In plain fast-select mode the first selection closes the dialog, and the hide handler
        // then reports it.
        tree.getSelectionModel().addSelectionHandler(e -> {
            if (fastSelect && !doubleClick) {
                dialog.hide();
            }
        });
        // Keeps OK enabled only while something is selected, so OK cannot confirm an empty choice.
        tree.getSelectionModel().addSelectionChangedHandler(e -> {
            TextButton ok = dialog.getButton(Dialog.PredefinedButton.OK);
            if (ok != null) {
                ok.setEnabled(!e.getSelection().isEmpty());
            }
        });
        // SIMPLE lets clicks toggle items one by one for a multiple choice; SINGLE keeps one item.
        tree.getSelectionModel().setSelectionMode(multiSelect ? Style.SelectionMode.SIMPLE : Style.SelectionMode.SINGLE);
        if (doubleClick) {
            tree.addDomHandler((DoubleClickHandler) doubleClickEvent -> {
                // Only a double-click that lands on a tree node closes the dialog; clicks on empty
                // space are ignored.
                Element elem = doubleClickEvent.getNativeEvent().getEventTarget().cast();
                Tree.TreeNode<T> node = tree.findNode(elem);
                if (node != null) {
                    dialog.hide();
                }
            }, DoubleClickEvent.getType());
        }
        verticalContainer = new VerticalLayoutContainer();
        // Optional block above the tree, rendered as HTML, with infoHeight as its layout height.
        if (info != null) {
            HTML infoHtml = new HTML();
            infoHtml.setHTML(info);
            SimpleContainer infoContainer = new SimpleContainer();
            infoContainer.add(infoHtml);
            verticalContainer.add(infoContainer, new VerticalLayoutContainer.VerticalLayoutData(1, infoHeight));
        }
        ContentPanel simpleContainer = new ContentPanel();
        simpleContainer.setHeaderVisible(false);
        simpleContainer.add(tree);
        // The tree panel takes the remaining height.
        verticalContainer.add(simpleContainer, new VerticalLayoutContainer.VerticalLayoutData(1, 1));
        dialog.add(verticalContainer);
        dialog.addShowHandler(this::onDialogShow);
        // OK starts disabled until the selection handler enables it.
        dialog.getButton(Dialog.PredefinedButton.OK).setEnabled(false);
        // The add button is always created so addButtonTitle can rename it, then taken off the bar
        // when no editor provider is set.
        dialog.getButtonBar().add(addButton = new TextButton(addButtonTitle, this::onAdd));
        if (editorProvider == null) {
            dialog.getButtonBar().remove(addButton);
        }
        dialog.setClosable(closable);
        // A non-closable dialog also drops its Cancel button, not only the header close tool.
        if (!closable) {
            TextButton cancel = dialog.getButton(Dialog.PredefinedButton.CANCEL);
            cancel.removeFromParent();
        }
        if (fastSelect) {
            dialog.getButton(Dialog.PredefinedButton.OK).removeFromParent();
        }
        return dialog;
    }

    /**
     * Builders are made only here, since the constructor is private.
     */
    public static <T> AbstractSelectDialog<T> create() {
        return new AbstractSelectDialog<>();
    }

    /**
     * Each call adds another subscriber, and each one receives the selected list.
     */
    public AbstractSelectDialog<T> onSelect(Consumer<List<T>> consumer) {
        handlers.addSelectionHandler(e -> {
            consumer.accept(e.getSelectedItem());
        });
        return this;
    }

    public AbstractSelectDialog<T> onCancel(CancelEvent.CancelEventHandler handler) {
        handlers.addCancelHandler(handler);
        return this;
    }

    public AbstractSelectDialog<T> onHide(DialogHideEvent.DialogHideHandler handler) {
        handlers.addDialogHideHandler(handler);
        return this;
    }

    public void show() {
        build().show();
    }

    public AbstractSelectDialog<T> label(LabelProvider<T> labelProvider) {
        this.labelProvider = labelProvider;
        return this;
    }

    public AbstractSelectDialog<T> key(ModelKeyProvider<T> keyProvider) {
        this.keyProvider = keyProvider;
        return this;
    }

    public AbstractSelectDialog<T> newModelInstance(Supplier<T> newInstanceProvider) {
        this.newInstanceProvider = newInstanceProvider;
        return this;
    }

    public AbstractSelectDialog<T> editor(Supplier<AbstractFormEditor<T>> editorProvider) {
        this.editorProvider = editorProvider;
        return this;
    }

    public AbstractSelectDialog<T> title(String title) {
        this.title = title;
        return this;
    }

    public AbstractSelectDialog<T> addButtonTitle(String title) {
        // the button only exists after build()
        this.addButtonTitle = title;
        if (this.addButton != null) {
            this.addButton.setText(title);
        }
        return this;
    }

    /**
     * Generic source: the consumer gets a callback and calls it with the items when they are
     * ready.
     */
    public AbstractSelectDialog<T> values(Consumer<Consumer<List<T>>> consumer) {
        this.valuesConsumer = consumer;
        return this;
    }

    public AbstractSelectDialog<T> values(List<T> values) {
        // A fixed list handed over on every show; filtering builds a new list and leaves this one
        // as it is.
        this.valuesConsumer = c -> c.accept(values);
        return this;
    }

    /**
     * Calls the service method on every show. Only success is handled, so on failure the store
     * keeps what it held, which is nothing on the first show.
     */
    public <S extends FutureRestService> AbstractSelectDialog<T> values(S service, Function<S, Future<List<T>>> serviceMethod) {
        this.valuesConsumer = c -> {
            serviceMethod.apply(service).success(c);
        };
        return this;
    }

    public AbstractSelectDialog<T> filter(Predicate<T> filter) {
        this.filter = filter;
        return this;
    }

    public AbstractSelectDialog<T> closable(boolean close) {
        this.closable = close;
        return this;
    }

    public AbstractSelectDialog<T> info(String info, int height) {
        this.info = info;
        this.infoHeight = height;
        return this;
    }

    public AbstractSelectDialog<T> height(int height) {
        this.height = height;
        return this;
    }

    public AbstractSelectDialog<T> width(int width) {
        this.width = width;
        return this;
    }

    public AbstractSelectDialog<T> singleSelect() {
        this.multiSelect = false;
        return this;
    }

    /**
     * Always turns fast-select on; the argument only chooses between plain selection and
     * double-click.
     */
    public AbstractSelectDialog<T> fastSelect(boolean dblClick) {
        this.doubleClick = dblClick;
        this.fastSelect = true;
        return this;
    }

    public List<T> getSelected() {
        return selected;
    }
}
