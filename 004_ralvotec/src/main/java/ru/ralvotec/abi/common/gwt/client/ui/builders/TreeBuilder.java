/*
 * Builds a GXT Tree widget from fluent settings. rest() wraps a service call in a data proxy and a
 * tree loader. key() and label() set how nodes are identified and shown, and build() makes a new
 * store and wires the loader, label and selection callback to it. The loader reads the hasChidren
 * predicate each time it is asked, so hasChidren() may be called before or after rest(). key() and
 * any other settings must come before build(), which reads the fields only at that moment.
 */
package ru.ralvotec.abi.common.gwt.client.ui.builders;

import com.sencha.gxt.data.shared.ModelKeyProvider;
import com.sencha.gxt.data.shared.TreeStore;
import com.sencha.gxt.data.shared.loader.ChildTreeStoreBinding;
import com.sencha.gxt.data.shared.loader.DataProxy;
import com.sencha.gxt.data.shared.loader.TreeLoader;
import com.sencha.gxt.widget.core.client.tree.Tree;

import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import ru.ralvotec.abi.common.gwt.client.data.DataProxies;
import ru.ralvotec.abi.common.gwt.client.data.ValueProviders;
import ru.ralvotec.common.gwt.shared.future.Future;
import ru.ralvotec.common.shared.util.SafeUtils;
import ru.ralvotec.rest.gwt.client.FutureRestService;

public class TreeBuilder<T> implements Builder<Tree<T, String>> {

    private TreeStore<T> store;
    private Function<T, String> labelProvider = SafeUtils::toString;
    private ModelKeyProvider<T> keyProvider;
    private DataProxy<T, List<T>> proxy;
    private TreeLoader<T> loader;
    private Predicate<T> hasChidren;
    private Consumer<T> onSelected;

    public <S extends FutureRestService> TreeBuilder<T> rest(S service, BiFunction<S, T, Future<List<T>>> call) {
        proxy = DataProxies.rpc(service, call);
        loader = new TreeLoader<T>(proxy) {
            @Override
            public boolean hasChildren(T parent) {
                // With no predicate every node is treated as childless.
                return hasChidren != null ? hasChidren.test(parent) : false;
            }
        };
        return this;
    }

    public TreeBuilder<T> key(ModelKeyProvider<T> key) {
        keyProvider = key;
        return this;
    }

    @Override
    public Tree<T, String> build() {
        // Each build gets a new store, identified through the provider given to key().
        store = new TreeStore<>(keyProvider);
        Tree<T, String> tree = new Tree<>(store, ValueProviders.<T, String>readOnly(labelProvider));
        // The selection handler is added only when a callback was set, so items can be selected
        // without any listener.
        if (onSelected != null)
            tree.getSelectionModel().addSelectionHandler((e) -> onSelected.accept(e.getSelectedItem()));
        if (loader != null) {
            tree.setLoader(loader);
            // ChildTreeStoreBinding puts each loaded list under the parent it was requested for,
            // or at root level when that parent is null.
            loader.addLoadHandler(new ChildTreeStoreBinding<>(store));
        }
        return tree;
    }

    public TreeBuilder<T> label(Function<T, String> labelProvider) {
        this.labelProvider = labelProvider;
        return this;
    }

    public TreeBuilder<T> hasChidren(Predicate<T> hasChidren) {
        this.hasChidren = hasChidren;
        return this;
    }

    public TreeBuilder<T> onSelected(Consumer<T> onSelected) {
        this.onSelected = onSelected;
        return this;
    }

}
