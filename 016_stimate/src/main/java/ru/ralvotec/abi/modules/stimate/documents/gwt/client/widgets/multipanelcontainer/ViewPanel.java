/*
 * Collapsible content panel whose header holds a wrapper div placed beside the hidden header text.
 * The wrapper holds two components, a tab bar and a HeaderFlex, and only one of them is visible at
 * a time. checkComponent shows the HeaderFlex when the panel is collapsed and a tab is active, and
 * the tab bar otherwise; it runs on attach and can be called again after collapse or tab changes.
 * Because both components live in the header, the panel attaches and detaches them itself.
 * onResize fits the wrapper and the visible component to the header width.
 */
package ru.ralvotec.abi.modules.stimate.documents.gwt.client.widgets.multipanelcontainer;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Style;
import com.sencha.gxt.core.client.dom.XElement;
import com.sencha.gxt.widget.core.client.Component;
import com.sencha.gxt.widget.core.client.ComponentHelper;
import com.sencha.gxt.widget.core.client.ContentPanel;
import com.sencha.gxt.widget.core.client.Header;
import com.sencha.gxt.widget.core.client.button.ToolButton;

import ru.ralvotec.abi.common.gwt.client.widgets.AbiContentPanel;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.tabbar.TabBar;

public class ViewPanel<T> extends ContentPanel 
{
	private final Element wrapper;
	private final TabBar<T> tabBar;
	/**
	 * Its title and detail text are set through the setCollapseHeader* and
	 * setDetailsTextClickHandler methods.
	 */
	private final HeaderFlex collapsedHeaderComponent=new HeaderFlex();
	/**
	 * Always the one visible component, and it starts as the tab bar.
	 */
	private Component currentComponent;
			
	
	public ViewPanel(TabBar<T> tabBar)
	{
		// The appearance uses plus and minus tool icons for expand and collapse.
		super(createPanelAppearance());
		wrapper = Document.get().createDivElement();
		this.tabBar=tabBar;
		setCollapsible(true);
		setAnimCollapse(false);
		configurateHeaderStyle();
		((XElement)getAppearance().getHeaderAppearance().getTextElem(header.getElement()).getParentElement().cast()).appendChild(wrapper);
		addComponent(tabBar,true);
		addComponent(collapsedHeaderComponent,false);
		// This matches the visibility just set, so checkComponent only swaps when the state really
		// calls for the other component.
		currentComponent=this.tabBar;
	}

	private static AbiContentPanel.AbiContentPanelAppearance createPanelAppearance()
	{
		AbiContentPanel.AbiContentPanelAppearance appearance=GWT.create(AbiContentPanel.AbiContentPanelAppearance.class);
		appearance.setExpandIcon(ToolButton.PLUS);
		appearance.setCollapseIcon(ToolButton.MINUS);
		return appearance;
	}

	public void checkComponent()
	{
		// Both conditions are needed: a collapsed panel with no active tab still shows the tab
		// bar.
		Component nextComponent=(tabBar.getActiveTabItem()!=null&&isCollapsed())?collapsedHeaderComponent:tabBar;

		if(nextComponent!=currentComponent)
		{
			if(currentComponent!=null)
			{
				currentComponent.hide();
			}
			currentComponent=nextComponent;
			// The size is synced before the component is shown, so it appears at the current
			// header size.
			currentComponent.syncSize();
			currentComponent.show();
		}	
	}


	public TabBar<T> getTabBar()
	{
		return tabBar;
	}


	public void setCollapseHeaderCaption(String caption)
	{
		collapsedHeaderComponent.setTitle(caption);
	}



	public void setCollapseHeaderDetailText(String text)
	{
		collapsedHeaderComponent.setDetail(text);
	}
	
	
	public void setDetailsTextClickHandler(HeaderFlex.DetailClickHandler handler)
	{
		collapsedHeaderComponent.setDetailClickHandler(handler);
		
		
	}
	
	@Override
	protected void doAttachChildren()
	{
		super.doAttachChildren();
		// The components are parented to the header but sit in the wrapper, so they are attached
		// by hand after the panel's own children.
		ComponentHelper.doAttach(tabBar);
		ComponentHelper.doAttach(collapsedHeaderComponent);
		
	}


	@Override
	protected void doDetachChildren()
	{
		// Detach mirrors attach in reverse order: the header components go first, then the panel's
		// children.
		ComponentHelper.doDetach(tabBar);
		ComponentHelper.doDetach(collapsedHeaderComponent);
		super.doDetachChildren();
	}
	
	@Override
	protected void onAttach()
	{
		super.onAttach();
		checkComponent();
	}
	
	
	@Override
	protected void onResize(int width,int height)
	{
		super.onResize(width,height);
		final Header.HeaderAppearance headerAppearance=getAppearance().getHeaderAppearance();
		final XElement element=getHeader().getElement();
		// For a text parent 300 px wide and a bar 40 px wide, the wrapper gets 258 px and the
		// visible component gets 255 px.
		wrapper.getStyle().setWidth(headerAppearance.getTextElem(element).getParentElement().getOffsetWidth()- headerAppearance.getBarElem(element).getClientWidth()-2,Style.Unit.PX);
		onResize(currentComponent,headerAppearance.getTextElem(element).getParentElement().getOffsetWidth()- headerAppearance.getBarElem(element).getClientWidth()-5,height);
	}

	
	/**
	 * JSNI reaches the protected Component.onResize on another component, which Java access rules
	 * would not allow from here; a null component is skipped.
	 */
	private native void onResize(Component component,int width,int height)/*-{

		console.log(component);
		if(component!=null)		
		component.@com.sencha.gxt.widget.core.client.Component::onResize(II)(width,height);
	}-*/;
	
	/**
	 * The element goes into the wrapper while the header becomes its logical parent, so events and
	 * attach state follow the header.
	 */
	private void addComponent(Component c,boolean visible)
	{
		wrapper.appendChild(c.getElement());
		ComponentHelper.setParent(header,c);
		c.setVisible(visible);
	}
	

	
	/**
	 * Trims the header padding and side and top borders, and hides the text element so the wrapper
	 * takes its place.
	 */
	private void configurateHeaderStyle()
	{
		header.getElement().getStyle().setPaddingBottom(0, Style.Unit.PX);
		header.getElement().getStyle().setPaddingLeft(0, Style.Unit.PX);
		header.getElement().getStyle().setPaddingRight(3, Style.Unit.PX);
		header.getElement().getStyle().setPaddingTop(2, Style.Unit.PX);
		header.getElement().getStyle().setProperty("borderRight","none");
		header.getElement().getStyle().setProperty("borderTop","none");
		header.getElement().getStyle().setProperty("borderLeft","none");
		getAppearance().getHeaderAppearance().getTextElem(header.getElement()).setVisible(false);
	}
	
}
