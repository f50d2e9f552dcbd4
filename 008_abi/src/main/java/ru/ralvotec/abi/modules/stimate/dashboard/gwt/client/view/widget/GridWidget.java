/*
 * Builds on BaseWidget to show records in a tree grid that a subclass creates asynchronously, then
 * loads a bounded batch of records and merges it into the grid's store. In strip mode the first
 * load asks for 8 records and a "load more" button adds 8 per press; otherwise up to 500 are
 * requested. A failure while creating the grid or loading records turns timed refresh off.
 * Subclasses supply createGrid and loadRecords.
 */
package ru.ralvotec.abi.modules.stimate.dashboard.gwt.client.view.widget;

import com.google.common.base.Preconditions;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.widget.core.client.button.TextButton;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.event.SelectEvent;
import com.sencha.gxt.widget.core.client.treegrid.TreeGrid;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.modules.stimate.dashboard.gwt.shared.model.ListWidgetMetadata;

public abstract class GridWidget<M extends ListWidgetMetadata, R> extends BaseWidget<M> {
	private static final int STRIPE_RECORDS_COUNT = 8;
	private static final int MAX_GRID_RECORDS_COUNT = 500;

	/**
	 * Stays null until createGrid's callback succeeds; reload does nothing before then.
	 */
	protected TreeGrid<R> grid;

	private TextButton loadMoreButton;

	/**
	 * Количество записей, которое необходимо показать в режиме ленты
	 */
	private int recordsCount = STRIPE_RECORDS_COUNT;

	public GridWidget(M metadata) {
		super(metadata);

		createGrid(metadata, new BaseAsyncCallback<TreeGrid<R>>() {

			@Override
			protected void success(TreeGrid<R> result) {
				Preconditions.checkNotNull(result);
				grid = result;
				setContent(result);
				// The reload from the base constructor ran while grid was null, so the first batch
				// is requested here.
				reload();
			}

			@Override
			protected void failure(Throwable caught) {
				setRefreshEnable(false);
			}
		});
	}

	protected abstract void createGrid(M metadata, AsyncCallback<TreeGrid<R>> callback);

	@Override
	protected void reload() {
		if (grid != null) {
			// Strip mode asks for the current strip size; any other type asks for up to 500.
			loadRecords(getMetadata().getType() == ListWidgetMetadata.Type.Strip ? recordsCount : MAX_GRID_RECORDS_COUNT,
					new BaseAsyncCallback<R[]>() {

						@Override
						protected void success(R[] records) {
							Preconditions.checkNotNull(records);

							if (loadMoreButton != null) {
								// Shown only when the batch was full, since more records may
								// exist. Example: asking for 16 and getting 16 shows it, while
								// getting 11 hides it. In non-strip mode the button is null and
								// this is skipped.
								loadMoreButton.setVisible(records.length == recordsCount);
							}

							// With nothing selected, the first row is selected after the update.
							int selectAfterReload = 0;
							/**
							 * Если что-нибудь выбрано в гриде
							 */
							if (grid.getSelectionModel().getSelectedItem() != null) {
								// The index is taken before the store changes and the same index
								// is selected afterwards, so the selection follows the row
								// position, not the record.
								selectAfterReload = grid.getTreeStore().indexOf(grid.getSelectionModel().getSelectedItem());
							}

							updateStore(records);

							/**
							 * Восстанавливаем выделение после обновления
							 */
							grid.getSelectionModel().select(selectAfterReload, false);
						}

						@Override
						protected void failure(Throwable caught) {
							setRefreshEnable(false);
						}
					});
		}
	}

	protected abstract void loadRecords(int count, AsyncCallback<R[]> callback);

	/**
	 * Обновляет список: добавляет новые записи, обновляет существующие. Удаление не обрабатывается.
	 */
	protected void updateStore(R[] records) {
		// Records are matched by the store's key provider: an existing key is updated in place,
		// any other record is added.
		for (R record : records) {
			String key = grid.getTreeStore().getKeyProvider().getKey(record);
			if (grid.getTreeStore().findModelWithKey(key) != null) {
				grid.getTreeStore().update(record);
			} else {
				grid.getTreeStore().add(record);
			}
		}
	}

	@Override
	protected void setContent(Widget content) {
		((VerticalLayoutContainer) getWidget()).clear();

		// In strip mode the grid keeps its own height, and the button is created once, hidden
		// until a full batch arrives. Otherwise the grid fills the remaining space and no button
		// exists.
		if (getMetadata().getType() == ListWidgetMetadata.Type.Strip) {
			((VerticalLayoutContainer) getWidget()).add(content);

			if (loadMoreButton == null) {
				loadMoreButton = new TextButton("Показать еще...", this::onSelectLoadMoreButton);
				loadMoreButton.setVisible(false);
			}
		} else {
			((VerticalLayoutContainer) getWidget()).add(content,
					new VerticalLayoutContainer.VerticalLayoutData(1, 1));
		}

		// The button spans the full width at its natural height.
		if (loadMoreButton != null) {
			((VerticalLayoutContainer) getWidget()).add(loadMoreButton,
					new VerticalLayoutContainer.VerticalLayoutData(1, -1));
		}

		((VerticalLayoutContainer) getWidget()).add(statusLabel);

		/**
		 * Если пересоздаем грид, то активируем layout через отложенный вызов
		 */
		Scheduler.get().scheduleDeferred(() -> {
			if (isAttached()) {
				((VerticalLayoutContainer) getWidget()).forceLayout();
			}
		});
	}

	/**
	 * Each press raises the limit by 8 and reloads at once, for example 8, then 16, then 24. The
	 * limit is never reset.
	 */
	private void onSelectLoadMoreButton(SelectEvent event) {
		recordsCount += STRIPE_RECORDS_COUNT;
		reload();
	}
}
