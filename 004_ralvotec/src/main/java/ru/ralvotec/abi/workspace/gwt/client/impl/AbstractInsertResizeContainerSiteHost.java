/*
 * Site host that places item components in a GXT insert-resize container, sorted by each item's
 * order value. addItem stores the order on the component under the "order" key, has the subclass
 * apply the item's layout data, then inserts the component before the first component with a
 * larger order, or appends it. refresh forces a relayout of the container.
 */
package ru.ralvotec.abi.workspace.gwt.client.impl;

import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.widget.core.client.Component;
import com.sencha.gxt.widget.core.client.container.InsertResizeContainer;

import ru.ralvotec.abi.workspace.gwt.client.SiteItem;
import ru.ralvotec.abi.workspace.gwt.client.SiteItemLayoutData;

public abstract class AbstractInsertResizeContainerSiteHost<C extends InsertResizeContainer> extends BaseSiteHost {

	protected final C container;

	public AbstractInsertResizeContainerSiteHost(C container) {
		this.container = container;
	}

	@Override
	protected void addItem(SiteItem item) {
		Component component = ensureIsComponent(item);
		// Must be set before the component enters the container, because findIndex reads this key
		// from every component already there.
		component.setData("order", item.getOrder());
		applyLayoutData(component, item.getSiteItemLayoutData());
		// Example: existing orders 10, 20, 30 and a new order 20 give index 2, so equal orders
		// keep the order they were added in. An order of 40 gives -1, and the component is
		// appended.
		int idx = findIndex(item.getOrder());
		if (idx == -1) {
			container.add(component);
		} else {
			container.insert(component, idx);
		}

	}

	@Override
	protected void removeItem(String viewId) {
		SiteItem item = getById(viewId);
		Component component = ensureIsComponent(item);
		container.remove(component);
	}

	@Override
	public Widget asWidget() {
		return container;
	}

	public void setHeight(int height) {
		container.setHeight(height);
	}

	public void updateHeaderSiteItem(String siteItemId, String title, ImageResource icon) {
		
	}

	@Override
	public void refresh() {
		container.forceLayout();
	}

	protected abstract void applyLayoutData(Component component, SiteItemLayoutData layoutData);

	/**
	 * Returns the position of the first widget whose order is greater than the given one, or -1 to append.
	 */
	private int findIndex(int order) {
		if (container.getWidgetCount() == 0) {
			return -1;
		}
		for (int i = 0; i < container.getWidgetCount(); i++) {
			Component c = (Component) container.getWidget(i);
			Integer componentOrder = (Integer) c.getData("order");
			if (componentOrder > order) {
				return i;
			}
		}
		return -1;
	}

}
