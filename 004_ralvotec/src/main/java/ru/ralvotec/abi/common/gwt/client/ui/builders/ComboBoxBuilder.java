/*
 * Builds a GXT ComboBox from settings collected by chained calls, and nothing is created until
 * build(). Data comes either from a proxy and ListLoader set by one of the rest methods or from a
 * fixed list given to values(). build() creates the store from the current key provider, picks the
 * widget kind from onCreate, onSelect or neither, and then wires the load and selection handlers.
 */
package ru.ralvotec.abi.common.gwt.client.ui.builders;

import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.sencha.gxt.cell.core.client.form.ComboBoxCell;
import com.sencha.gxt.data.client.loader.RpcProxy;
import com.sencha.gxt.data.shared.LabelProvider;
import com.sencha.gxt.data.shared.ListStore;
import com.sencha.gxt.data.shared.ModelKeyProvider;
import com.sencha.gxt.data.shared.StringLabelProvider;
import com.sencha.gxt.data.shared.loader.DataProxy;
import com.sencha.gxt.data.shared.loader.FilterPagingLoadConfig;
import com.sencha.gxt.data.shared.loader.ListLoadConfig;
import com.sencha.gxt.data.shared.loader.ListLoadResultBean;
import com.sencha.gxt.data.shared.loader.ListLoader;
import com.sencha.gxt.data.shared.loader.LoadResultListStoreBinding;
import com.sencha.gxt.widget.core.client.ListView;
import com.sencha.gxt.widget.core.client.form.ComboBox;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import ru.ralvotec.abi.common.gwt.client.data.FunctionalKeyProvider;
import ru.ralvotec.abi.common.gwt.client.data.StringKeyProvider;
import ru.ralvotec.abi.common.gwt.client.resources.DefaultActionComboBoxAppearance;
import ru.ralvotec.abi.common.gwt.client.resources.PlusActionComboBoxAppearance;
import ru.ralvotec.abi.common.gwt.client.widgets.ActionComboBox;
import ru.ralvotec.common.gwt.shared.future.Future;
import ru.ralvotec.rest.gwt.client.FutureRestService;

public class ComboBoxBuilder<T> implements Builder<ComboBox<T>> {

	private ListStore<T> store;
	/**
	 * Defaults that stay in effect unless label() or key() replace them before build().
	 */
	protected LabelProvider<T> labelProvider = new StringLabelProvider<>();
	private ModelKeyProvider<T> keyProvider = new StringKeyProvider<>();
	private DataProxy<ListLoadConfig, ListLoadResultBean<T>> proxy;
	private ListLoader<ListLoadConfig, ListLoadResultBean<T>> loader;
	private Runnable onCreate;
	private Consumer<Consumer<T>> onSelect;
	/**
	 * Holds the widget from the latest build(); the private onSelected(T) sets values on it.
	 */
	private ComboBox<T> comboBox = null;
	private List<T> values;
	private Consumer<T> onSelected;
	private ListView<T, T> view;

	/**
	 * Each load ignores the load config and calls the function on the given service again,
	 * wrapping the returned list for the loader. Any rest method replaces the proxy and loader set
	 * before it.
	 */
	public <S extends FutureRestService> ComboBoxBuilder<T> rest(S service, Function<S, Future<List<T>>> function) {
		proxy = new RpcProxy<ListLoadConfig, ListLoadResultBean<T>>() {
			@Override
			public void load(ListLoadConfig loadConfig, AsyncCallback<ListLoadResultBean<T>> callback) {
				Future<List<T>> result = function.apply(service);
				result.map(ListLoadResultBean::new).delegate(callback);
			}
		};
		loader = new ListLoader<>(proxy);
		return this;
	}
	
	public ComboBoxBuilder<T> restFiltered(Function<String, Future<List<T>>> function) {
		proxy = new RpcProxy<ListLoadConfig, ListLoadResultBean<T>>() {
			@Override
			public void load(ListLoadConfig loadConfig, AsyncCallback<ListLoadResultBean<T>> callback) {
				// The function receives the value of the first filter only, or null when the
				// config has no filters or is not a filter-paging config.
				String cfg = null;
				if (loadConfig instanceof FilterPagingLoadConfig) {
					FilterPagingLoadConfig filterPagingLoadConfig = (FilterPagingLoadConfig) loadConfig;
					if (!filterPagingLoadConfig.getFilters().isEmpty()) {
						cfg = filterPagingLoadConfig.getFilters().get(0).getValue();
					}
				}
				Future<List<T>> result = function.apply(cfg);
				result.map(ListLoadResultBean::new).delegate(callback);
			}
		};
		loader = new ListLoader<>(proxy);
		return this;
	}

