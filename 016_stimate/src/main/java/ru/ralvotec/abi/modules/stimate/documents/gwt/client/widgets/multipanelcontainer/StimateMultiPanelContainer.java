/*
 * Wraps the generic multi-panel container for a tree of BaseTableMetadataHierarchyItem built from
 * one BaseTableMetadata root, with tab captions taken from each item's metadata caption. An
 * optional BeforeTabChangeHandler is consulted before a tab switch, and it gets a callback that
 * activates the pending tab once it completes. After a non-root tab is selected, its parent's
 * delayed details load is rescheduled.
 */
package ru.ralvotec.abi.modules.stimate.documents.gwt.client.widgets.multipanelcontainer;

import com.google.gwt.user.client.ui.IsWidget;

import java.util.function.Function;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.gateway.core.model.BaseTableMetadata;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.tabbar.TabBar;

public class StimateMultiPanelContainer extends MultiPanelContainer<BaseTableMetadataHierarchyItem>
{

	
	
	/**
	 * Decides on a pending tab change; its boolean goes straight back to the tab bar, and the
	 * callback it gets activates the next tab when the handler completes it.
	 */
	public interface BeforeTabChangeHandler
	{
		public boolean onBeforeTabChangeHandler(BaseTableMetadataHierarchyItem newItem,BaseAsyncCallback<Void> callback);
		
	}
	
	
	
	/**
	 * Stays null until set, and while null the pre-change hook returns false.
	 */
	private BeforeTabChangeHandler beforeTabChangeHandler;

	public StimateMultiPanelContainer(BaseTableMetadata data,Function<BaseTableMetadataHierarchyItem,IsWidget> viewCreator)
	{
		this(new BaseTableMetadataHierarchyItem(data),null,viewCreator);
	}

	public StimateMultiPanelContainer(BaseTableMetadata data,String targetObjType,Function<BaseTableMetadataHierarchyItem,IsWidget> viewCreator)
	{
		this(new BaseTableMetadataHierarchyItem(data),targetObjType,viewCreator);
	}

	private StimateMultiPanelContainer(BaseTableMetadataHierarchyItem root,String targetObjType,Function<BaseTableMetadataHierarchyItem,IsWidget> viewCreator)
	{
		// With a null targetObjType no lookup is done and null goes to the superclass as the
		// second argument.
		super(root,targetObjType!=null?BaseTableMetadataHierarchyItem.findByObjType(root, targetObjType):null,viewCreator,hvp->hvp.getBaseTableMetadata().getCaption());
	}

	public BeforeTabChangeHandler getBeforeTabChangeHandler()
	{
		return beforeTabChangeHandler;
	}

	public void setBeforeTabChangeHandler(BeforeTabChangeHandler beforeTabChangeHandler)
	{
		this.beforeTabChangeHandler=beforeTabChangeHandler;
	}

	@Override
	protected void onTabBarSelectionChange(BaseTableMetadataHierarchyItem selectedItem)
	{
		if(!selectedItem.isRoot())
		{
			// The root has no parent, so the guard keeps getParent from running on it; the
			// parent's load task is delayed by 50.
			selectedItem.getParent().getDetailsDelayedLoadTask().delay(50);
		}
		
		
	}


	@Override
	protected boolean onBeforeTabBarSelectionChange(TabBar<BaseTableMetadataHierarchyItem> tabBar,BaseTableMetadataHierarchyItem selectedItem, BaseTableMetadataHierarchyItem nextSelectedItem)
	{
		if(getBeforeTabChangeHandler()!=null)
		{
			return getBeforeTabChangeHandler().onBeforeTabChangeHandler(selectedItem, new BaseAsyncCallback<Void>()
			{
					@Override
					protected void onAny(Void result, Throwable caught)
					{
						// onAny runs on both success and failure, so the switch to
						// nextSelectedItem happens either way.
						tabBar.setActive(nextSelectedItem);
					}
			});
		}
		return false;
		
		
	}

}
