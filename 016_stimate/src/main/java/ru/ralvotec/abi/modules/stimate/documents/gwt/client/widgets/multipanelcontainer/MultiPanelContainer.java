/*
 * Shows a hierarchy of items as a vertical stack of collapsible panels: one panel per level, with
 * a tab bar holding all siblings of that level. rebuild is the central step. It descends through
 * selected children from a target, builds the root-to-leaf route, detaches panels that left the
 * route, and then activates, sizes and attaches each panel on the route. Heights are kept in
 * heightByPointMap as fractions of the whole container. Split-bar drags, header collapse/expand
 * and tab clicks change those fractions or the expanded/selected state, rebuild or relayout, and
 * call savePreferences; forceLayout restores the saved state through applyPreferences. endPoint,
 * the last rebuild target, is the shared marker of the route currently on screen.
 */
package ru.ralvotec.abi.modules.stimate.documents.gwt.client.widgets.multipanelcontainer;

import com.google.common.collect.FluentIterable;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.Style.Overflow;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.core.client.Style.LayoutRegion;
import com.sencha.gxt.core.client.util.DelayedTask;
import com.sencha.gxt.core.client.util.Margins;
import com.sencha.gxt.widget.core.client.Component;
import com.sencha.gxt.widget.core.client.ContentPanel;
import com.sencha.gxt.widget.core.client.SplitBar;
import com.sencha.gxt.widget.core.client.Window;
import com.sencha.gxt.widget.core.client.button.ToolButton;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer.VerticalLayoutData;
import com.sencha.gxt.widget.core.client.event.SplitBarDragEvent.SplitBarDragHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.tabbar.TabBar;
import ru.ralvotec.abi.workspace.gwt.client.settings.HasPreferences;
import ru.ralvotec.abi.workspace.gwt.client.settings.PreferencesNode;
import ru.ralvotec.common.shared.util.Lists;

public class MultiPanelContainer<T extends HierarchyViewItem<T>> extends CompositeLayout implements HasPreferences {

	/**
	 * Minimum pixel height of a panel: the split bar's minimum size, and the amount the drag
	 * handler leaves for the neighbouring panel.
	 */
	private static final int MIN_LAYOUT_HEIGHT = 100;
	/**
	 * Pixels reserved for each collapsed panel header when calcHeightWithUnactive converts between
	 * whole-container and layout fractions.
	 */
	private static final int COLLAPSED_PANEL_HEIGHT = 27;
	// ----------------------------------------------------------
	// Private fields
	private final VerticalLayoutContainer container;
	private final T root;
	/**
	 * Target of the last rebuild; traceRoute(endPoint, ...) yields the route now shown, and is
	 * empty before the first rebuild.
	 */
	private T endPoint;
	private final Function<T, IsWidget> viewCreator;
	private final Function<T, String> captionProvider;
	private SplitBarDragHandler splitBarDragHandler;
	
	/**
	 * Re-syncs the split bars of the displayed route; the container's doLayout requests it 100 ms
	 * after each layout pass.
	 */
	private final DelayedTask splitBarSyncTask = new DelayedTask() {
		@Override
		public void onExecute() {
			FluentIterable.from(traceRoute(endPoint, false)).filter(item -> item.getSplitBar() != null).forEach((hvp) -> hvp.getSplitBar().sync());
		}
	};
	
	/**
	 * Stays a no-op node until setPreferences is called, so saving and restoring do nothing before
	 * then.
	 */
	private PreferencesNode preferences = PreferencesNode.noOp();
	
	/**
	 * Expanded point to fraction of the full container height; rebuild converts these into
	 * layout-data fractions that exclude collapsed headers.
	 */
	private Map<T,Double> heightByPointMap = new HashMap<>();
	
	/**
	 * Points whose height came from a drag or from preferences; calcHeights skips them so their
	 * stored fraction survives a rebuild.
	 */
	private List<T> customizeHeightPoints = new ArrayList<>(); 
	
	private boolean lastPointIsCollapsed = true;
	
