/*
 * Border layout holding an optional collapsible side panel in the west region and, in the center,
 * a master view stacked over a collapsible details panel. setMasterDetailsView rebuilds the center
 * column on each call and wires a split bar whose drag, collapse, expand and resize handlers keep
 * the details height and the bar position in step. The details panel, bar and column are shared
 * state for those handlers and for isDetailsExpanded and expandDetails, which need an earlier call
 * with non-null master and details.
 */
package ru.ralvotec.abi.common.gwt.client.widgets;

import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.event.logical.shared.AttachEvent;
import com.google.gwt.event.logical.shared.ResizeEvent;
import com.google.gwt.event.logical.shared.ResizeHandler;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.core.client.Style;
import com.sencha.gxt.core.client.util.Margins;
import com.sencha.gxt.widget.core.client.Component;
import com.sencha.gxt.widget.core.client.ContentPanel;
import com.sencha.gxt.widget.core.client.SplitBar;
import com.sencha.gxt.widget.core.client.button.ToolButton;
import com.sencha.gxt.widget.core.client.container.BorderLayoutContainer;
import com.sencha.gxt.widget.core.client.container.MarginData;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.event.BeforeExpandEvent;
import com.sencha.gxt.widget.core.client.event.CollapseEvent;
import com.sencha.gxt.widget.core.client.event.ExpandEvent;
import com.sencha.gxt.widget.core.client.event.SplitBarDragEvent;

import ru.ralvotec.abi.common.gwt.client.widgets.container.AbiBorderLayoutContainer;
import ru.ralvotec.abi.ui.gwt.theme.abi.client.container.AbiBorderLayoutAppearance;

public class MasterDetailsPanel extends AbiBorderLayoutContainer
{
	public static interface DetailsExpandHandler
	{
		void onExpandDetails();
	}
	
	private static final int MIN_MASTER_LAYOUT_SIZE = 200;
	private static final int MIN_DETAIL_LAYOUT_SIZE = 200;
	private static final int MIN_PANEL_LAYOUT_SIZE = 200;
	private static final int DEFAULT_DETAIL_LAYOUT_SIZE = 200;
	private static final int DEFAULT_PANEL_LAYOUT_SIZE = 250;
	
	private VerticalLayoutContainer masterDetailLayout;
	private Widget masterView;
	private Widget detailsView;
	private Widget panelView;
	private SplitBar detailsSplitBar;
	private ContentPanel detailsPanel;

	private DetailsExpandHandler detailsExpandHandler;
	public DetailsExpandHandler getDetailsExpandHandler() 
	{
		return detailsExpandHandler;
	}
	public void setDetailsExpandHandler(DetailsExpandHandler detailsExpandHandler) 
	{
		this.detailsExpandHandler = detailsExpandHandler;
	}
	
	public MasterDetailsPanel()
	{
		super();
	}
	
	public MasterDetailsPanel(AbiBorderLayoutAppearance create)
	{
		super(create);
	}
	
	public boolean isDetailsExpanded()
	{
		return detailsPanel.isExpanded();
	}
	
	public Widget getPanelView()
	{
		return panelView;
	}
	
	public void setPanelView(Widget panel)
	{
		panelView = panel;

		// Collapsible, split, mini-collapse west region 250 wide and no smaller than 200, not
		// floatable, with a 5-pixel right margin between it and the center.
		BorderLayoutContainer.BorderLayoutData panelLayoutData = new BorderLayoutContainer.BorderLayoutData(DEFAULT_PANEL_LAYOUT_SIZE);
		panelLayoutData.setCollapsible(true);
		panelLayoutData.setSplit(true);
		panelLayoutData.setCollapseMini(true);
		panelLayoutData.setMargins(new Margins(0, 5, 0, 0));
		panelLayoutData.setMinSize(MIN_PANEL_LAYOUT_SIZE);
		panelLayoutData.setFloatable(false);

		if (panel == null)
			setWestWidget(panel);
		else
			setWestWidget(panel, panelLayoutData);
		
		forceLayout();
	}	
	
	public void setMasterDetailsView(Widget master, Widget  details, final boolean isDetailsExpanded)
	{
		masterView = master;
		detailsView = details;
		// Cleared so that a call without details leaves no panel or split bar from an earlier call
		// for the handlers and accessors to use.
		detailsPanel = null;
		detailsSplitBar = null;
	
		masterDetailLayout = new VerticalLayoutContainer();
		masterDetailLayout.addAttachHandler(new AttachEvent.Handler() 
		{
			@Override
			public void onAttachOrDetach(AttachEvent event)
			{
				// Deferring the sync lets the attach finish and the column lay out before the bar
				// is re-placed; the null check covers a column built without details.
				Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() 
				{
					public void execute() 
					{
						if (detailsSplitBar != null) 
							detailsSplitBar.sync();
					}
				});
			}
		});
		
