/*
 * Specializes the grid widget for Record rows whose grid is built from metadata fetched
 * asynchronously. createGrid requests that metadata, requires an ID field, builds the grid through
 * the subclass's createGridInternal, and hands it to GridWidget's callback. rebuildGrid later
 * swaps in a grid built from new metadata and places it through setContent.
 */
package ru.ralvotec.abi.modules.stimate.dashboard.gwt.client.view.widget;

import com.google.common.base.Preconditions;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.sencha.gxt.widget.core.client.treegrid.TreeGrid;

import java.util.Arrays;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.gateway.refbook.model.GridMetadata;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.modules.stimate.dashboard.gwt.shared.model.ListWidgetMetadata;

public abstract class RecordsGridWidget<M extends ListWidgetMetadata> extends GridWidget<M, Record> {

	/**
	 * Pairs the field names with the grid metadata that createGridInternal builds the grid from.
	 */
	public static class WidgetGridMetadata {

		private final String[] fields;
		private final GridMetadata gridMetadata;

		public WidgetGridMetadata(String[] fields, GridMetadata gridMetadata) {
			this.fields = fields;
			this.gridMetadata = gridMetadata;
		}

		public String[] getFields() {
			return fields;
		}

		public GridMetadata getGridMetadata() {
			return gridMetadata;
		}
	}

	public RecordsGridWidget(M metadata) {
		super(metadata);
	}

	protected void rebuildGrid(WidgetGridMetadata gridMetadata) {
		// Requires that the first grid was already created, so this may only be called after
		// createGrid has succeeded.
		Preconditions.checkNotNull(grid);
		// Later reloads work on this new grid, because reload always reads the grid field.
		grid = createGridInternal(gridMetadata);
		setContent(grid);
	}

	protected abstract TreeGrid<Record> createGridInternal(WidgetGridMetadata gridMetadata);

	protected abstract void getGridMetadata(AsyncCallback<WidgetGridMetadata> callback);

	@Override
	protected void createGrid(M metadata, AsyncCallback<TreeGrid<Record>> callback) {
		getGridMetadata(new BaseAsyncCallback<WidgetGridMetadata>() {

			@Override
			protected void failure(Throwable caught) {
				// Runs the base failure handling, then forwards the error so GridWidget turns off
				// refresh.
				super.failure(caught);
				callback.onFailure(caught);
			}

			@Override
			protected void success(WidgetGridMetadata metadata) {
				// If ID is missing, an IllegalArgumentException is thrown and callback.onSuccess
				// is never reached.
				Preconditions.checkArgument(Arrays.asList(metadata.getFields()).contains("ID"),
						"Отсутствует поле ID");

				metadata.getGridMetadata().setColumns(metadata.getGridMetadata().getColumns());

				TreeGrid<Record> grid = createGridInternal(metadata);
				callback.onSuccess(grid);
			}
		});
	}
}
