/*
 * Wraps a tab panel in which each tab gets an empty container up front, and the tab's factory
 * builds its real widget only when that tab is first selected or explicitly rebuilt. The panel
 * listens for its own selection events: it makes sure the chosen container has its widget,
 * remembers it as the current one and passes the new and previous widgets to an optional
 * TabSelectionHandler. Containers are kept in a map keyed by the description objects, so callers
 * look tabs up again with the same descriptions they passed in.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets;

import com.google.common.base.Preconditions;
import com.google.gwt.event.logical.shared.BeforeSelectionHandler;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.ralvotec.abi.common.gwt.client.widgets.AbiTabPanel;
import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;

/** Таб-панель с отложенную перегрузкой/инициализацией центрального виджета при отображении */
public class LazyTabPanel<T extends IsWidget> extends CompositeLayout 
	implements SelectionHandler<Widget> {	
	
	/**
	 * Used as a HashMap key without equals or hashCode overrides, so lookups match only the very
	 * same instance that was given to the constructor.
	 */
	public static class TabDescription<T> {
		private final String name;
		private final TabFactory<T> tabFactory;
		
		public TabDescription(String name, TabFactory<T> tabFactory) {
			this.name = name;
			this.tabFactory = tabFactory;
		}

		public TabFactory<T> getTabFactory() {
			return tabFactory;
		}
		public String getName() {
			return name;
		}
	}

	public interface TabFactory<T> {
		T createTab();
	}

	/** Cобытие выбора вкладки */
	public static class TabSelectionEvent<T> {
		private final T selectedTab;
		private final T prevSelectedTab;


		public TabSelectionEvent(T selectedTab, T prevSelectedTab) {
			this.selectedTab = selectedTab;
			this.prevSelectedTab = prevSelectedTab;
		}

		public T getSelectedTab() {
			return selectedTab;
		}

		public T getPrevSelectedTab() {
			return prevSelectedTab;
		}
		

	}
	
	public interface TabSelectionHandler<T> {
		void onTabSelection(TabSelectionEvent<T> event);
	}

	/** TabContainer служит подложкой-контейнером под настоящий таб */
	protected static class TabContainer<T extends IsWidget> extends VerticalLayoutContainer {
		private final TabDescription<T> description;
		private T tabWidget;

		public TabContainer(TabDescription<T> description) {
			this.description = description;
		}
		
		public TabDescription<T> getDescription() {
			return description;
		}
		
		/** Возвращает указанный таб. Если он недогружен, то загрузить и вернуть */
		public T getOrCreateTabWidget() {
			// The factory runs at most once until removeTabWidget clears the field; layout data 1,
			// 1 makes the widget fill the container's full width and height.
			if (tabWidget == null) {
				tabWidget = description.getTabFactory().createTab();
				add(tabWidget.asWidget(), new VerticalLayoutData(1, 1));
			}
			return tabWidget;
		}

		public T getTabWidget() {
			return tabWidget;
		}
		
		public void removeTabWidget() {
			if (tabWidget != null) {
				remove(tabWidget.asWidget());
				tabWidget = null;
			}
		}
	}
		
	private final AbiTabPanel tabPanel;
	private final Map<TabDescription<T>, TabContainer<T>> containers;	
	private TabContainer<T> selectedTabContainer;
	private TabSelectionHandler<T> tabSelectionHandler;
	
	
	public LazyTabPanel(List<TabDescription<T>> tabDescriptions) {
		this(tabDescriptions, null);
	}
	
	@SafeVarargs
	public LazyTabPanel(TabDescription<T>... tabDescriptions) {
		this(Arrays.asList(tabDescriptions), null);
		System.out.println();
	}
		
	public LazyTabPanel(List<TabDescription<T>> tabDescriptions, TabSelectionHandler<T> tabSelectionHandler) {
		super();
		Preconditions.checkNotNull(tabDescriptions);
		this.tabSelectionHandler = tabSelectionHandler;
		tabPanel = new AbiTabPanel();
		containers = new HashMap<TabDescription<T>, TabContainer<T>>(tabDescriptions.size());
		// Registered before the tabs are added, so a selection raised while adding them already
		// reaches onSelection.
		tabPanel.addSelectionHandler(this);
		for (TabDescription<T> descriptor: tabDescriptions) {
			addTab(descriptor);
		}
		initWidget(tabPanel);
	}
	
	public void rebuildTab(TabDescription<T> descriptor) {
		// A description not passed to the constructor yields null here and a NullPointerException
		// on the next line; the tab is rebuilt at once even if it is not showing.
		TabContainer<T> tabContainer = containers.get(descriptor);
		tabContainer.removeTabWidget();
		tabContainer.getOrCreateTabWidget(); 
	}

	/** перестроить таб только если был активным */
	public void rebuildTabLazy(TabDescription<T> descriptor) {
		TabContainer<T> tabContainer = containers.get(descriptor);
		tabContainer.removeTabWidget();
		// Whatever tab is selected gets its widget back: if the rebuilt tab is the selected one it
		// is recreated now, otherwise it stays empty until it is selected again.
		if(selectedTabContainer != null) {
			selectedTabContainer.getOrCreateTabWidget();
		}
	}	
	
	@Override
	public void onSelection(SelectionEvent<Widget> event) {
		// Only addTab puts items into the private tab panel, and it adds only TabContainers, which
		// makes this cast hold.
		final TabContainer<T> selectedTabContainer = (TabContainer<T>) event.getSelectedItem();
		T prevSelectedView = null;
		selectedTabContainer.setLayoutData(new VerticalLayoutContainer.VerticalLayoutData(1, 1));
		selectedTabContainer.getOrCreateTabWidget();
		// On the first selection there is no previous tab, and the event carries null for it.
		if(this.selectedTabContainer != null) {
			prevSelectedView = this.selectedTabContainer.getOrCreateTabWidget();
		}
		// Stored before firing, so a handler calling getSelectedTab already sees the new tab.
		this.selectedTabContainer = selectedTabContainer;
		fireTabSelectionEvent(selectedTabContainer.getOrCreateTabWidget(), prevSelectedView);
	}
	
	public T getSelectedTab() {
		if (selectedTabContainer != null)
			return selectedTabContainer.getOrCreateTabWidget();
		return null;
	}
	
	public T getTab(TabDescription<T> tabDescription) {
		// Unlike getSelectedTab this does not call the factory, so it returns null for a tab that
		// was never selected or rebuilt.
		return tabDescription == null ? null : containers.get(tabDescription).getTabWidget();
	}

	public HandlerRegistration addBeforeSelectionHandler(BeforeSelectionHandler<Widget> handler) {
		return tabPanel.addBeforeSelectionHandler(handler);
	}
	
	private void addTab(TabDescription<T> descriptor) {
		final TabContainer<T> container = new TabContainer<T>(descriptor);
		containers.put(descriptor, container);
		tabPanel.add(container, descriptor.getName());
	}
	
	private void fireTabSelectionEvent(T selectedTab, T prevSelectedTab) {
		if(tabSelectionHandler != null) {
			tabSelectionHandler.onTabSelection(new TabSelectionEvent<T>(selectedTab, prevSelectedTab));
		}
	}
	
	
}
