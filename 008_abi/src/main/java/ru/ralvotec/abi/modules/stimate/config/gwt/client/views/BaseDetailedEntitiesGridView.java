/*
 * Lays out a master grid of entities beside a detail component and keeps the two in step. The
 * constructor builds the master EntitiesGridView and places both views in a split border layout.
 * Once the master grid has loaded its metadata, the constructor ties the grid's selection to the
 * detail component. Selecting a row passes its record id to the detail component and enables it.
 * Clearing the selection disables the detail component and passes it null.
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.client.views;

import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.core.client.util.Margins;
import com.sencha.gxt.widget.core.client.Component;
import com.sencha.gxt.widget.core.client.container.BorderLayoutContainer;

import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.common.gwt.client.widgets.container.AbiBorderLayoutContainer;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.RecordSetGridChangeRecordEvent;
import ru.ralvotec.common.shared.util.Lists;

/**
 * Вид для просмотра подчиненных сущности
 *
 */
public class BaseDetailedEntitiesGridView extends CompositeLayout {

	/**
	 * Size of the split region that holds the master view, read in createContainer: 500 is used
	 * for the north region in vertical mode and 300 for the west region otherwise.
	 */
	private static final int VERTICAL_SPLIT_POSITION = 500;
	private static final int HORIZONTAL_SPLIT_POSITION = 300;
	private final EntitiesGridView masterView;
	private final BaseDetailedTreeView.DetailComponent<String> detailsView;
	private boolean verticalSplit;

	/**
	 * Конструктор - задание основной сущности
	 * @param masterEntityClass основная сущность
	 * @param detailsView вид для регулировок подчиненной сущности
	 */
	public BaseDetailedEntitiesGridView(Class<?> masterEntityClass, final BaseDetailedTreeView.DetailComponent<String> detailsView) {
		this(masterEntityClass, detailsView, false);
	}

	/**
	 * Конструктор - задание основной сущности
	 * @param masterEntityClass основная сущность
	 * @param detailsView вид для регулировок подчиненной сущности
	 * @param verticalSplit вертикальное разделение
	 */
	public BaseDetailedEntitiesGridView(Class<?> masterEntityClass, final BaseDetailedTreeView.DetailComponent<String> detailsView, boolean verticalSplit) {
		// Must be set before createContainer runs below, because createContainer reads it to
		// choose north or west placement.
		this.verticalSplit = verticalSplit;

		// createMasterView is an overridable call made from the constructor, so an override runs
		// before the subclass's own field initializers.
		masterView = createMasterView(masterEntityClass);
		this.detailsView = detailsView;
		// The detail component starts disabled and stays so until a master row is selected; a
		// detail view that is not a Component is only given ids and is never enabled or disabled.
		if (detailsView instanceof Component)
			((Component) detailsView).setEnabled(false);
		initWidget(createContainer(masterView, detailsView));

		// The grid exists only after the master view's asynchronous metadata load, so the
		// selection wiring is deferred to this callback.
		masterView.addAfterGridInitializedHandler(grid -> {
			grid.addRecordSetGridChangeRecordEventHandler(new RecordSetGridChangeRecordEvent.RecordSetGridChangeRecordEventHandler() {
				@Override
				public void onRecordChanged(RecordSetGridChangeRecordEvent event) {
				}
			});
			grid.getSelectionModel().addSelectionChangedHandler(e -> {
				if (!Lists.isNullOrEmpty(e.getSelection())) {
					// Only the first selected record is used; with several rows selected, the
					// details follow the first one.
					String id = e.getSelection().get(0).getRecordId();
					detailsView.showDetail(id);
					if (detailsView instanceof Component)
						((Component) detailsView).setEnabled(true);
				} else {
					// On an empty or null selection the component is disabled first and then given
					// null, which DetailEntitiesGridView handles by clearing its grid's store.
					if (detailsView instanceof Component)
						((Component) detailsView).setEnabled(false);
					detailsView.showDetail(null);
				}
			});
		});
	}

	/**
	 * Создать главный вид
	 * @param masterEntityClass главная сущность
	 * @return главный вид
	 */
	protected EntitiesGridView createMasterView(Class<?> masterEntityClass) {
		return new EntitiesGridView(masterEntityClass);
	}

	/**
	 * Получить главный вид
	 * @return главный вид
	 */
	public EntitiesGridView getMasterView() {
		return masterView;
	}

	/**
	 * Получить подчиненный вид
	 * @return подчиненный вид
	 */
	public BaseDetailedTreeView.DetailComponent<String> getDetailsView() {
		return detailsView;
	}

	/**
	 * Создать контейнер
	 * @param masterView главная сущность
	 * @param detailsView подчиненная сущность
	 * @return контейнер
	 */
	protected Widget createContainer(IsWidget masterView, IsWidget detailsView) {
		AbiBorderLayoutContainer container = new AbiBorderLayoutContainer();
		BorderLayoutContainer.BorderLayoutData layoutData = new BorderLayoutContainer.BorderLayoutData();
		// Example: verticalSplit true gives a north master area 500 high, false gives a west area
		// 300 wide; either way the region can be resized by the split bar and is floatable.
		layoutData.setSize(verticalSplit?VERTICAL_SPLIT_POSITION:HORIZONTAL_SPLIT_POSITION);
		layoutData.setFloatable(true);
		layoutData.setSplit(true);
		layoutData.setMargins(new Margins(2));
		if (verticalSplit)
			container.setNorthWidget(masterView, layoutData);
		else
			container.setWestWidget(masterView, layoutData);

		// A fresh layout data object is used for the centre region, which takes the remaining
		// space and so needs no size.
		layoutData = new BorderLayoutContainer.BorderLayoutData();
		layoutData.setMargins(new Margins(2));
		container.setCenterWidget(detailsView, layoutData);
		return container;
	}

}