	/** 
	 * составной вью контрол, состоящий из вью элементов в виде панелек, которые могут быть развернуты или свернуты.
	 * состояния задаются в HierarchyViewItem isExpanded
	 * управляет selectedChild и высотой панелей в зависимости от предпочтений 
	 */
	public MultiPanelContainer(T root, T target, Function<T, IsWidget> viewCreator, Function<T, String> captionProvider) {
		this.root = root;
		this.viewCreator = viewCreator;
		this.captionProvider = captionProvider;
                
		// Moves child elements in and out of the container target directly at the given index, and
		// schedules split-bar sync after every layout.
		container = new VerticalLayoutContainer() {
			@Override
			protected void doLayout() {
				super.doLayout();

				splitBarSyncTask.delay(100);
			}

			@Override
			protected void doPhysicalAttach(Widget child, int beforeIndex) {
				getContainerTarget().insertChild(child.getElement(), beforeIndex);
			}

			@Override
			protected void doPhysicalDetach(Widget child) {
				child.getElement().removeFromParent();
			}
		};
		
		// The root is forced expanded. A non-null target must have a parent, because it is
		// recorded as that parent's selected child before the rebuild.
		root.setExpanded(true);
		if(target != null) {
			target.setExpanded(true);
			target.getParent().setSelectedChild(target);
			rebuild(target);
		} else {
			rebuild(root);
		}
		initWidget(container);
	}

	/**
	 * The bar sits on the north edge of the given panel and resizes it. Every bar shares the one
	 * drag handler and cannot shrink a panel below 100 px.
	 */
	public SplitBar createSplitter(final Component resizePanel) {
		SplitBar splitBar = new SplitBar(LayoutRegion.NORTH, resizePanel);
		splitBar.setHeight(2);
		splitBar.setAutoSize(false);
		splitBar.setCollapsible(false);
		splitBar.addSplitBarDragHandler(getSplitterDragHandler());
		splitBar.setMinSize(MIN_LAYOUT_HEIGHT);
		return splitBar;
	}

	// ====================================================
	// Кастомизация

	protected boolean onBeforeTabBarSelectionChange(final TabBar<T> tabBar, T selectedItem, T nextSelectedItem) {
		return false;
	}

	/**
	 * Called after rebuild activates a tab for a point and after a tab selection triggers a
	 * rebuild.
	 */
	protected void onTabBarSelectionChange(T selectedItem) {
		/* Точка расширения для наследников */
	}

	public T getRoot() {
		return root;
	}

	/**
	 * Opens a modal 800x500 window showing the item's view, titled by captionProvider.
	 */
	public void showPanelInWindow(T viewPart) {
		final Window w = new Window();
		w.setModal(true);
		w.setClosable(true);
		w.setWidget(viewPart.getViewNormal());
		w.setHeadingText(captionProvider.apply(viewPart));
		w.setAutoHide(true);
		w.setHeight(500);
		w.setWidth(800);
		w.show();
	}
        
	/**
	 * After showing, the window re-reads its rendered element height once 200 ms later and applies
	 * it. Choosing a tree node expands that node, rebuilds around it and closes the window.
	 */
	public void showScheme() {
		Window w = new Window() {
			@Override
			protected void onShow() {
				super.onShow();
				Scheduler.get().scheduleFixedDelay(() -> {
					setHeight(getElement().getHeight(true));
					return false;
				}, 200);
			}
		};
		w.setAutoHide(true);
		w.setHeadingText("Схема документа");
		w.setClosable(true);
		w.setModal(true);
		w.setWidth(400);

		TreeSchemeView<T> dt = new TreeSchemeView<>(root, captionProvider);
		dt.addSelectionHandler((e) -> {
			e.getSelectedItem().setExpanded(true);
			rebuild(e.getSelectedItem());
			w.hide();
		});
		w.setWidget(dt);
		w.show();
	}

	public void showView(T viewPart) {
		rebuild(viewPart);
	}

	/**
	 * The item must already have a panel, which it gets once it has been on a rebuilt route.
	 */
	public void updateLabelText(T item, String text) {
		item.getPanel().setCollapseHeaderDetailText(text);
	}

	@Override
	public PreferencesNode getPreferences() {
		return preferences;
	}

	@Override
	public void setPreferences(PreferencesNode preferences) {
		this.preferences = preferences;
	}

