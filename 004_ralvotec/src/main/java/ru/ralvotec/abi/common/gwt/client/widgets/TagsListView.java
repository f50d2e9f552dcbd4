/*
 * Keeps a flow panel of tags in step with a ListStore: every store event and every handler setter
 * rebuilds the whole panel from store.getAll(). Each tag shows its label and, when a remove
 * handler is set, a cross link. Each optional handler receives a callback that changes the store,
 * and the store event that follows redraws the panel.
 */
package ru.ralvotec.abi.common.gwt.client.widgets;

import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.InlineLabel;
import com.sencha.gxt.data.shared.ListStore;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Список значений в виде меток. Метка удаляется через обработчик удаления, который по завершении вызывает
 * переданный ему callback; ссылки "Добавить..." (выбор существующих значений) и "Создать..." (новое значение)
 * показываются, если заданы их обработчики, и добавляют полученные значения в хранилище.
 */
public class TagsListView<M> extends Composite {

    private final ListStore<M> store;

    private final Function<M, String> labelProvider;

    private final FlowPanel panel = new FlowPanel();

    /**
     * Receives a callback that takes a list of chosen items; items already present in the store
     * are skipped.
     */
    private Consumer<Consumer<List<M>>> selectConsumer;

    /**
     * Receives store::add as its callback, so each value passed to it is appended to the store.
     */
    private Consumer<Consumer<M>> addConsumer;

    /**
     * Receives the clicked item and store::remove. The item leaves the store only if the handler
     * calls that callback.
     */
    private BiConsumer<M, Consumer<M>> removeConsumer;

    public TagsListView(ListStore<M> store, Function<M, String> labelProvider) {
        this.store = store;
        this.labelProvider = labelProvider;
        // Every kind of store change triggers a full redraw, so the tags always match the store
        // contents.
        store.addStoreAddHandler(e -> refresh());
        store.addStoreRemoveHandler(e -> refresh());
        store.addStoreClearHandler(e -> refresh());
        store.addStoreDataChangeHandler(e -> refresh());
        store.addStoreUpdateHandler(e -> refresh());
        initWidget(panel);
        // Draws the items already in the store at once, after initWidget has attached the panel.
        refresh();
    }

    public ListStore<M> getStore() {
        return store;
    }

    public void setSelectConsumer(Consumer<Consumer<List<M>>> selectConsumer) {
        this.selectConsumer = selectConsumer;
        // Redraws so the matching link appears or disappears immediately.
        refresh();
    }

    public void setAddConsumer(Consumer<Consumer<M>> addConsumer) {
        this.addConsumer = addConsumer;
        refresh();
    }

    public void setRemoveConsumer(BiConsumer<M, Consumer<M>> removeConsumer) {
        this.removeConsumer = removeConsumer;
        refresh();
    }

    private void refresh() {
        // Rebuilds from scratch on each call, so the work grows with the store size for every
        // single change.
        panel.clear();
        for (M item : store.getAll()) {
            FlowPanel tag = new FlowPanel();
            tag.getElement().getStyle().setProperty("display", "inline-block");
            tag.getElement().getStyle().setProperty("margin", "0 6px 2px 0");
            tag.add(new InlineLabel(labelProvider.apply(item)));
            if (removeConsumer != null) {
                Anchor remove = new Anchor(" \u00d7");
                remove.setTitle("Удалить");
                // item is captured per loop iteration, so each cross removes the item of its own
                // tag.
                remove.addClickHandler(e -> removeConsumer.accept(item, store::remove));
                tag.add(remove);
            }
            panel.add(tag);
        }
        if (selectConsumer != null) {
            Anchor select = new Anchor("Добавить...");
            select.addClickHandler(e -> selectConsumer.accept(items -> {
                for (M item : items) {
                    // findModel matches by the store's key, so an item whose key is already
                    // present is not added again. For example, choosing A and B while A is present
                    // adds only B. Each add fires its own store event and redraw.
                    if (store.findModel(item) == null) {
                        store.add(item);
                    }
                }
            }));
            panel.add(select);
        }
        if (addConsumer != null) {
            Anchor add = new Anchor("Создать...");
            add.getElement().getStyle().setProperty("marginLeft", "6px");
            // The link is added after the select link, with a left margin separating the two.
            add.addClickHandler(e -> addConsumer.accept(store::add));
            panel.add(add);
        }
    }
}
