/*
 * Detail view that loads a single Record, offering a do-nothing placeholder instance. By default
 * it is never dirty, ignores markDirty, has no lazy load and is always ready to reload.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.views;

import com.google.gwt.user.client.ui.Widget;

import ru.ralvotec.abi.gateway.refbook.model.Record;

public interface DetailView extends LoadableView<Record>
{
	/**
	 * Placeholder view that loads nothing, is never editable and returns null from asWidget, so
	 * callers must not add its widget.
	 */
	DetailView NO_OP_DETAIL_VIEW = new DetailView()
	{
		@Override
		public void clearData()
		{
		}

		@Override
		public void loadData(Record config)
		{
		}

		@Override
		public Widget asWidget()
		{
			return null;
		}

		@Override
		public void setEditable(boolean editable)
		{
		}

		@Override
		public boolean isEditable()
		{
			return false;
		}
	};

	default boolean isDirty()
	{
		return false;
	}

	default void markDirty() {}

	default boolean supportLazyLoad() {
		return false;
	}

	default boolean isReadyToReload() {
		return true;
	}
}