	/**
	 * After the normal layout, saved state is reapplied, which ends in rebuild(root).
	 */
	@Override
	public void forceLayout() {
		super.forceLayout();
		applyPreferences();
	}

	/**
	 * Сворачивает все развернутые панели, кроме корневой.
	 */
	public void collapseChilds(){

		// Each child is assumed to be a ViewPanel. Its overridden setExpanded(false) goes through
		// collapsePanel, so each collapse rebuilds and saves preferences.
		container.forEach(child -> {
			ViewPanel<T> panel = (ViewPanel)child;
			if(panel.getTabBar().getActiveTabItem() != root && panel.isExpanded()){
				panel.setExpanded(false);
			}
		});

	}

	// ----------------------------------------------------------

	/**
	 * @return количество развернутых вью элементов в маршруте
	 */
	private int calculateExpandedPanelsAmount(List<T> route) {

		return FluentIterable.from(route).filter(HierarchyViewItem<T>::isExpanded).size();

	}

	/**
	 * Collapses the item of the active tab. rebuild then climbs back so that this item ends the
	 * route, and the new state is saved.
	 */
	private void collapsePanel(ViewPanel<T> panel) {
		if (panel.isCollapsed()) {
			return;
		}
		T point = panel.getTabBar().getActiveTabItem();
		point.setExpanded(false);
		rebuild(point);
		
		savePreferences();
	}

	/**
	 * A panel with no active tab is the collapsed tail of the route. The point to expand is then
	 * the parent's selected child, or the first tab, which is recorded as the selection.
	 */
	private void expandPanel(final ViewPanel<T> panel) {
		if (panel.isExpanded()) {
			return;
		}
		TabBar<T> tb = panel.getTabBar();
		T point;
		if (tb.getActiveTabItem() == null) {
			point = tb.getTabItem(0);
			if(point.getParent().getSelectedChild() != null){
				point = point.getParent().getSelectedChild();
			} else {
				point.getParent().setSelectedChild(point);
			}
		} else {
			point = tb.getActiveTabItem();
		}
		point.setExpanded(true);
		rebuild(point);
		
		savePreferences();
	}

	/**
	 * JSNI read of ContentPanel's internal collapse button field, used by rebuild to disable
	 * collapsing when only one panel is expanded.
	 */
	private native ToolButton getCollapseButton(ContentPanel panel) /*-{
		return panel.@com.sencha.gxt.widget.core.client.ContentPanel::collapseBtn;
	}-*/;

	/**
	 * Registering one item creates the panel for all its siblings.
	 */
	private ViewPanel<T> getDetailPanel(T ti) {
		if (ti.getPanel() == null) {
			registerPanel(ti);
		}
		return ti.getPanel();
	}