	public ComboBoxBuilder<T> rest(Supplier<Future<List<T>>> supplier) {
		proxy = new RpcProxy<ListLoadConfig, ListLoadResultBean<T>>() {
			@Override
			public void load(ListLoadConfig loadConfig, AsyncCallback<ListLoadResultBean<T>> callback) {
				Future<List<T>> values = supplier.get();
				values.map(ListLoadResultBean::new).delegate(callback);
			}
		};
		loader = new ListLoader<>(proxy);
		return this;
	}

	public ComboBoxBuilder<T> key(Function<T, ?> keyProvider) {
		this.keyProvider = new FunctionalKeyProvider(keyProvider);
		return this;
	}

	@Override
	public ComboBox<T> build() {
		// The store is created here, so key() must be called before build() to take effect; each
		// build makes a new store and widget.
		store = new ListStore<T>(keyProvider);
		if (view != null) {
			view.setStore(store);
		}

		// onCreate wins over onSelect when both are set; either gives an ActionComboBox whose
		// select handler runs the action, with the plus appearance for onCreate and the default
		// one for onSelect.
		if (onCreate != null) {
			ActionComboBox<T> actionComboBox = view == null ? new ActionComboBox<T>(store, labelProvider, new PlusActionComboBoxAppearance())
					: new ActionComboBox<T>(store, labelProvider, view, new PlusActionComboBoxAppearance());
			comboBox = actionComboBox;
			actionComboBox.addSelectHandler(e -> onCreate.run());
		} else if (onSelect != null) {
			ActionComboBox<T> actionComboBox = view == null ? new ActionComboBox<T>(store, labelProvider, new DefaultActionComboBoxAppearance())
					: new ActionComboBox<T>(store, labelProvider, view, new DefaultActionComboBoxAppearance());
			comboBox = actionComboBox;
			// The onSelect consumer receives a callback; when it is given an item, that item
			// becomes the combo box value.
			actionComboBox.addSelectHandler(e -> onSelect.accept(this::onSelected));
		} else {
			comboBox = view == null ? new ComboBox<T>(store, labelProvider) : new ComboBox<T>(store, labelProvider, view);
		}
		comboBox.setStore(store);
		// The box accepts typing with type-ahead, and TriggerAction.ALL makes the trigger query
		// all items rather than the typed text.
		comboBox.setEditable(true);
		comboBox.setTypeAhead(true);
		comboBox.setTriggerAction(ComboBoxCell.TriggerAction.ALL);
		// A configured loader takes precedence and values() is then ignored; the binding copies
		// each load result into the store.
		if (loader != null) {
			loader.addLoadHandler(new LoadResultListStoreBinding<ListLoadConfig, T, ListLoadResultBean<T>>(store));
			comboBox.setLoader(loader);			
		} else if (values != null) {
			store.addAll(values);
		}
		
		if (onSelected != null) {
			comboBox.addSelectionHandler(new SelectionHandler<T>() {
				@Override
				public void onSelection(SelectionEvent<T> event) {
					// The field is read when the event fires, so a later onSelected() call changes
					// the consumer for boxes already built.
					ComboBoxBuilder.this.onSelected.accept(event.getSelectedItem());
				}
			});
		}

		return comboBox;
	}

	public ComboBoxBuilder<T> label(LabelProvider<T> labelProvider) {
		this.labelProvider = labelProvider;
		return this;
	}


	public ComboBoxBuilder<T> onCreate(Runnable onCreate) {
		this.onCreate = onCreate;
		return this;
	}

	public ComboBoxBuilder<T> onSelect(Consumer<Consumer<T>> onSelect) {
		this.onSelect = onSelect;
		return this;
	}

	/**
	 * Arrays.asList wraps the varargs array; with no arguments the store stays empty.
	 */
	public ComboBoxBuilder<T> values(T... values) {
		this.values = Arrays.asList(values);
		return this;
	}

	public ComboBoxBuilder<T> onSelected(Consumer<T> onSelected) {
		this.onSelected = onSelected;
		return this;
	}
	
	public ComboBoxBuilder<T> listView(ListView<T, T> view) {
		this.view = view;
		return this;
	}
	
	private void onSelected(T m) {
		comboBox.setValue(m);
	}

}
