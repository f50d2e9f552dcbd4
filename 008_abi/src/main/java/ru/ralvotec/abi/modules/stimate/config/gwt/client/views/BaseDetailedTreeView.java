/*
 * Base for a two-pane view: a tree of items on the left and a lazily created detail component in
 * the centre. Subclasses supply the store contents through fillStore, which runs from onLoad, and
 * the detail component through createDetailComponent. Clicking a tree node calls
 * onTreeItemClicked, which by default passes the node's item to showDetail. The first such call
 * creates the detail component and adds it to the editor panel. The tree's value provider returns
 * the items themselves, while the value provider given to the constructor supplies only the text
 * each node shows.
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.client.views;

import com.google.gwt.cell.client.AbstractCell;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.cell.client.ValueUpdater;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.core.client.IdentityValueProvider;
import com.sencha.gxt.core.client.ValueProvider;
import com.sencha.gxt.core.client.util.Margins;
import com.sencha.gxt.data.shared.ModelKeyProvider;
import com.sencha.gxt.data.shared.TreeStore;
import com.sencha.gxt.widget.core.client.container.BorderLayoutContainer;
import com.sencha.gxt.widget.core.client.tree.Tree;

import ru.ralvotec.abi.common.gwt.client.util.Mask;
import ru.ralvotec.abi.common.gwt.client.widgets.AbiContentPanel;
import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.common.gwt.client.widgets.container.AbiBorderLayoutContainer;

/**
 * Базовый класс для вида настройки
 * @param <M> модель
 */
public abstract class BaseDetailedTreeView<M> extends CompositeLayout {

	private final AbiBorderLayoutContainer container = new AbiBorderLayoutContainer();
	/**
	 * Supplies the label for each item; render calls toString on its result.
	 */
	private final ValueProvider<? super M, ?> valueProvider;
	/**
	 * Used by createStore to key the items in the tree store.
	 */
	private final ModelKeyProvider<M> keyProvider;
	/**
	 * Assigned during construction by createTree(), so it is set before onLoad hands it to
	 * fillStore.
	 */
	private TreeStore<M> store;
	private AbiContentPanel editorPanel;
	private DetailComponent<M> detailComponent;
	private Tree<M, M> tree;
	
	public BaseDetailedTreeView(ModelKeyProvider<M> keyProvider, ValueProvider<? super M, ?> valueProvider) {
		this.keyProvider = keyProvider;
		this.valueProvider = valueProvider;
		// West region: 300 wide, collapsible, floatable and resizable by the split bar; the centre
		// region gets the rest.
		BorderLayoutContainer.BorderLayoutData layoutData = new BorderLayoutContainer.BorderLayoutData();
		layoutData.setSize(300);
		layoutData.setCollapsible(true);
		layoutData.setFloatable(true);
		layoutData.setSplit(true);
		layoutData.setMargins(new Margins(2));
		// createTree() runs inside the constructor and sets the store and tree fields;
		// createTree(TreeStore) is overridable, so an override runs before subclass fields are
		// initialized.
		container.setWestWidget(createTree(), layoutData);
		layoutData = new BorderLayoutContainer.BorderLayoutData();
		layoutData.setMargins(new Margins(2));
		container.setCenterWidget(createEditor(), layoutData);
		initWidget(container);
	}

	@Override
	protected void onLoad() {
		super.onLoad();
		// fillStore runs only when isOrWasAttached() returns false, and the mask with a loading
		// message is applied just before it; nothing in this class removes that mask.
		if (!isOrWasAttached()) {
			Mask.mask(this, "Загрузка списка документов");
			fillStore(store);
		}

	}

	protected abstract void fillStore(TreeStore<M> store);

	private Widget createTree() {
		AbiContentPanel panel = new AbiContentPanel();
		panel.setHeadingText("Документы");
		store = createStore();
		tree = createTree(store);
		panel.add(tree);
		return panel;
	}

	protected Tree<M, M> createTree(TreeStore<M> store) {
		Tree<M, M> tree = new Tree<>(store, new IdentityValueProvider<>());
		// Passing "click" makes the cell receive click events, which onBrowserEvent below relies
		// on.
		AbstractCell<M> cell = new AbstractCell<M>("click") {
			@Override
			public void render(Cell.Context context, M item, SafeHtmlBuilder sb) {
				Object value = valueProvider.getValue(item);
				// The text is escaped by fromString, so item text is shown literally; a null value
				// renders as an empty string.
				sb.append(SafeHtmlUtils.fromString(value != null ? value.toString() : ""));
			}

			@Override
			public void onBrowserEvent(Cell.Context context, Element parent, M value, NativeEvent event, ValueUpdater<M> valueUpdater) {
				// super runs first, then every click on a node, including a repeat click on the
				// same node, goes to onTreeItemClicked.
				super.onBrowserEvent(context, parent, value, event, valueUpdater);
				if ("click".equals(event.getType())) {
					onTreeItemClicked(value);
				}
			}
		};
		tree.setCell(cell);
		return tree;
	}

	protected TreeStore<M> createStore() {
		return new TreeStore<>(keyProvider);
	}

	private Widget createEditor() {
		editorPanel = new AbiContentPanel();
		return editorPanel;
	}

	protected void onTreeItemClicked(M value) {
		showDetail(value);
	}

	protected void showDetail(M value) {
		// The detail component is created once, on the first showDetail call, and reused
		// afterwards; forceLayout makes the editor panel lay out the newly added child.
		if (detailComponent == null) {
			detailComponent = createDetailComponent();
			editorPanel.add(detailComponent);
			editorPanel.forceLayout();
		}
		detailComponent.showDetail(value);
	}

	protected abstract DetailComponent<M> createDetailComponent();

	
	/**
	 * Returns null until the first showDetail call.
	 */
	public DetailComponent<M> getDetailComponent() {
		return detailComponent;
	}

	public Tree<M, M> getTree() {
		return tree;
	}

	public TreeStore<M> getStore() {
		return store;
	}

	/**
	 * Contract for detail panes: showDetail receives the chosen item, and
	 * BaseDetailedEntitiesGridView also passes null when the master selection is cleared.
	 */
	public interface DetailComponent<M> extends IsWidget {
		void showDetail(M item);
	}
}