	/** Сравнивается высота панели до и после изменения положения сплита,
	 * по ней корректируется высота текущего вью элемента и соседнего развернутого
	 */
	private SplitBarDragHandler getSplitterDragHandler() {
		if (splitBarDragHandler == null) {
			splitBarDragHandler = event -> {

				T targetView = FluentIterable.from(traceRoute(endPoint, true)).filter((t) -> t.getSplitBar() == event.getSource()).first().get();
				T chainView = FluentIterable.from(traceRoute(targetView.getParent(), true)).filter(HierarchyViewItem<T>::isExpanded).first().get();
				VerticalLayoutData targetPanelLayoutData = (VerticalLayoutData) targetView.getPanel().getLayoutData();
				VerticalLayoutData chainPanelLayoutData = (VerticalLayoutData) chainView.getPanel().getLayoutData();				
				if (event.isStart()) {
					
					int tpHeight = targetView.getPanel().getOffsetHeight() + targetPanelLayoutData.getMargins().getTop();
					
					int cpHeight = chainView.getPanel().getOffsetHeight() + chainPanelLayoutData.getMargins().getTop();
					
					// Caps the drag so the panel above keeps at least 100 px of the two panels'
					// combined height, margins included.
					event.getSource().setMaxSize(tpHeight + cpHeight - MIN_LAYOUT_HEIGHT);
				} else {
					// The target fraction is scaled by the new pixel size over the old one, and
					// the ancestor gets the rest, so their sum is unchanged. Example: 0.3 at 150
					// px dragged to 200 px becomes 0.4, and an ancestor at 0.5 drops to 0.4.
					int tpHeight = targetView.getPanel().getOffsetHeight(); // Not contains margins
					double ch = targetPanelLayoutData.getHeight() + chainPanelLayoutData.getHeight();
					targetPanelLayoutData.setHeight(targetPanelLayoutData.getHeight() * event.getSize() / tpHeight);
					chainPanelLayoutData.setHeight(ch - targetPanelLayoutData.getHeight());

					List<T> targetRoute = traceRouteWithDetails(targetView, false);
					int currentTargetExp = calculateExpandedPanelsAmount(targetRoute);
					
					// Both new layout fractions are converted back to whole-container fractions
					// before storing, so the next rebuild reproduces them.
					heightByPointMap.put(targetView, calcHeightWithUnactive(targetPanelLayoutData.getHeight(), targetView, targetRoute,
							container.getOffsetHeight(), targetRoute.size() - currentTargetExp, true));
					
					List<T> chainRoute = traceRouteWithDetails(chainView, false);
					int currentChainExp = calculateExpandedPanelsAmount(chainRoute);
					
					heightByPointMap.put(chainView, calcHeightWithUnactive(chainPanelLayoutData.getHeight(), chainView, chainRoute,
							container.getOffsetHeight(), chainRoute.size() - currentChainExp, true));
					
					container.forceLayout();
					
					savePreferences();
					
					// Only the ancestor is pinned, so a later calcHeights can still recompute the
					// target from the space left.
					if(!customizeHeightPoints.contains(chainView)) {
						customizeHeightPoints.add(chainView);
					}
				}
			};
		}
		return splitBarDragHandler;
	}

	/**
	 * Resolves the same route end as rebuild, root first when reverse is false.
	 */
	private List<T> traceRouteWithDetails(T point, boolean reverse) {
		// Follows selected children down. An item with children but no selection stops the descent
		// at its first child.
		while (point.hasChildren()) {
			if (point.getSelectedChild() == null) {
				point = point.getChildren().get(0);
				break;
			}
			point = point.getSelectedChild();
		}
		
		// Climbs while both the item and its parent are collapsed, so at most one collapsed item
		// ends the route and its parent is expanded.
		while (!point.isExpanded() && !point.getParent().isExpanded()) {
			point = point.getParent();
		}
		return traceRoute(point, reverse);
	}