		if (master != null)
		{
			// Full width and all height left over after the details panel, which keeps its own
			// height (-1).
			masterDetailLayout.add(masterView, new VerticalLayoutContainer.VerticalLayoutData(1, 1));
	
			if (details != null)
			{
				if (details instanceof ContentPanel)
				{
					detailsPanel = (ContentPanel)details;
				} else 
				{
					// Details that are not already a ContentPanel are wrapped in one with plus and
					// minus header icons.
					AbiContentPanel.AbiContentPanelAppearance appearance =  GWT.create(AbiContentPanel.AbiContentPanelAppearance.class);
					appearance.setExpandIcon(ToolButton.PLUS);
					appearance.setCollapseIcon(ToolButton.MINUS);
			
					detailsPanel = new AbiContentPanel(appearance);
					detailsPanel.setWidget(detailsView);
				}		
				
				detailsPanel.setCollapsible(true);
				detailsPanel.setAnimCollapse(false);
				detailsPanel.getHeader().ensureDebugId("detailsHeader");

				// The bar sits south of the master view, which must be a Component for this cast.
				detailsSplitBar = new SplitBar(Style.LayoutRegion.SOUTH, (Component)masterView);
				detailsSplitBar.setHeight(5);
				detailsSplitBar.setAutoSize(false);
				detailsSplitBar.setMinSize(MIN_DETAIL_LAYOUT_SIZE);
				
				if (!isDetailsExpanded)
				{
					detailsPanel.collapse();
					detailsSplitBar.hide();
				}
				
				detailsSplitBar.addSplitBarDragHandler(new SplitBarDragEvent.SplitBarDragHandler() 
				{
					public void onDragEvent(SplitBarDragEvent event)
					{
						// At drag start the bar may not grow the master past the column height
						// minus 200, e.g. 500 in a 700-pixel column.
						if (event.isStart())
							detailsSplitBar.setMaxSize(masterDetailLayout.getOffsetHeight(true) - MIN_MASTER_LAYOUT_SIZE);
						else 
						{
							// The dragged size is the master's share and details get the rest,
							// bounded both ways: in a 700-pixel column, size 300 gives details
							// 400; size 150 gives details 500, leaving the master 200; size 550
							// would leave 150, so details are held at 200.
							if (event.getSize() < MIN_DETAIL_LAYOUT_SIZE)
								detailsPanel.setHeight(masterDetailLayout.getOffsetHeight(true) - MIN_MASTER_LAYOUT_SIZE);
							else if (masterDetailLayout.getOffsetHeight(true) - event.getSize() > MIN_MASTER_LAYOUT_SIZE)
								detailsPanel.setHeight(masterDetailLayout.getOffsetHeight(true) - event.getSize());
							else 
								detailsPanel.setHeight(MIN_DETAIL_LAYOUT_SIZE);
							
							detailsSplitBar.sync();
							masterDetailLayout.forceLayout();
						}
					}
				});
			
				detailsPanel.addCollapseHandler(new CollapseEvent.CollapseHandler() 
				{
					public void onCollapse(CollapseEvent event)
					{
						detailsSplitBar.hide();
						masterDetailLayout.forceLayout();
					}
				});
			
				detailsPanel.addBeforeExpandHandler(new BeforeExpandEvent.BeforeExpandHandler() 
				{
					public void onBeforeExpand(BeforeExpandEvent event)
					{
						// Details reopen at the master's current height minus 200 but never below
						// 200: a 600-pixel master gives 400, a 300-pixel master gives 200.
						int masterHeight = masterView.getElement().getOffsetHeight();
						detailsPanel.setHeight(Math.max(MIN_DETAIL_LAYOUT_SIZE, masterHeight - MIN_MASTER_LAYOUT_SIZE));
					}
				});

				detailsPanel.addExpandHandler(new ExpandEvent.ExpandHandler()
				{
					@Override
					public void onExpand(ExpandEvent event) 
					{
						detailsSplitBar.show();
						masterDetailLayout.forceLayout();
						
						// Runs after the bar is shown and the column laid out again.
						if (detailsExpandHandler != null)
						{
							detailsExpandHandler.onExpandDetails();
						}
					}
				});
				
				masterDetailLayout.addResizeHandler(new ResizeHandler() 
				{
					@Override
					public void onResize(ResizeEvent event)
					{
						detailsSplitBar.sync();
					}
				});

				
				masterDetailLayout.add(detailsPanel, new VerticalLayoutContainer.VerticalLayoutData(1, -1, new Margins(5, 0, 0, 0)));
			}
		}
		
		setCenterWidget(masterDetailLayout, new MarginData(0, 0, 1, 0));
	
		forceLayout();
	}
	
	public void expandDetails(boolean expand)
	{
		if (expand)
			detailsPanel.expand();
		else
			detailsPanel.collapse();
	}
	
	public ContentPanel getDetailsPanel()
	{
		return detailsPanel;
	}
}
