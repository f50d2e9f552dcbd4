/*
 * Shows a hierarchy of items as a GXT tree, keyed by item id, with captions from the supplied
 * function, and fills it recursively from the root at construction. Selection events fire only on
 * a double-click over the tree while an item is selected, not on plain selection. The double-click
 * DOM handler and the HandlerManager are both created lazily on the first addSelectionHandler
 * call, so fireEvent and the double-click path share one manager.
 */
package ru.ralvotec.abi.modules.stimate.documents.gwt.client.widgets.multipanelcontainer;

import com.google.common.collect.FluentIterable;
import com.google.gwt.event.dom.client.DoubleClickEvent;
import com.google.gwt.event.dom.client.DoubleClickHandler;
import com.google.gwt.event.logical.shared.HasSelectionHandlers;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerManager;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.data.shared.TreeStore;
import com.sencha.gxt.widget.core.client.tree.Tree;

import java.util.function.Function;

import ru.ralvotec.abi.common.gwt.client.data.ValueProviders;

public class TreeSchemeView<T extends HierarchyViewItem> implements IsWidget,HasSelectionHandlers<T>
{

	private final Tree<T, String> tree;
	private HandlerManager handlerManager;
	/**
	 * Kept so the double-click handler is added at most once, however many selection handlers
	 * register.
	 */
	private HandlerRegistration dcthr;

	
	public TreeSchemeView(T root,Function<T,String> captonProvider)
	{
		TreeStore<T> treeStore=new TreeStore<T>(item->item.getId());
		tree=new Tree<T, String>(treeStore, ValueProviders.readOnly(captonProvider));
		tree.setCaching(true);
		tree.setAutoExpand(true);
		// The provider returns null for every model.
		tree.setIconProvider(model->{return null;});
		// The root must go in as a top-level node first so fillStore can add children under a
		// parent already in the store.
		treeStore.add(root);
		fillStore(root, treeStore);
		// The tooltip tells users to double-click to open the details, which is the only gesture
		// that fires SelectionEvent here.
		tree.setToolTip("Для перехода к детализации используйте двойной клик левой кнопкой мыши");
	}


	@Override
	public HandlerRegistration addSelectionHandler(SelectionHandler<T> handler)
	{
		ensureDoubleClickTreeHanler();
		return ensureHandlerManager().addHandler(SelectionEvent.getType(), handler);
	}

	@Override
	public Widget asWidget()
	{
		return tree;
	}


	@Override
	public void fireEvent(GwtEvent<?> event)
	{
		// SelectionEvent.fire(TreeSchemeView.this, ...) lands here, so events reach the handlers
		// registered through addSelectionHandler.
		ensureHandlerManager().fireEvent(event);
	}
	
	private void ensureDoubleClickTreeHanler()
	{
		if(dcthr==null)
		{
			dcthr=tree.addDomHandler(new DoubleClickHandler()
			{
				@Override
				public void onDoubleClick(DoubleClickEvent event)
				{
					// The item comes from the current selection model, so a double-click with
					// nothing selected fires nothing.
					T selectedItem=tree.getSelectionModel().getSelectedItem();
					if(selectedItem!=null)
					{
						SelectionEvent.fire(TreeSchemeView.this, selectedItem);
					}
				}
			}, DoubleClickEvent.getType());
		}
	}


	
	private HandlerManager ensureHandlerManager()
	{
		if(handlerManager==null)
		{
			handlerManager=new HandlerManager(this);
		}
		return handlerManager;
	}


	/**
	 * Depth-first: for root with children A and B, and C under A, it calls add(root,[A,B]), then
	 * add(A,[C]), then finds no children under C or B. Leaves add nothing, and each child is cast
	 * to T.
	 */
	private void fillStore(T parent,TreeStore<T> treeStore)
	{
		if(parent.hasChildren())
		{
			treeStore.add(parent,parent.getChildren());
			FluentIterable.from(parent.getChildren()).forEach(item->{fillStore((T) item,treeStore);});
		}
	}

	
}