	private void rebuild(T targetView) {
		// Спуск до конечного выбранного вью элемента
		while (targetView.hasChildren()) {
			if (targetView.getSelectedChild() == null) {
				targetView = targetView.getChildren().get(0);
				break;
			}
			targetView = targetView.getSelectedChild();
		}
		
		while (!targetView.isExpanded() && !targetView.getParent().isExpanded()){
			targetView = targetView.getParent();
		}

		// The old route is listed leaf-first and the new one root-first; only membership is
		// compared, so the order does not matter here.
		List<T> currentRoute = traceRoute(endPoint, true);
		List<T> newRoute = traceRoute(targetView, false);
		// Siblings share one panel, so a panel removed for a former sibling is added back below
		// because its new sibling was not on the old route.
		FluentIterable.from(currentRoute).filter((candidate) -> !newRoute.contains(candidate)).forEach(point -> {
			point.getPanel().removeFromParent();
			point.setActive(false);
		});

		int currentExp = calculateExpandedPanelsAmount(newRoute);
		
		// The last expanded route item loses any pinned height, so calcHeights hands it whatever
		// space its ancestors leave.
		T lastPoint = newRoute.get(newRoute.size() - 1);
		
		if(!lastPoint.isExpanded()) {
			lastPoint = lastPoint.getParent();
		}
		
		customizeHeightPoints.remove(lastPoint);
		
		calcHeights(newRoute, currentExp);
		
		for (T point : newRoute) {
			point.setActive(true);
			ViewPanel<T> panel = getDetailPanel(point);
			VerticalLayoutData vld = (VerticalLayoutData) panel.getLayoutData();

			// A collapsed tail shows no active tab; expandPanel picks one when it is expanded.
			if(point == newRoute.get(newRoute.size() - 1) && !point.isExpanded()){
				panel.getTabBar().setActive(null);
			} else if (panel.getTabBar().getActiveTabItem() != point) {
				// The selected child is recorded before setActive, so the tab selection handler
				// sees no change and, unless the mouse was clicked, does not rebuild again.
				if(point.getParent() != null){
					point.getParent().setSelectedChild(point);
				}
				panel.getTabBar().setActive(point);
				onTabBarSelectionChange(point);
			}
			if (point.isExpanded()) {
				panel.expand();

				// Unboxing needs an entry for every expanded point, which calcHeights or the drag
				// handler provides.
				vld.setHeight(calcHeightWithUnactive(heightByPointMap.get(point), point, newRoute,
							container.getOffsetHeight(), newRoute.size() - currentExp, false));

				ToolButton collapseButton = getCollapseButton(panel);
				if (collapseButton != null) {
					// With a single expanded panel, its collapse button is disabled so the view
					// never has nothing expanded.
					collapseButton.setEnabled(currentExp != 1);
				}
			} else {
				panel.collapse();
				// A height of -1 lets the collapsed panel take its natural header height.
				vld.setHeight(-1);
			}
			if(point.getSplitBar() != null) {
				// A bar shows only on an expanded item that has at least one expanded ancestor
				// above it to trade height with.
				point.getSplitBar().setVisible(point.isExpanded() && point.getParent() != null
						&& calculateExpandedPanelsAmount(traceRoute(point.getParent(), false)) > 0);
				Scheduler.get().scheduleFixedDelay(() -> {
					point.getSplitBar().sync();
					return false;
				}, 300);
			}
			panel.checkComponent();
			if (panel.getWidget() == null && point.getViewNormal() != null) {
				panel.setWidget(point.getViewNormal());
			}
			// Only new panels are appended, in root-first order, so the panels stack top to bottom
			// along the route.
			if (!currentRoute.contains(point)) {
				container.add(panel);
			}
		}
		endPoint = targetView;

		// The container relayouts 100 ms later, after the panel changes above have been applied.
		Scheduler.get().scheduleFixedDelay(() -> {
			container.forceLayout();
			return false;
		}, 100);
	}
	
	/**
	 * Runs root first, so ancestors get their share before descendants read it. Example: root, A
	 * and B all expanded and none pinned: root 1/3, A (1-1/3)/2 = 1/3, B (1-2/3)/1 = 1/3.
	 */
	private void calcHeights(List<T> newRoute, int currentExp) {
		for (T point : newRoute) {
			if(!point.isExpanded() || isCustomizedHeightPoint(point)){
				continue;
			} else {
				double freeHeight = calcFreeHeight(point);
				int expandedChilds = calcExpandedChilds(point);
				double height = freeHeight / expandedChilds;
				heightByPointMap.put(point, height);
			}
		}
	}
	
	/**
	 * Counts the point itself plus every expanded item along its selected-child chain; the chain
	 * continues past collapsed items.
	 */
	private int calcExpandedChilds(T point) {
		T p = point.getSelectedChild();
		
		int numberOfExpanded = 1;
		while(p != null){
			if(p.isExpanded()){
				numberOfExpanded++;
			}
			p = p.getSelectedChild();
		}
		
		return numberOfExpanded;
	}
	
	/**
	 * Starts from 1 and subtracts the stored share of each expanded ancestor; each of those
	 * ancestors must already have an entry.
	 */
	private double calcFreeHeight(T point) {
		T p = point;
		double freeSpace = 1D;
		while(p.getParent() != null){
			p = p.getParent();
			if(p.isExpanded()){
				freeSpace -= heightByPointMap.get(p);
			}
		}
		
		return freeSpace;
	}

