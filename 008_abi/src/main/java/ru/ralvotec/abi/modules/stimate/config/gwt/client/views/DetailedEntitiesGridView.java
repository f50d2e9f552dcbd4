package ru.ralvotec.abi.modules.stimate.config.gwt.client.views;

import com.google.gwt.user.client.ui.Widget;

import ru.ralvotec.abi.modules.stimate.config.gwt.shared.model.Filter;

/**
 * {@link BaseDetailedEntitiesGridView} с облегченным заданием подчиненной сущности (через {@link EntitiesGridView})
 *
 */
public class DetailedEntitiesGridView extends BaseDetailedEntitiesGridView {

	/**
	 * Класс подчиненного вида {@link EntitiesGridView}
	 *
	 */
	public static class DetailEntitiesGridView implements BaseDetailedTreeView.DetailComponent<String> {
		private final EntitiesGridView entitiesGridView;

		/**
		 * Конструктор
		 * @param entitiesGridView {@link EntitiesGridView}
		 */
		public DetailEntitiesGridView(EntitiesGridView entitiesGridView) {
			this.entitiesGridView = entitiesGridView;
		}

		@Override
		public Widget asWidget() {
			return entitiesGridView;
		}

		/**
		 * Получить вид
		 * @return вид
		 */
		public EntitiesGridView getEntitiesGridView() {
			return entitiesGridView;
		}

		@Override
		public void showDetail(String masterId) {
			// A null id means no master is selected, so the detail grid is emptied without a
			// server call.
			if (masterId == null) {
				entitiesGridView.getGrid().getTreeStore().clear();
			} else {
				// reload throws if the detail grid has not finished loading its metadata yet.
				entitiesGridView.reload(new Filter(masterId));
			}
		}
	}

	/**
	 * Конструктор
	 * @param masterEntityClass главная сущность
	 * @param detailsEntityClass подчиненная сущность
	 */
	public DetailedEntitiesGridView(Class<?> masterEntityClass, Class<?> detailsEntityClass) {
		this(masterEntityClass, new EntitiesGridView(detailsEntityClass));
	}

	/**
	 * Конструктор
	 * @param masterEntityClass главная сущность
	 * @param detailEntityView вид для подчиненной сущности
	 */
	public DetailedEntitiesGridView(Class<?> masterEntityClass, EntitiesGridView detailEntityView) {
		// The wrapper lets a plain EntitiesGridView serve as the detail component, keyed by the
		// master record id string.
		super(masterEntityClass, new DetailEntitiesGridView(detailEntityView));
	}

	@Override
	public DetailEntitiesGridView getDetailsView() {
		// The cast always holds, because both constructors pass a DetailEntitiesGridView to super.
		return (DetailEntitiesGridView) super.getDetailsView();
	}
}
