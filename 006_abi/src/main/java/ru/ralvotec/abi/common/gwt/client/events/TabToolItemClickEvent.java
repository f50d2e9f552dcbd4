/*
 * A GWT event carrying a tab item config and a tab tool item. A source implementing
 * HasTabToolItemClickEventHandlers builds and fires it through the static fire method. The event
 * bus then calls dispatch for each handler registered under TYPE, and each handler reads both
 * values through the getters.
 */
package ru.ralvotec.abi.common.gwt.client.events;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.event.shared.HasHandlers;

import ru.ralvotec.abi.common.gwt.client.widgets.AbiTabItemConfig;
import ru.ralvotec.abi.common.gwt.client.widgets.TabToolItem;

public class TabToolItemClickEvent extends
		GwtEvent<TabToolItemClickEvent.TabToolItemClickEventHandler> {
	public static interface HasTabToolItemClickEventHandlers extends HasHandlers {
		HandlerRegistration addTabToolItemClickEventHandler(
				TabToolItemClickEventHandler tabToolItemClickEventHandler);

	}

	public static interface TabToolItemClickEventHandler extends EventHandler {
		void onTabToolItemClickEvent(TabToolItemClickEvent abiTabItemToolClickEvent);
	}

	/**
	 * The shared type key: getAssociatedType returns it, and only handlers registered under it
	 * receive this event.
	 */
	public static final Type<TabToolItemClickEventHandler> TYPE = new Type<TabToolItemClickEventHandler>();

	/**
	 * Builds the event from the two values and passes it to the source's fireEvent; neither value
	 * is checked for null.
	 */
	public static void fire(final HasTabToolItemClickEventHandlers source,
		final AbiTabItemConfig tabItemConfig,
			TabToolItem tabToolItem) {
		TabToolItemClickEvent event = new TabToolItemClickEvent(tabItemConfig, tabToolItem);
		source.fireEvent(event);
	}

	private AbiTabItemConfig tabItemConfig;
	private TabToolItem tabToolItem;

	public TabToolItemClickEvent(AbiTabItemConfig tabItemConfig, TabToolItem tabToolItem) {
		this.tabItemConfig = tabItemConfig;
		this.tabToolItem = tabToolItem;
	}

	public AbiTabItemConfig getTabItemConfig() {
		return tabItemConfig;
	}

	public TabToolItem getTabToolItem() {
		return tabToolItem;
	}

	@Override
	public Type<TabToolItemClickEventHandler> getAssociatedType() {
		return TYPE;
	}

	@Override
	protected void dispatch(TabToolItemClickEventHandler handler) {
		handler.onTabToolItemClickEvent(this);
	}
}