	/**
	 * Converts between whole-container fractions and fractions of the height left after 27 px per
	 * collapsed header; reverse undoes forward. It is skipped when nothing is collapsed or the
	 * container is not measured yet.
	 */
	private double calcHeightWithUnactive(double height, T point, List<T> newRoute, double containerHeight, int numberOfCollapsedPanels, boolean isReverseOperation) {
		
		if(numberOfCollapsedPanels > 0 && containerHeight != 0) {
			int offset = numberOfCollapsedPanels * COLLAPSED_PANEL_HEIGHT;
			
			double newContainerHeight = containerHeight - offset;
			
			List<T> childrensList = point.getChildren();
			
			T activeChild = point.getSelectedChild();	
			
			if(activeChild == null && childrensList != null && !childrensList.isEmpty()) {
				activeChild = childrensList.get(0);
			}
			
			T lastPoint = newRoute.get(newRoute.size() - 1);
			
			// The pixel offset applies only when the point's active child ends the route, i.e.
			// when the collapsed tail sits right below it. Example: C=600, one collapsed, h=0.5:
			// (300-27)/573 ≈ 0.476 with the offset, 300/573 ≈ 0.524 without.
			if(!lastPoint.equals(activeChild)) {
				offset = 0;
			}
			
			if(isReverseOperation) {
				height = (newContainerHeight * height + offset) / containerHeight;
			} else {
				height = (containerHeight * height - offset) / newContainerHeight;
			}
		} 
		
		return height;
		
	}

	private boolean isCustomizedHeightPoint(T point) {
		return customizeHeightPoints.contains(point);
	}

	private void registerPanel(final T ti) {
		TabBar<T> tabBar = new TabBar<>(captionProvider);
		// Header expand/collapse clicks go through setExpanded, so they are routed to
		// expandPanel/collapsePanel and rebuild the route.
		ViewPanel<T> cp = new ViewPanel<T>(tabBar) {

			@Override
			public void setExpanded(boolean expanded) {
				if (expanded) {
					expandPanel(this);
				} else {
					collapsePanel(this);
				}
			}
		};
		cp.setAnimCollapse(false);
		// Full width, natural height until rebuild sizes it, and a 2 px top gap between stacked
		// panels.
		cp.setLayoutData(new VerticalLayoutData(1, -1, new Margins(2, 0, 0, 0)));
		cp.getBody().getStyle().setOverflow(Overflow.VISIBLE);

		SplitBar splitBar = createSplitter(cp);
		splitBar.setVisible(false);
		// The root gets its own headerless panel with its view created eagerly. Its detail link
		// opens the root view in a window.
		if (ti == root) {
			ti.setViewNormal(viewCreator.apply(ti));
			cp.setWidget(ti.getViewNormal().asWidget());
			tabBar.add(ti);

			cp.setHeaderVisible(false);
			ti.setPanel(cp);
			cp.setDetailsTextClickHandler(() -> {
				showPanelInWindow(root);
			});
		} else {
			cp.setDetailsTextClickHandler(() -> {
				showPanelInWindow(ti.getParent().getSelectedChild());
			});

			// One panel, tab bar and split bar serve all siblings, and each sibling gets a tab.
			List<T> children = ti.getParent().getChildren();
			FluentIterable.from(children).forEach(child -> {
				tabBar.add(child);
				child.setPanel(cp);
				child.setSplitBar(splitBar);
			});
			cp.ensureDebugId("detailsPanel");
			cp.getHeader().ensureDebugId("detailsHeader");
			tabBar.addSelectionHandler(e -> {
				T selectedItem = e.getSelectedItem();
				if (selectedItem != null) {
					// Views are created lazily on first selection and then reused.
					if (selectedItem.getViewNormal() == null) {
						selectedItem.setViewNormal(viewCreator.apply(selectedItem));
					}
					cp.setWidget(selectedItem.getViewNormal());
					cp.setCollapseHeaderCaption(captionProvider.apply(selectedItem));
					// A rebuild runs only on a real change or a user click; a tab set
					// programmatically by rebuild is skipped, so rebuilds do not recurse.
					if (selectedItem.getParent().getSelectedChild() != selectedItem || tabBar.isMouseClick()) {
						selectedItem.getParent().setSelectedChild(selectedItem);
						selectedItem.setExpanded(true);
						rebuild(selectedItem);
						onTabBarSelectionChange(selectedItem);
						savePreferences();
					}
				} else {
					cp.setWidget((Widget) null);
				}
			});
			tabBar.addBeforeSelectionHandler(e -> {
				if (onBeforeTabBarSelectionChange(tabBar, tabBar.getActiveTabItem(), e.getItem())) {
					e.cancel();
					return;
				}
			});

			cp.setCollapsible(true);
			// Sibling panels start collapsed until rebuild expands them.
			cp.collapse();
		}

	}

