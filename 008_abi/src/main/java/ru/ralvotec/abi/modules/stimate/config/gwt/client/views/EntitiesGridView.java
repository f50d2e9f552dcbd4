/*
 * Wraps an EntitiesGrid whose columns are loaded asynchronously. The constructor masks the view
 * and asks the RPC adapter for the grid metadata. Only on success does it build the grid, add it
 * to the container, mark the view initialized and notify the registered handlers. Until then
 * getGrid returns null and reload throws, so callers that need the grid register an
 * AfterGridInitializedHandler.
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.client.views;

import com.sencha.gxt.widget.core.client.container.HorizontalLayoutContainer;

import java.util.LinkedList;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.modules.stimate.config.gwt.client.rpc.EntitiesGridRpcAdapter;
import ru.ralvotec.abi.modules.stimate.config.gwt.client.views.widgets.grid.EntitiesGrid;
import ru.ralvotec.abi.modules.stimate.config.gwt.shared.grid.EntitiesGridMetadata;
import ru.ralvotec.abi.modules.stimate.config.gwt.shared.model.Filter;

/**
 * Вид для грида
 *
 */
public class EntitiesGridView extends CompositeLayout {

	private final EntitiesGridRpcAdapter rpc;
	private final HorizontalLayoutContainer container = new HorizontalLayoutContainer();
	private EntitiesGrid grid;
	/**
	 * Created on the first registration; it stays null if no handler is added, a case
	 * fireGridInitialized allows for.
	 */
	private LinkedList<AfterGridInitializedHandler> afterGridInitializedHandlers;
	private boolean initialized;

	public EntitiesGridView(Class<?> entityClass) {
		rpc = new EntitiesGridRpcAdapter(entityClass);
		initWidget(container);
		createGrid();
	}

	private void createGrid() {
		mask("Загрузка полей документа");
		// Only onSuccess is overridden here, and the grid is built nowhere else, so without a
		// successful response no grid is ever created.
		rpc.getGridMetadata(new BaseAsyncCallback<EntitiesGridMetadata>(this) {
			@Override
			public void onSuccess(EntitiesGridMetadata result) {
				super.onSuccess(result);
				EntitiesGrid grid = createGrid(result, rpc);
				grid.setHeight("100%");
				// HorizontalLayoutData(1, 1) gives the grid the container's full width and height.
				container.add(grid, new HorizontalLayoutContainer.HorizontalLayoutData(1, 1));
				forceLayout();
				// The field is set before initialized is set and before the handlers run, so
				// getGrid() inside a handler returns this grid.
				EntitiesGridView.this.grid = grid;
				initialized = true;
				fireGridInitialized();
			}
		});
	}

	protected EntitiesGrid createGrid(EntitiesGridMetadata result, EntitiesGridRpcAdapter rpc) {
		return new EntitiesGrid(result, rpc);
	}

	public void reload(Filter filter) {
		if (!isInitialized())
			throw new RuntimeException("Грид еще не проинициализировался (не загружены поля)");
		// Open editing is cancelled before the filter changes, and the new filter is stored before
		// reloadAll so that the reload uses it.
		getGrid().asAbiGrid().getGridEditing().cancelEditing();
		getRpc().setFilter(filter);
		getGrid().reloadAll();
	}

	protected void fireGridInitialized() {
		if (afterGridInitializedHandlers != null) {
			for (AfterGridInitializedHandler afterGridInitializedHandler : afterGridInitializedHandlers) {
				afterGridInitializedHandler.afterGridInitialized(getGrid());
			}
		}
	}
	
	public EntitiesGrid getGrid() {
		return grid;
	}

	protected EntitiesGridRpcAdapter getRpc() {
		return rpc;
	}

	public void addActionListener(EntitiesGridRpcAdapter.RpcEventListener actionListener) {
		getRpc().addRpcEventListener(actionListener);
	}

	/**
	 * Handlers are called only from fireGridInitialized, which runs in the metadata callback, so a
	 * handler added after that point is not called.
	 */
	public void addAfterGridInitializedHandler(AfterGridInitializedHandler afterGridInitializedHandler) {
		if (afterGridInitializedHandlers == null)
			afterGridInitializedHandlers = new LinkedList<>();
		afterGridInitializedHandlers.add(afterGridInitializedHandler);
	}

	/**
	 * Инициализирован ли грид
	 * @return true, если грид инициализирован
	 */
	public boolean isInitialized() {
		return initialized;
	}

	/**
	 * Обработчик инициализации грида
	 */
	public interface AfterGridInitializedHandler {
		void afterGridInitialized(EntitiesGrid entitiesGrid);
	}
}