	/**
	 * Collects the item and its ancestors: leaf first when reverse is true, root first otherwise.
	 * A null item gives an immutable empty list.
	 */
	private List<T> traceRoute(T lastViewPart, boolean reverse) {
		if (lastViewPart == null) {
			return Collections.emptyList();
		}
		List<T> route = new ArrayList<>();
		T point = lastViewPart;
		do {
			if (reverse) {
				route.add(point);
			} else {
				route.add(0, point);
			}
			point = point.getParent();
		} while (point != null);

		return route;
	}
        
	private void applyPreferences() {
		// Fewer than two saved property names counts as nothing saved, and the current layout is
		// kept.
		Set<String> documentsIds = new HashSet<>(preferences.getPropertiesNames());
		if(documentsIds.size() < 2) {
			return;
		}
		T item = root;
		T prev = null;
		// First pass: at each level, the next item is the first child with a saved ".expanded"
		// key. It becomes the selected child, and keys that are not saved default to false.
		while (item != null) {
			if(prev != null){
				prev.setSelectedChild(item);
			}
			item.setExpanded(preferences.getBoolean(item.getId() + ".expanded", false));
			item.setActive(preferences.getBoolean(item.getId() + ".active", false));
			if (Lists.isNullOrEmpty(item.getChildren())) {
				break;
			}
			prev = item;
			item = item.getChildren().stream().filter((e) -> documentsIds.contains(e.getId() + ".expanded")).findFirst().orElse(null);
		}

		item = root;

		List<T> route = traceRouteWithDetails(root, false);
		
		int routeExp = calculateExpandedPanelsAmount(route);

		// Second pass over the expanded chain: saved heights are layout fractions, so they are
		// applied directly and converted back to whole-container fractions, and the point is
		// pinned.
		while (item != null && item.isExpanded()) {
			Double height = preferences.getDouble(item.getId() + ".height");	

			if(height != null && item.getPanel() != null && item.getPanel().getLayoutData() instanceof VerticalLayoutData) {
				((VerticalLayoutData) item.getPanel().getLayoutData()).setHeight(height);
				if(!customizeHeightPoints.contains(item)) {
					customizeHeightPoints.add(item);
				}
				
				height = calcHeightWithUnactive(height, item, route,
						container.getOffsetHeight(),
						route.size() - routeExp, true);
				heightByPointMap.put(item, height);
			}
			
			if (Lists.isNullOrEmpty(item.getChildren())) {
				break;
			}
			item = item.getChildren().stream().filter((e) -> documentsIds.contains(e.getId() + ".expanded")).findFirst().orElse(null);

		}
		rebuild(root);
	}
	
	/**
	 * Reconverts the stored height of each pinned point on the current route with the reverse
	 * conversion.
	 */
	private void recalcHeightsForCustomizedPoints() {
		List<T> route = traceRouteWithDetails(root, false);
		int currentChainExp = calculateExpandedPanelsAmount(route);
		for(T point : route) {
			if(isCustomizedHeightPoint(point)) {
				heightByPointMap.put(point, calcHeightWithUnactive(heightByPointMap.get(point), point, route,
						container.getOffsetHeight(), route.size() - currentChainExp, true));
			}
		}
	}

	/**
	 * Rewrites the node from scratch along the root's selected-child chain, storing each panel's
	 * layout height (or -1), expanded and active flags, which applyPreferences reads back.
	 */
	private void savePreferences() {
		T item = root;
		preferences.clear();

		while (item != null) {
			if(item.getPanel() != null && item.getPanel().getLayoutData() instanceof VerticalLayoutData) {
				preferences.set(item.getId() + ".height", ((VerticalLayoutData) item.getPanel().getLayoutData()).getHeight());
			}
			preferences.set(item.getId() + ".expanded", item.isExpanded());
			preferences.set(item.getId() + ".active", item.isActive());
			item = item.getSelectedChild();
		}
	}
}
